/*
 * Holds one sample's encryption entry: an initialization vector and an optional array of pairs,
 * each a clear count plus a value. createPair compares its two arguments against the byte, short
 * and int maximums and picks one of twelve private classes with matching field widths.
 * AbstractPair gives all of them shared equality, hashing and text. size returns the entry's byte
 * count. equals, hashCode and toString work on the iv and pairs by content.
 */
package mp4.cenc;

import java.math.BigInteger;

import com.coremedia.iso.Hex;

public class SampleEncryption {

    /**
     * Starts empty, so size counts 0 iv bytes until an iv is assigned.
     */
    public byte[] iv = new byte[0];
    public Pair[] pairs = null;

    /**
     * A clear count with a value, read back as int and long whatever width the implementation
     * stores.
     */
    public interface Pair {
        long getValue();

        int clear();
    }

    /**
     * Non-static inner classes, so each pair is created through a SampleEncryption instance, as
     * createPair does.
     */
    private abstract class AbstractPair implements Pair {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires the same concrete class, so pairs holding equal numbers in different
            // storage classes are unequal. createPair gives equal arguments the same class.
            if (o == null || getClass() != o.getClass()) return false;

            Pair that = (Pair) o;

            if (this.clear() != that.clear()) return false;
            if (this.getValue() != that.getValue()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // For clear 5 and value 100 this is 31*5 + 100 = 255.
            return 31 * clear() + Long.hashCode(getValue());
        }

        @Override
        public String toString() {
            // For clear 5 and value 100 this prints P(5|100).
            return "P(" + this.clear() + "|" + this.getValue() + ")";
        }
    }

    private class BytePairByte extends AbstractPair {
        private byte clear;
        private byte value;

        public BytePairByte(int clear, long value) {
            this.clear = (byte) clear;
            // The narrowing casts keep only the low bits, and the getters sign-extend them back.
            this.value = (byte) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }
    }

    private class BytePairShort extends AbstractPair {
        private byte clear;
        private short value;

        public BytePairShort(int clear, long value) {
            this.clear = (byte) clear;
            this.value = (short) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class BytePairInt extends AbstractPair {
        private byte clear;
        private int value;

        public BytePairInt(int clear, long value) {
            this.clear = (byte) clear;
            this.value = (int) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class BytePairLong extends AbstractPair {
        private byte clear;
        private long value;

        public BytePairLong(int clear, long value) {
            this.clear = (byte) clear;
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class ShortPairShort extends AbstractPair {
        private short clear;
        private short value;

        public ShortPairShort(int clear, long value) {
            this.clear = (short) clear;
            this.value = (short) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }
    }

    private class ShortPairInt extends AbstractPair {
        private short clear;
        private int value;

        public ShortPairInt(int clear, long value) {
            this.clear = (short) clear;
            this.value = (int) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class ShortPairByte extends AbstractPair {
        private short clear;
        private byte value;

        public ShortPairByte(int clear, long value) {
            this.clear = (short) clear;
            this.value = (byte) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class ShortPairLong extends AbstractPair {
        private short clear;
        private long value;

        public ShortPairLong(int clear, long value) {
            this.clear = (short) clear;
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class IntPairInt extends AbstractPair {
        private int clear;
        private int value;

        public IntPairInt(int clear, long value) {
            this.clear = clear;
            this.value = (int) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class IntPairByte extends AbstractPair {
        private int clear;
        private byte value;

        public IntPairByte(int clear, long value) {
            this.clear = clear;
            this.value = (byte) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class IntPairShort extends AbstractPair {
        private int clear;
        private short value;

        public IntPairShort(int clear, long value) {
            this.clear = clear;
            this.value = (short) value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    private class IntPairLong extends AbstractPair {
        private int clear;
        private long value;

        public IntPairLong(int clear, long value) {
            this.clear = clear;
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public int clear() {
            return clear;
        }

    }

    public Pair createPair(int c, long v) {
        // Thresholds are the type maximums 127, 32767 and 2147483647. For example, createPair(16,
        // 1000) has c within the byte limit and v above 127 but within 32767, so it builds a
        // BytePairShort.
        if (c <= 127) {
            if (v <= 127) {
                return new BytePairByte(c, v);
            } else if (v <= 32767) {
                return new BytePairShort(c, v);
            } else if (v <= 2147483647) {
                return new BytePairInt(c, v);
            } else {
                return new BytePairLong(c, v);
            }


        } else if (c <= 32767) {
            if (v <= 127) {
                return new ShortPairByte(c, v);
            } else if (v <= 32767) {
                return new ShortPairShort(c, v);
            } else if (v <= 2147483647) {
                return new ShortPairInt(c, v);
            } else {
                return new ShortPairLong(c, v);
            }

        } else {
            if (v <= 127) {
                return new IntPairByte(c, v);
            } else if (v <= 32767) {
                return new IntPairShort(c, v);
            } else if (v <= 2147483647) {
                return new IntPairInt(c, v);
            } else {
                return new IntPairLong(c, v);
            }
        }
    }

    public int size() {
        // Counts the iv bytes, plus 2 bytes and then 6 per pair when any pairs exist. An 8-byte iv
        // with 3 pairs gives 8 + 2 + 18 = 28, and with null or empty pairs just 8.
        int size = iv.length;
        if (pairs != null && pairs.length > 0) {
            size += 2 + 6 * pairs.length;
        }
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SampleEncryption that = (SampleEncryption) o;

        if (!java.util.Arrays.equals(iv, that.iv)) return false;
        // Null pairs equal only null pairs, so a null array and an empty array differ here even
        // though size treats them alike. Non-null arrays are compared element by element through
        // AbstractPair.equals.
        if (pairs != null ? !java.util.Arrays.equals(pairs, that.pairs) : that.pairs != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = iv != null ? java.util.Arrays.hashCode(iv) : 0;
        result = 31 * result + (pairs != null ? java.util.Arrays.hashCode(pairs) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "iv=" + Hex.encodeHex(iv) +
                ", pairs=" + java.util.Arrays.toString(pairs) +
                '}';
    }


}
