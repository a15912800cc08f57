package com.jalvibex.library.leak.thread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Normalizes thread names so that names differing only in numbers collapse to
 * one thread-type group (e.g. {@code "pool-3-thread-1"} and
 * {@code "pool-3-thread-2"} both become {@code "pool-#-thread-#"}). Each digit
 * run is replaced by {@code '#'}; empty or missing names become {@code "unnamed"}.
 */
public final class ThreadNameNormalizer {

    private static final Pattern DIGIT_RUN = Pattern.compile("\\d+");

    @NonNull
    public static String normalize(@Nullable String name) {
        // Null and empty names merge with threads literally named "unnamed".
        if (name == null || name.isEmpty()) {
            return "unnamed";
        }

        // This fast path skips the regex. It matches the regex exactly, because \d without
        // UNICODE_CHARACTER_CLASS matches only 0-9.
        if (!hasAsciiDigit(name)) {
            return name;
        }

        // Example: "worker-12a3" becomes "worker-#a#".
        return DIGIT_RUN.matcher(name).replaceAll("#");
    }

    private static boolean hasAsciiDigit(@NonNull String s) {
        for (int i = 0, length = s.length(); i < length; ++i) {
            final char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                return true;
            }
        }

        return false;
    }

    private ThreadNameNormalizer() {
    }
}
