package encoding;

/**
 * Writes bytes as text.
 */
public final class ByteEncoder {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteEncoder() {
    }

    /**
     * Two upper-case hex digits a byte, in order: {0x0a, (byte) 0xff} gives "0AFF".
     */
    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
