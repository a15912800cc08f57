package com.jalvibex.library;

import java.util.List;

/*package*/ abstract class ParseUtils {
    /**
     * Keeps the first char, then the chars from skipLength up to length - skipLength. Example:
     * "abcdef" with skip 2 gives "a" + "cd" = "acd". segment must be non-empty and skipLength at
     * most half its length.
     */
    static String keepFirstAndSuffix(CharSequence segment, int skipLength) {
        StringBuilder builder = new StringBuilder();
        builder.append(segment.charAt(0));
        builder.append(segment, skipLength, segment.length() - skipLength);

        return builder.toString();
    }

    static Character peekNonSpace(CharSequence segment, int position) {
        int length = segment.length();
        while (position < length) {
            if (segment.charAt(position) != ' ') {
                break;
            }

            position++;
        }

        if (position == length - 1) {
            return null;
        }

        return segment.charAt(position);
    }

    /**
     * Skips to the first number char, then parses up to the first non-number char. The value is
     * read as hex after a hex prefix and as decimal otherwise. On an early return, end keeps its
     * previous value. Values that overflow an int throw NumberFormatException.
     */
    static void parseNumberToken(CharSequence sequence, int position, ParseResult result) {
        result.found = false;
        result.value = 0;

        int length = sequence.length();
        while (position < length) {
            char c = sequence.charAt(position);
            if (CharUtils.isNumberChar(c)) {
                break;
            }

            position++;
        }

        if (position == length - 1) {
            return;
        }

        int i = position;
        while (i < length) {
            char c = sequence.charAt(i);
            if (!CharUtils.isNumberChar(c)) {
                break;
            }

            i++;
        }

        if (CharUtils.isHexPrefix(sequence, position)) { // Hex
            int hexFormatLength = 2; // 0x
            if (i - position > hexFormatLength) {

                result.value = Integer.parseInt(sequence, position + hexFormatLength, i, 16);
                result.found = true;
            }
        } else {
            result.value = Integer.parseInt(sequence, position, i, 10);
            result.found = true;
        }

        result.end = i;
    }

    /**
     * Returns the index of the first item wrapped in brackets, or -1. A lone "[" does not match,
     * but "[]" does. Items must be Strings.
     */
    static int indexOfBracketedItem(List input) {
        for (int i = 0; i < input.size(); ++i) {
            String item = (String)input.get(i);
            if (item.startsWith("[") && item.endsWith("]")) {
                return i;
            }
        }

        return -1;
    }
}
