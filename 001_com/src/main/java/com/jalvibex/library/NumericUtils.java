/*
 * Static helpers for comparing numbers, testing bit masks and ranges, converting ints and longs to
 * and from big-endian byte arrays, and checking whether strings are digit-only or form Java-style
 * number literals. The class is abstract, keeps no state and has only static methods, so each is
 * called without an instance and independently of the others.
 */
package com.jalvibex.library;

public abstract class NumericUtils {

    /**
     * Returns exactly -1, 0 or 1 by comparing instead of subtracting, so extremes cannot overflow:
     * compareLongs(Long.MIN_VALUE, 1) gives -1, whereas MIN_VALUE - 1 would wrap to a positive
     * number.
     */
    public static int compareLongs(long value, long thatValue) {
        return (value < thatValue) ? -1 : ((value == thatValue) ? 0 : 1);
    }

    public static int compareInts(int value, int thatValue) {
        return (value < thatValue) ? -1 : ((value == thatValue) ? 0 : 1);
    }

    /**
     * True only when every bit of mask is set in flags: flags 0b1011 with mask 0b0011 gives true,
     * with 0b0100 false; a mask of 0 always gives true.
     */
    public static boolean hasAllFlags(int flags, int mask) {
        return ((flags & mask) == mask);
    }

    /**
     * Two nulls count as equal and one null as unequal; otherwise obj1's equals decides.
     */
    public static boolean objectsEqual(Object obj1, Object obj2) {
        return (obj1 == null) ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * Besides 0-9, a-f and A-F it also accepts 'x' and 'X', so the letter of a "0x" prefix passes
     * too.
     */
    public static boolean isHexDigit(char value) {
        return (value >= '0' && value <= '9') || (value >= 'a' && value <= 'f') ||
               (value >= 'A' && value <= 'F') || value == 'x' || value == 'X';
    }

    /**
     * False when fewer than two characters remain from position; otherwise it looks for '0' then
     * 'x' or 'X', so "a0x1" at position 1 gives true.
     */
    public static boolean isHexPrefixAt(CharSequence buffer, int position) {
        if (buffer == null || (buffer.length() - position) < 2) {
            return false;
        }

        char hyphen = buffer.charAt(position);
        char value = buffer.charAt(position + 1);

        return hyphen == '0' && (value == 'x' || value == 'X');
    }

    /**
     * Endpoints are inclusive and each range is read as from to to: [1,5] and [5,9] overlap
     * because 5 lies in both, while [1,4] and [5,9] do not.
     */
    public static boolean rangesOverlap(long from, long to, long thatFrom, long thatTo) {
        return ((from >= thatFrom && from <= thatTo) ||
                (thatFrom >= from && thatFrom <= to));
    }

    /**
     * clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; if min exceeds max the result is
     * min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @SuppressWarnings("WeakerAccess")
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        int offset = 0;
        bytes[offset++] = (byte) (value >>> 24);
        bytes[offset++] = (byte) (value >>> 16);
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset]   = (byte) value;
        return bytes;
    }

    @SuppressWarnings("WeakerAccess")
    public static int bytesToInt(byte[] bytes) {
        int value;
        value = (bytes[0] & 0xFF) << 24;
        value |= (bytes[1] & 0xFF) << 16;
        value |= (bytes[2] & 0xFF) << 8;
        value |= (bytes[3] & 0xFF);
        return value;
    }

    public static byte[] longToBytes(long value) {
        byte[] buffer = new byte[8];
        buffer[0] = (byte) (value >> 56);
        buffer[1] = (byte) (value >> 48);
        buffer[2] = (byte) (value >> 40);
        buffer[3] = (byte) (value >> 32);
        buffer[4] = (byte) (value >> 24);
        buffer[5] = (byte) (value >> 16);
        buffer[6] = (byte) (value >> 8);
        buffer[7] = (byte) value;
        return buffer;
    }

    /**
     * Masking with 0xFFL keeps each byte unsigned in the long; null or fewer than eight bytes
     * after offset throw IllegalArgumentException.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
        if(bytes == null || (bytes.length - offset < 8)) {
            throw new IllegalArgumentException("Invalid byte array");
        }

        return ((bytes[offset] & 0xFFL) << 56) |
               ((bytes[offset + 1] & 0xFFL) << 48) |
               ((bytes[offset + 2] & 0xFFL) << 40) |
               ((bytes[offset + 3] & 0xFFL) << 32) |
               ((bytes[offset + 4] & 0xFFL) << 24) |
               ((bytes[offset + 5] & 0xFFL) << 16) |
               ((bytes[offset + 6] & 0xFFL) << 8) |
               (bytes[offset + 7] & 0xFFL);
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, so such strings pass; input
     * StringUtils.isEmpty rejects gives false.
     */
    public static boolean isDigitsOnly(String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }

        int offset = 0;
        while (offset < value.length()) {
            if (!Character.isDigit(value.charAt(offset))) {
                return false;
            }
            offset++;
        }

        return true;
    }

