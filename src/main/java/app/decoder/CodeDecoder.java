/*
 * Runs Reed-Solomon correction over the codewords that ZXing's MaxiCode reader pulls from a bit
 * matrix, then passes the corrected data bytes and the mode to MaxiCodeBridge.decode. The first 20
 * codewords are corrected as one block. The mode in their first byte then picks the layout of the
 * rest, which is corrected as two interleaved halves.
 */
package app.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.google.zxing.maxicode.decoder.MaxiCodeBridge;

import java.util.Map;

/**
 * Corrects the blocks of an extracted code matrix and decodes its bytes.
 */
public final class CodeDecoder {

    /**
     * A single decoder over the 64-element field, reused for every block this instance corrects.
     */
    private final ReedSolomonDecoder reedSolomonDecoder;

    public CodeDecoder() {
        this.reedSolomonDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    /**
     * Correct errors.
     */
    private void correctBlocks(byte[] dataBlock, int startIndex,
            int dataCodewords, int ecCodewords, int checksumRepeat) throws ChecksumException {
        // With checksumRepeat 0 every codeword is taken; with 1 or 2 only the even or odd
        // positions are, which halves both the block and its EC count. Example: 84 data plus 40 EC
        // with repeat 1 collects positions 0, 2, ..., 122 into 62 ints with 20 EC codewords.
        int sum = dataCodewords + ecCodewords;
        int interval = (checksumRepeat == 0 ? 1 : 2);
        int[] codewordBytes = new int[sum / interval];
        for (int i = 0; i < sum; i++) {
            if ((checksumRepeat == 0) || (i % 2 == checksumRepeat - 1)) {
                int b = dataBlock[i + startIndex];
                b &= 0xFF;
                codewordBytes[i / interval] = b;
            }
        }

        try {
            reedSolomonDecoder.decode(codewordBytes, ecCodewords / interval);
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }

        // Only data positions are written back. The corrected EC codewords are not copied into
        // dataBlock.
        for (int i = 0; i < dataCodewords; i++) {
            if ((checksumRepeat == 0) || (i % 2 == checksumRepeat - 1)) {
                dataBlock[i + startIndex] = (byte) codewordBytes[i / interval];
            }
        }
    }

    /**
     * <p>Decodes a code matrix that has already been extracted from an image.</p>
     *
     * @param bits extracted code matrix to be decoded
     */
    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints)
            throws ChecksumException, FormatException {
        MaxiCodeBridge parser = new MaxiCodeBridge(bits);
        byte[] rawBytes = parser.readCodewords();
        // correct the first 20 bytes
        byte[] lowerBytes = rawBytes;
        correctBlocks(lowerBytes, 0, 10, 10, 0);
        // The mode is read only after the primary block is corrected, so a damaged mode nibble can
        // still be recovered. Modes other than 2 to 5 throw FormatException.
        int flags = rawBytes[0] & 0xF;
        int numberOfCorrectedBytes = 0;
        switch (flags) {
        case 2:
        case 3:
        case 4:
            correctBlocks(rawBytes, 20, 84, 40, 1);
            correctBlocks(rawBytes, 20, 84, 40, 2);
            // The output keeps the 10 primary data bytes plus the secondary data bytes, here 10 +
            // 84 = 94; all EC codewords are dropped.
            numberOfCorrectedBytes = 10 + 84;
            break;
        case 5:
            correctBlocks(rawBytes, 20, 68, 56, 1);
            correctBlocks(rawBytes, 20, 68, 56, 2);
            numberOfCorrectedBytes = 10 + 68;
            break;
        default:
            throw FormatException.getFormatInstance();
        }
        byte[] correctedBytes = new byte[numberOfCorrectedBytes];
        System.arraycopy(rawBytes, 0, correctedBytes, 0, 10);
        // Primary EC fills bytes 10 to 19, so the secondary data is copied from index 20 to index
        // 10 of the output.
        System.arraycopy(rawBytes, 20, correctedBytes, 10, correctedBytes.length - 10);
        return MaxiCodeBridge.decode(correctedBytes, flags);
    }
}
