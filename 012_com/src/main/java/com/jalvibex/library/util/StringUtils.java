package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public class StringUtils {

    /**
     * Uppercase digits, so encodeHex output is uppercase.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String sLineSeparator;

    private StringUtils() {

    }

    /**
     * @return the best line separator for the current platform
     */
    public static String getLineSeparator() {
        // Cached lazily without locking. Concurrent first calls both store the same property
        // value.
        if (sLineSeparator == null) {
            sLineSeparator = System.getProperty("line.separator");
        }
        return sLineSeparator;
    }

    /**
     * <p>Converts all of the characters in this String to upper case with
     * the locale of the context's configuration.</p>
     *
     * @param context application context
     * @param str     The string to convert to upper case.
     * @return the upper case version of this String, "" for null input
     */
    public static String toUpperCase(Context context, String str) {
        Configuration cfg = context.getResources().getConfiguration();
        return toUpperCase(str, cfg.locale);
    }

    /**
     * <p>Converts all of the characters in this String to upper case with the specified locale.</p>
     * <p/>
     * <pre>
     * StringUtils.toUpperCase(null, locale) = ""
     * StringUtils.toUpperCase("null", locale) = NULL
     * StringUtils.toUpperCase("", locale) = ""
     * StringUtils.toUpperCase("mEOw", locale) = MEOW
     * </pre>
     *
     * @param str    The string to convert to upper case.
     * @param locale The locale used for conversion
     * @return the upper case version of this String
     */
    public static String toUpperCase(String str, Locale locale) {
        if (str == null) {
            return "";
        }

        return str.toUpperCase(locale);
    }

    /**
     * <p>Converts the first character of a string to upper case and the rest to lower case.</p>
     * <p/>
     * Example: "namE" -> "Name"
     * "n am" -> "N am"
     * "3rrr" -> "3rrr"
     * " n " -> " n "
     *
     * @param context app context
     * @param str     the string to process
     * @return "" for null or empty input, otherwise the converted string
     */
    public static String capitalizeAsInSentence(Context context, String str) {
        Configuration cfg = context.getResources().getConfiguration();
        return capitalizeAsInSentence(str, cfg.locale);
    }

    /**
     * <p>Converts the first character of a string to upper case and the rest to lower case.</p>
     * <p/>
     * Example: "namE" -> "Name"
     * "n am" -> "N am"
     * "3rrr" -> "3rrr"
     * " n " -> " n "
     *
     * @param str    the string to process
     * @param locale the locale used for conversion
     * @return "" for null or empty input, otherwise the converted string
     */
    public static String capitalizeAsInSentence(String str, Locale locale) {
        // An empty string returns "". Both null and "" give "".
        if (isEmpty(str)) {
            return "";
        }

        String capitalized = str.substring(0, 1).toUpperCase(locale);
        if (str.length() > 1) {
            capitalized += str.substring(1).toLowerCase(locale);
        }

        return capitalized;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static String emptyToNull(String string) {
        return isNullOrEmpty(string) ? null : string;
    }

    /**
     * <p>Converts an encoded byte array to String with with given charset encoding.</p>
     *
     * @param bytes   encoded bytes
     * @param charset string charset encoding
     * @return a String
     * @throws IllegalArgumentException if the charset name is invalid
     */
    public static String convertToString(byte[] bytes, String charset) {
        // Without a charset name the platform default charset is used. An unknown name makes
        // Charset.forName throw.
        if (StringUtils.isNullOrEmpty(charset)) {
            return new String(bytes);
        }
        return new String(bytes, Charset.forName(charset));
    }

    /**
     * "a.b.Foo" gives "Foo". A name with no dot, or ending in a dot, gives "", not the name
     * itself.
     */
    public static String getSimpleClassName(String className) {
        if (className == null) {
            return null;
        }

        int dotIndex = className.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == (className.length() - 1)) {
            return "";
        }

        return className.substring(dotIndex + 1);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == null) ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Always formats with Locale.US, whatever the device locale.
     */
    public static String formatWithDefaultLocale(String format, Object... arguments) {
        MessageFormat messageFormat = new MessageFormat(format, Locale.US);
        return messageFormat.format(arguments);
    }

    public static String encodeHex(byte[] data) {
        return encodeHex(data, 0);
    }

    /**
     * With groupSize 2, {0xAB, 0xCD, 0xEF} gives "ABCD-EF": 6 digits plus (3-1)/2 = 1 separator.
     * groupSize <= 0 means no separators.
     */
    public static String encodeHex(byte[] data, int groupSize) {
        final int l = data.length;
        // One '-' separator between each pair of neighbouring groups
        final char[] out = new char[(l << 1) + (l > 0 && groupSize > 0 ? (l - 1) / groupSize : 0)];

        for (int i = 0, j = 0; i < l; i++) {
            // j > 0 keeps a separator from ever leading the output.
            if (groupSize > 0 && i % groupSize == 0 && j > 0) {
                out[j++] = '-';
            }
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    public static String uuidFromString(String str) {
        if (str != null) {
            // Name-based UUID. The same string always gives the same UUID, though getBytes uses
            // the platform default charset.
            return UUID.nameUUIDFromBytes(str.getBytes()).toString();
        }
        return null;
    }
}