    // Accepts Java-style number literals: hex, octal, decimal with exponent and type suffix.
    public static boolean isNumeric(String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }

        char[] chars = value.toCharArray();
        int length = chars.length;
        int offset = 0;
        if (chars[0] == '-') {
            offset = 1;
        }

        // Needs at least two characters after the sign: "0x1F" is read as hex and "017" as octal,
        // while "0" or "0.5" go on to the decimal scan.
        if (length > offset + 1 && chars[offset] == '0') {
            if (chars[offset + 1] == 'x' || chars[offset + 1] == 'X') {
                offset += 2;
                if (offset == length) {
                    return false;
                }

                for (; offset < chars.length; offset++) {
                    if (chars[offset] >= '0' && chars[offset] <= '9' ||
                        chars[offset] >= 'a' && chars[offset] <= 'f' ||
                        chars[offset] >= 'A' && chars[offset] <= 'F') {
                        continue;
                    }
                    return false;
                }
                return true;
            } else if (Character.isDigit(chars[offset + 1])) {
                offset++;
                for(; offset < chars.length; offset++) {
                    if(chars[offset] >= '0' && chars[offset] <= '7') {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }

        // The last character is left for the final check, since suffixes d, f, l and a trailing
        // dot are only valid there.
        length--;

        boolean containsDot = false;
        boolean containsExponent = false;
        boolean containsDigits = false;
        boolean afterExponent = false;

        // The last character is checked separately unless a sign after the exponent still needs digits.
        for (; offset < length || (offset < chars.length && afterExponent && !containsDigits); offset++) {
            if (chars[offset] >= '0' && chars[offset] <= '9') {
                containsDigits = true;
                afterExponent = false;
            } else if (chars[offset] == '.') {
                if (containsDot || containsExponent) {
                    return false;
                }

                containsDot = true;
            } else if (chars[offset] == 'e' || chars[offset] == 'E') {
                if (containsExponent) {
                    return false;
                }
                // An exponent needs a mantissa digit before it, so "e5" and ".e5" are false.
                if (!containsDigits) {
                    return false;
                }

                containsExponent = true;
                afterExponent = true;
            } else if (chars[offset] == '+' || chars[offset] == '-') {
                // A sign only follows an exponent marker; clearing containsDigits then requires
                // digits of the exponent's own: "1e+5" is true, "1e+" false.
                if (!afterExponent) {
                    return false;
                }

                afterExponent = false;
                containsDigits = false;
            } else {
                return false;
            }
        }

        // Final character: for "1.5e3" the loop consumes "1.5e" and '3' gives true; "5L" and "2f"
        // are true, "1.5L" false, "5." true.
        if (offset < chars.length) {
            if (chars[offset] >= '0' && chars[offset] <= '9') {
                return true;
            } else if (chars[offset] == 'e' || chars[offset] == 'E') {
                return false;
            } else if (chars[offset] == '.') {
                if (containsDot || containsExponent) {
                    return false;
                }
                return containsDigits;
            } else if (!afterExponent && (chars[offset] == 'd' || chars[offset] == 'D' || chars[offset] == 'f' || chars[offset] == 'F')) {
                return containsDigits;
            } else if (chars[offset] == 'l' || chars[offset] == 'L') {
                return containsDigits && !containsExponent && !containsDot;
            }
            return false;
        }
        return !afterExponent && containsDigits;
    }
}
