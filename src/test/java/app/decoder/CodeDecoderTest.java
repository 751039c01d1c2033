/*
 * Builds MaxiCode symbols from scratch and feeds them to CodeDecoder. symbol lays out a message in
 * Code Set A and adds zxing Reed-Solomon correction to the primary block and to the two
 * interleaved secondary blocks. place then maps all 144 codewords onto a 30x33 module grid. Module
 * positions are never tabled here: place and damage light one module at a time and ask zxing's
 * codeword reader which codeword and bit that module carries. The tests cover a plain mode, the
 * enhanced-correction mode, repairable and unrepairable damage, and an unreadable mode.
 */
package app.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;
import com.google.zxing.maxicode.decoder.MaxiCodeBridge;

import org.junit.Test;

public class CodeDecoderTest {
    private static final int WIDTH = 30;
    private static final int HEIGHT = 33;

    /**
     * A 30x33 MaxiCode matrix holding the text in Code Set A (letters, space, digits). Modes 2-4
     * carry 84 secondary data codewords with 40 correction codewords, mode 5 carries 68 with 56;
     * each half of the secondary message (even and odd positions) is its own Reed-Solomon block.
     */
    static BitMatrix symbol(int mode, String text) {
        // 84+40 and 68+56 both fill the same 124 secondary positions; mode 5 trades 16 data
        // codewords for extra correction.
        int secondary = mode == 5 ? 68 : 84;
        int ecHalf = mode == 5 ? 28 : 20;
        // Ten primary data codewords, mode first, followed by the secondary data; every slot the
        // text leaves unused keeps the pad value.
        int[] data = new int[10 + secondary];
        java.util.Arrays.fill(data, 33); // pad
        data[0] = mode;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Space is 32, digits are 48-57 and letters are 1-26, so "H" becomes 8 and "2" becomes
            // 50. Text runs from slot 1 straight on into the secondary data at index 10, so it
            // must fit in 9 + secondary values.
            data[1 + i] = c == ' ' ? 32 : Character.isDigit(c) ? 48 + c - '0' : c - 'A' + 1;
        }
        int[] codewords = new int[144];
        int[] primary = new int[20];
        System.arraycopy(data, 0, primary, 0, 10);
        // The encoder writes 10 correction codewords in place after the 10 data codewords.
        encode(primary, 10);
        System.arraycopy(primary, 0, codewords, 0, 20);
        for (int half = 0; half < 2; half++) {
            // Each half holds 42 data + 20 correction = 62 codewords in mode 4 and 34 + 28 = 62 in
            // mode 5, so the two halves together fill codewords 20 to 143.
            int[] block = new int[secondary / 2 + ecHalf];
            for (int j = 0; j < secondary / 2; j++) {
                // Half 0 takes the even positions of the secondary data and half 1 the odd ones;
                // the write below interleaves them back the same way.
                block[j] = data[10 + 2 * j + half];
            }
            encode(block, ecHalf);
            for (int j = 0; j < block.length; j++) {
                codewords[20 + 2 * j + half] = block[j];
            }
        }
        return place(codewords);
    }

    static void encode(int[] block, int ec) {
        new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64).encode(block, ec);
    }

    /** Sets each module whose codeword bit is set, asking zxing's parser which bit a module holds. */
    static BitMatrix place(int[] codewords) {
        BitMatrix matrix = new BitMatrix(WIDTH, HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // With only module (x,y) set, the reader returns zero for every codeword except
                // the one holding that module, whose value is that module's bit.
                BitMatrix one = new BitMatrix(WIDTH, HEIGHT);
                one.set(x, y);
                byte[] read = new MaxiCodeBridge(one).readCodewords();
                for (int i = 0; i < read.length; i++) {
                    // The module is set when the codeword owning it has that bit set, so reading
                    // the finished matrix yields exactly the codewords passed in.
                    if (read[i] != 0 && (codewords[i] & read[i]) != 0) {
                        matrix.set(x, y);
                    }
                }
            }
        }
        return matrix;
    }

    /** Flips every module of the given codewords. */
    static void damage(BitMatrix matrix, int... codewords) {
        // Each module is flipped once when its owning codeword is listed, which inverts every bit
        // of that codeword.
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                BitMatrix one = new BitMatrix(WIDTH, HEIGHT);
                one.set(x, y);
                byte[] read = new MaxiCodeBridge(one).readCodewords();
                for (int i : codewords) {
                    if (read[i] != 0) {
                        matrix.flip(x, y);
                    }
                }
            }
        }
    }

    @Test
    public void decodesAMaxiCodeMatrix() throws Exception {
        assertEquals("HELLO MAXICODE 2024",
                new CodeDecoder().decode(symbol(4, "HELLO MAXICODE 2024"), null).getText());
    }

    @Test
    public void decodesEnhancedErrorCorrectionMode() throws Exception {
        assertEquals("ENHANCED 5", new CodeDecoder().decode(symbol(5, "ENHANCED 5"), null).getText());
    }

    @Test
    public void repairsDamageWithinBothBlocksAndRejectsTooMuch() throws Exception {
        BitMatrix matrix = symbol(4, "REPAIR ME");
        // two primary codewords (one is the mode) and five in each secondary half
        damage(matrix, 0, 3, 20, 21, 30, 41, 50, 63, 70, 99, 104, 143);
        // The primary block's 10 correction codewords can fix 5 errors, so 2 are repaired. Each
        // secondary half's 20 can fix 10, and each receives 5: positions 20, 30, 50, 70 and 104
        // are even, the others odd.
        assertEquals("REPAIR ME", new CodeDecoder().decode(matrix, null).getText());

        BitMatrix ruined = symbol(4, "REPAIR ME");
        // Six damaged primary codewords exceed the 5 that 10 correction codewords can fix, so
        // decoding fails with a checksum error.
        damage(ruined, 1, 2, 3, 4, 5, 6);
        assertThrows(ChecksumException.class, () -> new CodeDecoder().decode(ruined, null));
    }

    @Test
    public void rejectsAModeItCannotRead() {
        // symbol still builds a well-formed layout using the 84+40 split; the decoder rejects the
        // mode value itself.
        assertThrows(FormatException.class, () -> new CodeDecoder().decode(symbol(6, "PROGRAM"), null));
    }
}
