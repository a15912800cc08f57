/*
 * Static string helpers: null- and empty-aware checks, locale-aware upper-casing, byte decoding,
 * file extensions, MessageFormat with a fixed locale, hex encoding and name-based UUIDs. The line
 * separator is read once and kept in a static field.
 */
package com.jalvibex.library;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public abstract class StringUtils {
    private static String lineSeparator = null;

    private static final char[] hexDigits = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };


    /**
     * Reads the system property on first use and reuses it afterward. Unsynchronized, but
     * concurrent first calls store the same value.
     */
    public static String getLineSeparator() {
        if (lineSeparator == null) {
            lineSeparator = System.getProperty("line.separator");
        }

        return lineSeparator;
    }

    public static String toUpperCaseForConfig(Context context, String orig) {
        return toUpperCase(orig, context.getResources().getConfiguration().locale);
    }

    /**
     * A null input gives "" rather than null.
     */
    public static String toUpperCase(String orig, Locale locale) {
        if (orig == null) {
            return "";
        }

        return orig.toUpperCase(locale);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptySequence(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static String nullIfEmpty(String value) {
        if (isNullOrEmpty(value)) {
            return null;
        }

        return value;
    }

    /**
     * An empty or null encoding falls back to the platform default charset. An unknown name makes
     * Charset.forName throw.
     */
    public static String decodeBytes(byte[] data, String encoding) {
        if (isNullOrEmpty(encoding)) {
            return new String(data);
        }

        return new String(data, Charset.forName(encoding));
    }

    /**
     * Takes the text after the last dot: "photo.png" gives "png", while "photo." and "photo" both
     * give "". A null path gives null.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }

        final int lastDot = path.lastIndexOf('.');
        if (lastDot < 0 || lastDot == path.length() - 1) {
            return "";
        }

        return path.substring(lastDot + 1);
    }

    /**
     * Two nulls count as equal, but null never equals a non-null string.
     */
    public static boolean equalsIgnoreCaseNullSafe(String left, String right) {
        if (left == null) {
            return right == null;
        }

        return left.equalsIgnoreCase(right);
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    public static String format(String pattern, Object... args) {
        return format2(pattern, args);
    }

    /**
     * Uses MessageFormat syntax ({0}, {1} and so on) with Locale.US, so numbers in arguments are
     * formatted the US way whatever the device locale.
     */
    public static String format2(String pattern, Object... args) {
        return new MessageFormat(pattern, Locale.US).format(args);
    }

    public static String toHex(byte[] bytes) {
        return toHexGrouped(bytes, 0);
    }

    /**
     * Writes two upper-case hex digits per byte and puts a '-' before each group after the first
     * when byteGroup is above 0. For example, bytes 0x0A 0xFF 0x01 with byteGroup 2 give
     * "0AFF-01". The array is 3*2+(3-1)/2 = 7 chars long.
     */
    public static String toHexGrouped(byte[] bytes, int byteGroup) {
        int byteCount = bytes.length;
        // one '-' between consecutive groups
        char[] hex = new char[byteCount * 2 + (byteGroup > 0 && byteCount > 0 ? (byteCount - 1) / byteGroup : 0)];

        int idx = 0;
        for (int i = 0; i < byteCount; i++) {
            if (byteGroup > 0 && i % byteGroup == 0 && idx > 0) {
                hex[idx++] = '-';
            }
            hex[idx++] = hexDigits[(bytes[i] & 0xF0) >>> 4];
            hex[idx++] = hexDigits[bytes[i] & 0xF];
        }

        return new String(hex);
    }

    /**
     * Builds a deterministic type 3 UUID from the UTF-8 bytes of name, so the same name always
     * gives the same id. Null gives null.
     */
    public static String nameBasedUuid(String name) {
        if (name != null) {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        } else {
            return null;
        }
    }
}
