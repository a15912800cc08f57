/*
 * Static string helpers for null and empty handling, locale-aware case changes, random
 * alphanumeric strings, hex encoding, UUID creation and checking, and taking the part after the
 * last dot. Most methods stand alone. The charset and capitalizing helpers call isNullOrEmpty, and
 * the Context overloads read the configured locale and pass it to the Locale overloads.
 * getStringAfterDotFast falls back to getStringAfterDot when its buffer is too short, and the only
 * shared state is the cached line separator.
 */
package com.jalvibex.library.shared.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public final class StringUtils {

    /**
     * Filled lazily by getLineSeparator and null until the first call.
     */
    private static String lineSeparator;

    @NonNull
    public static Charset toCharset(@Nullable Charset c) {
        return c != null ? c : Charset.defaultCharset();
    }

    @NonNull
    public static Charset toCharset(@Nullable String c) {
        // A null or empty name yields the platform default; any other name goes to
        // Charset.forName, which throws for unknown or unsupported names.
        return !isNullOrEmpty(c) ? Charset.forName(c) : Charset.defaultCharset();
    }

    @NonNull
    public static String getLineSeparator() {
        // Cache the found separator
        if (lineSeparator == null) {
            lineSeparator = System.lineSeparator();
        }
        return lineSeparator;
    }

    @NonNull
    public static String randomString(char[] target) {
        // Fills the caller's array in place and returns a String built from it, so the array's
        // previous contents are overwritten.
        for (int i = 0; i < target.length; i++) {
            // Picks one of 62 symbols: 0-9 map to digits, 10-35 to 'A'-'Z' and 36-61 to 'a'-'z';
            // for example rand 37 gives 97 + 37 - 36 = 'b'.
            int rand = (int)(Math.random() * 62D);
            if (rand < 10) {
                target[i] = (char)(48 + rand);
            } else if (rand < 36) {
                target[i] = (char)(65 + rand - 10);
            } else {
                target[i] = (char)(97 + rand - 36);
            }
        }

        return new String(target);
    }

    @NonNull
    public static String randomString(int length) {
        // Zero or negative lengths return an empty string before the array allocation, which would
        // throw for a negative size.
        if (length <= 0) {
            return "";
        }
        char[] data = new char[length];
        return randomString(data);
    }

    public static String toUpperCase(@NonNull Context context, @NonNull String val) {
        //noinspection deprecation
        Locale locale = context.getResources().getConfiguration().locale;
        return toUpperCase(val, locale);
    }

    public static String toUpperCase(@Nullable String val, @NonNull Locale locale) {
        if (val == null) {
            return "";
        }

        return val.toUpperCase(locale);
    }

    @NonNull
    public static String capitalizeAsInSentence(@Nullable Context context, @Nullable String val) {
        Locale locale;
        // Without a context the locale falls back to Locale.US.
        if (context == null) {
            locale = Locale.US;
        } else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }

        return capitalizeAsInSentence(val, locale);
    }

    @NonNull
    public static String capitalizeAsInSentence(@Nullable String val, @NonNull Locale locale) {
        if (isNullOrEmpty(val)) {
            return "";
        }
        // Only the first char is upper-cased and the rest is lower-cased, so "hELLO wORLD" becomes
        // "Hello world".
        StringBuilder capitalized = new StringBuilder(val.substring(0, 1).toUpperCase(locale));
        if (val.length() > 1) {
            capitalized.append(val.substring(1).toLowerCase(locale));
        }
        return capitalized.toString();
    }

    public static boolean isNullOrEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isEmpty(@Nullable CharSequence s) {
        return s == null || s.length() == 0;
    }

    @Nullable
    public static String emptyToNull(@Nullable String string) {
        return isNullOrEmpty(string) ? null : string;
    }

    @NonNull
    public static String nullToEmpty(@Nullable String string) {
        return string != null ? string : "";
    }

    @NonNull
    public static String convertToString(@NonNull byte[] data, @Nullable String charset) {
        // A null or empty charset name uses the platform default through the one-argument String
        // constructor.
        if (isNullOrEmpty(charset)) {
            return new String(data);
        } else {
            //noinspection CharsetObjectCanBeUsed
            return new String(data, Charset.forName(charset));
        }
    }

    @Nullable
    public static String getSimpleClassName(@Nullable String className) {
        if (className == null) {
            return null;
        }
        // Returns the text after the last dot; a name with no dot or ending in a dot yields an
        // empty string, e.g. "a.b.C" gives "C" and "Plain" gives "".
        int lastIndex = className.lastIndexOf('.');
        if (lastIndex >= 0 && lastIndex != className.length() - 1) {
            return className.substring(lastIndex + 1);
        } else {
            return "";
        }
    }

    public static boolean equalsIgnoreCase(@Nullable String src, @Nullable String target) {
        // Two nulls count as equal, and a null on only one side is unequal.
        return src == null ? target == null : src.equalsIgnoreCase(target);
    }

    @NonNull
    public static String formatWithDefaultLocale(String pattern, Object... arguments) {
        // The pattern is formatted with Locale.US rather than the device locale, so numbers and
        // dates come out the same on every device.
        return new MessageFormat(pattern, Locale.US).format(arguments);
    }

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    public static String encodeHex(byte[] data) {
        return encodeHex(data, 0);
    }

    public static String encodeHex(byte[] data, int groupSize) {
        int len = data.length;
        // Size is two chars per byte plus one dash between groups: 5 bytes with groupSize 2 give
        // 10 + (5-1)/2 = 12 chars, as in "0102-0304-05"; an empty array gives "" whatever the
        // group size.
        char[] out = new char[(len << 1) + (groupSize > 0 && len > 0 ? ((len - 1) / groupSize) : 0)];
        for (int i = 0, j = 0; i < len; i++) {
            // A dash goes before every group except the first, which j > 0 detects.
            if ((groupSize > 0) && ((i % groupSize) == 0) && (j > 0)) {
                out[j++] = '-';
            }
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in range 0-15, so
            // the byte 0xAB gives 'A' then 'B'.
            out[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = hexDigits[0x0F & data[i]];
        }
        return new String(out);
    }

    @Nullable
    public static String uuidFromString(@Nullable String input) {
        // nameUUIDFromBytes builds a name-based version 3 UUID, so the same input always maps to
        // the same UUID; null stays null.
        return input != null ? UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString() : null;
    }

    public static boolean isValidUuid(@Nullable String str) {
        final int UUID_LENGTH = 36;
        final int[] DASH_INDICES = { 8, 13, 18, 23 };
        // Accepts only the 8-4-4-4-12 form: exactly 36 chars, dashes at indexes 8, 13, 18 and 23,
        // and a char passing NumberUtils.isHexChar everywhere else.
        if (str != null && str.length() == UUID_LENGTH) {
            for (int i = 0; i < UUID_LENGTH; i++) {
                char ch = str.charAt(i);
                boolean isDash = false;
                for (int dashIndex : DASH_INDICES) {
                    if (i == dashIndex) {
                        isDash = true;
                        break;
                    }
                }
                if (isDash) {
                    if (ch != '-') {
                        return false;
                    }
                } else {
                    if (!NumberUtils.isHexChar(ch)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public static String getStringAfterDot(@Nullable String input) {
        // Unlike getSimpleClassName, input with no dot or ending in a dot comes back unchanged and
        // empty input gives null: "a.b" gives "b" and "a." gives "a.".
        if (isNullOrEmpty(input)) return null;
        int lastIndex = input.lastIndexOf(".");
        if (lastIndex >= 0 && input.length() > lastIndex + 1) {
            return input.substring(lastIndex + 1);
        } else {
            return input;
        }
    }

    @Nullable
    public static String getStringAfterDotFast(@Nullable String input, @NonNull char[] buffer) {
        if (input == null) return null;
        int inLength = input.length();
        // Chars are copied backwards from the end of the input into the tail of buffer, so offset
        // marks where the collected suffix starts.
        int offset = buffer.length;
        for (int i = inLength - 1; i >= 0; --i) {
            char c = input.charAt(i);
            if (c == '.') {
                // At the last dot the collected tail is returned; a trailing dot gives an empty
                // string here, while getStringAfterDot returns the input.
                return new String(buffer, offset, buffer.length - offset);
            }
            // Checked after the dot test, so a dot found just as the buffer fills still returns
            // the buffered tail.
            if (offset == 0) {
                // buffer is too small for this string, let's use slow-way
                return getStringAfterDot(input);
            }
            buffer[--offset] = c;
        }
        // No dot was found, so the whole input is returned; empty input returns empty here rather
        // than null.
        return input;
    }
}
