package com.jalvibex.library.util;

/**
 * CRC-32 (the zip polynomial) of byte ranges. Passing the previous result as crc continues it,
 * so hash(b, 0, n, hash(a, 0, m)) is the CRC-32 of a followed by b.
 */
public final class HashUtils {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private HashUtils() {
    }

    public static int hash(byte[] data, int offset, int length) {
        return hash(data, offset, length, 0);
    }

    public static int hash(byte[] data, int offset, int length, int crc) {
        int c = ~crc;
        for (int i = offset, end = offset + length; i < end; i++) {
            c = TABLE[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
