/*
 * Bridge into zxing (com.google.zxing:core), not a copy of it: zxing keeps the MaxiCode
 * BitMatrixParser and DecodedBitStreamParser package-private, so this small public class sits in
 * their package and hands the app's CodeDecoder (app.decoder) the two calls it makes. All the work
 * is done by zxing's own classes.
 */
package com.google.zxing.maxicode.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

public final class MaxiCodeBridge {
    private final BitMatrixParser parser;

    public MaxiCodeBridge(BitMatrix bits) {
        parser = new BitMatrixParser(bits);
    }

    /** The 144 codewords of the symbol, read by zxing's BitMatrixParser. */
    public byte[] readCodewords() {
        return parser.readCodewords();
    }

    /** zxing's DecodedBitStreamParser.decode of corrected codewords in the given mode. */
    public static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
        return DecodedBitStreamParser.decode(bytes, mode);
    }
}
