/*
 * Tests for the sample encryption record and the tenc box of common encryption in MP4. A sample
 * holds an IV and a list of pairs made by createPair; the tests check its byte size, value
 * equality, hash code and text form. The tenc box is built from default settings, written through
 * a channel and read back with the mp4parser IsoFile reader to check the bytes round-trip.
 */
package mp4.cenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.boxes.AbstractTrackEncryptionBox;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.util.UUID;

public class SampleEncryptionTest {
    /**
     * Fixed key id written into the tenc box and expected back after parsing.
     */
    static final UUID KID = UUID.fromString("0123fedc-4567-89ab-cdef-0123456789ab");

    /**
     * Takes a flat list read two at a time as (clear, value) pairs; an odd last value would be
     * dropped by the division.
     */
    static SampleEncryption sample(byte[] iv, long... clearAndValue) {
        SampleEncryption sample = new SampleEncryption();
        sample.iv = iv;
        sample.pairs = new SampleEncryption.Pair[clearAndValue.length / 2];
        for (int i = 0; i < sample.pairs.length; i++) {
            // The clear count is narrowed to int, while the second value stays a long.
            sample.pairs[i] = sample.createPair((int) clearAndValue[2 * i], clearAndValue[2 * i + 1]);
        }
        return sample;
    }

    static TencBox tenc(int ivSize) {
        TencBox box = new TencBox();
        box.setDefaultAlgorithmId(1);
        box.setDefaultIvSize(ivSize);
        box.setDefault_KID(KID);
        return box;
    }

    @Test
    public void buildsSizesComparesAndPrintsSampleData() {
        byte[] iv = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};
        // The last value, 5,000,000,000, is too big for an int, so it checks that long values
        // survive.
        SampleEncryption sample = sample(iv, 5, 100, 200, 40000, 70000, 5_000_000_000L);

        // 8 IV bytes, a 2-byte pair count and three pairs of 6 bytes each give 28.
        assertEquals(8 + 2 + 3 * 6, sample.size());
        // The IV is printed as upper-case hex with no separators.
        assertEquals("Entry{iv=0123456789ABCDEF, pairs=[P(5|100), P(200|40000), P(70000|5000000000)]}",
                sample.toString());
        // The IV is cloned, so equality must come from the byte contents and not from sharing one
        // array.
        SampleEncryption same = sample(iv.clone(), 5, 100, 200, 40000, 70000, 5_000_000_000L);
        assertEquals(sample, same);
        assertEquals(sample.hashCode(), same.hashCode());
        // The only change is 40000 to 40001, which must be enough to break equality.
        assertNotEquals(sample, sample(iv, 5, 100, 200, 40001, 70000, 5_000_000_000L));
    }

    @Test
    public void defaultAndLeadingZeroIvs() {
        assertEquals(new SampleEncryption(), new SampleEncryption());
        assertEquals(0, new SampleEncryption().size());
        // A fresh record has no IV bytes and a null pair array.
        assertEquals("Entry{iv=, pairs=null}", new SampleEncryption().toString());

        SampleEncryption leadingZero = sample(new byte[]{0, 1});
        SampleEncryption shorter = sample(new byte[]{1});
        // IVs {0, 1} and {1} are compared byte for byte, so the leading zero keeps them apart.
        assertNotEquals(leadingZero, shorter);
        // no pairs add no count field
        assertEquals(2, leadingZero.size());
    }

    @Test
    public void buildsWritesAndReadsBackTheTencBox() throws Exception {
        TencBox box = tenc(8);
        // 8 header bytes, 4 version and flags bytes and 20 field bytes give 32.
        assertEquals(8 + 4 + 20, box.getSize());
        assertEquals(tenc(8), box);
        assertNotEquals(tenc(16), box);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box.getBox(Channels.newChannel(out));
        byte[] bytes = out.toByteArray();
        assertEquals(32, bytes.length);
        // Bytes 4 to 8 of the written box hold its type.
        assertArrayEquals("tenc".getBytes("US-ASCII"), java.util.Arrays.copyOfRange(bytes, 4, 8));

        // The bytes are parsed back from memory, and the first box must come out as a tenc box
        // with the same defaults.
        IsoFile file = new IsoFile(new MemoryDataSourceImpl(bytes));
        AbstractTrackEncryptionBox read = (AbstractTrackEncryptionBox) file.getBoxes().get(0);
        assertEquals("tenc", read.getType());
        assertEquals(1, read.getDefaultAlgorithmId());
        assertEquals(8, read.getDefaultIvSize());
        assertEquals(KID, read.getDefault_KID());
    }
}
