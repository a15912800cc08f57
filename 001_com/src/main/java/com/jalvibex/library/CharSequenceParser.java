package com.jalvibex.library;

import java.util.List;

public abstract class CharSequenceParser {
    /**
     * Keeps the first char and appends the rest from index i, so ("abcdef", 3) gives "adef".
     */
    public static String prefixWithFirstChar(CharSequence source, int i) {
        if(source.length() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(source.charAt(0));
        builder.append(source, i, source.length());

        return builder.toString();
    }

    /**
     * Skips spaces from i, so ("  x1", 0) returns 'x'.
     */
    public static Character findNextNonSpace(CharSequence chars, int i) {
        int len = chars.length();

        while (i < len) {
            if(chars.charAt(i) != ' ') {
                break;
            }

            ++i;
        }

        if(i >= len - 1) {
            return null;
        }

        return chars.charAt(i);
    }

    /**
     * Scans from i for the first hex-digit run. found stays false and start stays 0 unless a
     * number is parsed; end is set only when a run is scanned.
     */
    public static void parseNumber(CharSequence chars, int i, MatchResult result) {
        result.found = false;
        result.start = 0;

        int len = chars.length();

        while (i < len) {
            if(NumericUtils.isHexDigit((chars.charAt(i)))) {
                break;
            }

            ++i;
        }

        if(i >= len - 1) {
            return;
        }

        int j = i;
        while (j < len) {
            if(!NumericUtils.isHexDigit((chars.charAt(j)))) {
                break;
            }

            ++j;
        }

        if(NumericUtils.isHexPrefixAt(chars, i)) {
            if(j - i > 2) {
                result.start = Integer.parseInt(chars, i + 2, j, 16);
                result.found = true;
            }
        } else {
            result.start = Integer.parseInt(chars, i, j, 10);
            result.found = true;
        }

        result.end = j;
    }

    public static int indexOfBracketed(List<String> args) {
        for(int i = 0; i < args.size(); ++i) {
            String s = args.get(i);
            if (s.startsWith("[") && s.endsWith("]")) {
                return i;
            }
        }

        return -1;
    }
}
