package com.jalvibex.library.shared.util;

import androidx.annotation.NonNull;

/**
 * Number helpers. Byte conversions are big-endian.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isHexChar(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    public static int compare(long value, long other) {
        return Long.compare(value, other);
    }

    /**
     * Decimal form padded with leading zeros to at least width digits, e.g. (42, 5) gives "00042".
     */
    @NonNull
    public static String toStringPaddedWithZeros(long value, int width) {
        final String digits = Long.toString(Math.abs(value));
        final StringBuilder builder = new StringBuilder(Math.max(width, digits.length()) + 1);
        if (value < 0) {
            builder.append('-');
        }
        for (int i = digits.length(); i < width; i++) {
            builder.append('0');
        }
        return builder.append(digits).toString();
    }

    @NonNull
    public static byte[] intToBytes(int value) {
        final byte[] data = new byte[4];
        intToBytes(value, data, 0);
        return data;
    }

    public static void intToBytes(int value, @NonNull byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    public static void longToBytes(long value, @NonNull byte[] data, int offset) {
        intToBytes((int) (value >>> 32), data, offset);
        intToBytes((int) value, data, offset + 4);
    }

    public static int bytesToInt(@NonNull byte[] data) {
        return bytesToInt(data, 0);
    }

    public static int bytesToInt(@NonNull byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    public static long bytesToLong(@NonNull byte[] data, int offset) {
        return ((long) bytesToInt(data, offset) << 32) | (bytesToInt(data, offset + 4) & 0xFFFFFFFFL);
    }
}
