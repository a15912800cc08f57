/*
 * Parses JSON text by recursive descent into nested maps, lists, strings, Long or Double numbers,
 * Booleans and Java null. All parse state (source, length, position and a scratch StringBuilder)
 * lives in fields of one reused instance per thread, so a single instance must never run two
 * parses at once. parseDocument resets the cursor and calls parseValue, which picks a branch from
 * the next character and recurses for objects and arrays. parseObject and parseArray turn any
 * RuntimeException into a JsonException with the same message and then check the root type.
 */
package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

public final class JalvibexJsonDeserializer {
    /**
     * Holds one instance per thread because the parse cursor lives in fields; a thread keeps its
     * instance once created.
     */
    private static final ThreadLocal<JalvibexJsonDeserializer> instanceHolder = new ThreadLocal<>();

    public static JsonObject deserializeObject(@NonNull final String data) throws JsonException {
        return getInstance().parseObject(data);
    }

    public static JsonList deserializeArray(@NonNull final String data) throws JsonException {
        return getInstance().parseArray(data);
    }

    private static JalvibexJsonDeserializer getInstance() {
        JalvibexJsonDeserializer deserializer = instanceHolder.get();
        if (deserializer == null) {
            deserializer = new JalvibexJsonDeserializer();
            instanceHolder.set(deserializer);
        }
        return deserializer;
    }

    /**
     * Scratch space that only strings containing escapes use; parseString clears it before each
     * string, and parseDocument clears it after each document.
     */
    private final StringBuilder buffer = new StringBuilder(64);
    private String source;
    private int length;
    private int position;

    /**
     * Requires exactly one value with only whitespace around it. For example, "{} x" stops at
     * position 3 and fails with "Trailing data at position 3".
     */
    private Object parseDocument(final String data) {
        Object result = null;
        try {
            this.source = data;
            this.length = data.length();
            this.position = 0;
            this.skipWhitespace();
            result = this.parseValue();
            this.skipWhitespace();
            if (this.position != this.length) {
                throw new RuntimeException("Trailing data at position " + this.position);
            }
        } finally {
            buffer.setLength(0);
        }
        return result;
    }

    /**
     * Any character without its own case goes to parseNumber, so stray input such as 'x' is
     * reported as "Invalid number at" its position. Empty or all-whitespace input reaches the else
     * branch.
     */
    private Object parseValue() {
        skipWhitespace();
        if (this.position < this.length) {
            final char ch = this.source.charAt(this.position);
            switch (ch) {
                case '{':
                    return parseObjectValue();
                case '[':
                    return parseArrayValue();
                case '"':
                    return parseString();
                case 't':
                    return parseTrue();
                case 'f':
                    return parseFalse();
                case 'n':
                    return parseNull();
                default:
                    return parseNumber();
            }
        } else {
            throw new RuntimeException("Unexpected end of input");
        }
    }

    /**
     * Keys go through parseString, so unquoted keys fail with "Expected '"'". A trailing comma as
     * in {"a":1,} fails the same way because another key is demanded after every comma.
     */
    private Map parseObjectValue() {
        expectChar('{');
        skipWhitespace();
        // At end of input peekChar returns '\0', so "{" alone falls through to parseString and
        // fails there instead of here.
        if (peekChar() == '}') {
            position++;
            return new JsonObjectMap();
        }
        final Map map = new JsonObjectMap();
        while (true) {
            final String key = parseString();
            skipWhitespace();
            expectChar(':');
            skipWhitespace();
            final Object value = parseValue();
            map.put(key, value);
            skipWhitespace();
            final char decision = readChar();
            if (decision == '}') {
                return map;
            }
            if (decision != ',') {
                throw new RuntimeException("Expected ',' or '}', got " + decision);
            }
            skipWhitespace();
        }
    }

    /**
     * The loop requires ',' or ']' after each element. "[1,]" fails because ']' is handed to
     * parseValue and ends up as an invalid number.
     */
    private List parseArrayValue() {
        expectChar('[');
        skipWhitespace();
        if (peekChar() == ']') {
            position++;
            return new JsonArrayList();
        }
        final List list = new JsonArrayList();
        while (true) {
            final Object value = parseValue();
            list.add(value);
            skipWhitespace();
            final char decision = readChar();
            if (decision == ']') {
                return list;
            }
            if (decision != ',') {
                throw new RuntimeException("Expected ',' or ']', got " + decision);
            }
            skipWhitespace();
        }
    }

    /**
     * start marks the beginning of the current run of plain characters. Runs are copied into the
     * buffer only once an escape appears, so a string without escapes costs one substring. Strings
     * never nest, so the shared buffer can be cleared here.
     */
    private String parseString() {
        expectChar('"');
        int start = position;
        buffer.setLength(0);
        while (true) {
            if (this.position < length) {
                final char next = this.source.charAt(this.position++);
                if (next == '"') {
                    // Every escape appends at least one character or throws, so an empty buffer at
                    // the closing quote reliably means no escape occurred.
                    if (buffer.length() == 0) {
                        // no escapes seen: return a plain substring
                        final int end = this.position;
                        return (end - 1) == start ? "" : this.source.substring(start, end - 1);
                    } else {
                        // Copies the last plain run that follows the final escape, then leaves the
                        // loop to return the assembled buffer.
                        buffer.append(this.source, start, this.position - 1);
                    }
                    break;
                } else if (next == '\\') {
                    // Flushes the plain run before the backslash. For example, in "a\nb" the run
                    // "a" is copied, a newline is appended, start moves past the escape, and "b"
                    // is copied at the closing quote.
                    buffer.append(this.source, start, this.position - 1);
                    if (this.position < this.length) {
                        final char code = this.source.charAt(this.position++);
                        switch (code) {
                            case 'b':
                                buffer.append('\b');
                                break;
                            case 't':
                                buffer.append('\t');
                                break;
                            case 'n':
                                buffer.append('\n');
                                break;
                            case 'f':
                                buffer.append('\f');
                                break;
                            case 'r':
                                buffer.append('\r');
                                break;
                            case '"':
                                buffer.append('"');
                                break;
                            case '/':
                                buffer.append('/');
                                break;
                            case '\\':
                                buffer.append('\\');
                                break;
                            case 'u':
                                if (this.position + 4 <= this.length) {
                                    int codeUnit = 0;
                                    for (int digit = 0; digit < 4; digit++) {
                                        int h = hexValue(this.source.charAt(this.position++));
                                        codeUnit = (codeUnit << 4) + h;
                                    }
                                    buffer.append((char) codeUnit);
                                } else {
                                    throw new RuntimeException("Bad \\u escape");
                                }
                                break;
                            default:
                                throw new RuntimeException("Bad escape \\" + code);
                        }
                        // Starts the next plain run right after the escape sequence just consumed.
                        start = this.position;
                    } else {
                        throw new RuntimeException("Unterminated escape sequence");
                    }
                }
            } else {
                throw new RuntimeException("Unterminated string");
            }
        }
        return buffer.toString();
    }

    /**
     * Accepts either letter case. For example, 'c' and 'C' both give 12.
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        throw new RuntimeException("Invalid hex digit: " + c);
    }

    /**
     * Consumes a run of decimal digits and requires at least one, so a lone "-" or a leading '+'
     * fails here.
     */
    private long parseInteger() {
        boolean any = false;
        long val = 0;
        char c;
        while (this.position < this.length && isDigit(c = source.charAt(this.position))) {
            val = val * 10 + (c - '0');
            this.position++;
            any = true;
        }
        if (!any) throw new RuntimeException("Invalid number at " + this.position);
        return val;
    }

    /**
     * The whole number text, sign included, is converted at the end, so "-0.5" keeps its sign even
     * though the integer part is 0, and "-1.25e2" gives -125.
     */
    private Double parseDouble(int start, long unsignedIntegerPart, long sign) {
        final double signMultiplier = sign < 0L ? -1.0d : 1.0d;
        double result = unsignedIntegerPart;
        if (this.position < this.length && this.source.charAt(this.position) == '.') {
            this.position++;
            double frac = 0.1d;
            while (this.position < this.length && isDigit(this.source.charAt(this.position))) {
                result += (this.source.charAt(this.position) - '0') * frac;
                frac *= 0.1d;
                this.position++;
            }
        }
        if (this.position < this.length && (this.source.charAt(this.position) == 'e' || this.source.charAt(this.position) == 'E')) {
            int expSign = 1;
            int expVal = 0;
            this.position++;
            if (this.position < this.length) {
                char c = this.source.charAt(this.position);
                if (c == '-') {
                    expSign = -1;
                    this.position++;
                } else if (c == '+') {
                    this.position++;
                }
            }
            boolean anyExp = false;
            while (this.position < this.length && isDigit(this.source.charAt(this.position))) {
                expVal = expVal * 10 + (this.source.charAt(this.position) - '0');
                this.position++;
                anyExp = true;
            }
            if (!anyExp) {
                throw new RuntimeException("Invalid exponent at " + start);
            }
            result *= Math.pow(10.0, expSign * expVal);
        }
        // An exponent too large for a double, such as 1e999, yields Infinity here rather than an
        // error.
        return Double.parseDouble(this.source.substring(start, this.position));
    }

    /**
     * Reads an optional minus and integer digits, then hands off to parseDouble if a '.', 'e' or
     * 'E' follows.
     */
    private Object parseNumber() {
        final int start = this.position;
        long sign = 1L;
        if (this.position < this.length && this.source.charAt(this.position) == '-') {
            sign = -1L;
            this.position++;
        }
        final long rawValue = parseInteger();
        if (this.position < this.length) {
            final char c = this.source.charAt(this.position);
            if (c == '.' || c == 'e' || c == 'E') {
                return this.parseDouble(start, rawValue, sign);
            }
        }
        // The long is taken from the text, sign included, so "-9223372036854775808" gives
        // Long.MIN_VALUE. A value out of long range throws NumberFormatException, which callers
        // turn into a JsonException.
        return Long.parseLong(this.source.substring(start, this.position));
    }

    /**
     * Checks the literal one character at a time. "tru" fails with "Expected 'e'", while text
     * glued on after it, as in "truex", is caught later by the separator or trailing-data checks.
     */
    private Boolean parseTrue() {
        expectChar('t');
        expectChar('r');
        expectChar('u');
        expectChar('e');
        return Boolean.TRUE;
    }

    private Boolean parseFalse() {
        expectChar('f');
        expectChar('a');
        expectChar('l');
        expectChar('s');
        expectChar('e');
        return Boolean.FALSE;
    }

    /**
     * JSON null becomes Java null and is stored as such in the enclosing map or list.
     */
    private Object parseNull() {
        expectChar('n');
        expectChar('u');
        expectChar('l');
        expectChar('l');
        return null;
    }

    /**
     * Treats every character up to and including the space, all control characters among them, as
     * whitespace.
     */
    private void skipWhitespace() {
        while (this.position < this.length && this.source.charAt(this.position) <= ' ') {
            this.position++;
        }
    }

    /**
     * The '\0' returned at end of input never matches '}' or ']', so callers fall through to a
     * path that reports the error.
     */
    private char peekChar() {
        if (this.position < this.length) {
            return this.source.charAt(this.position);
        }
        return '\0';
    }

    private char readChar() {
        if (this.position < this.length) {
            return this.source.charAt(this.position++);
        }
        throw new RuntimeException("Unexpected end");
    }

    private void expectChar(char c) {
        if (this.position < this.length && this.source.charAt(this.position) == c) {
            this.position++;
        } else {
            throw new RuntimeException("Expected '" + c + "' at position " + this.position);
        }
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * The instance method may be called directly, but it shares this instance's fields. Only the
     * exception message is carried over, not its cause, and valid JSON with the wrong root type,
     * such as "[1]" or "null", fails the instanceof check.
     */
    @NonNull
    public JsonObject parseObject(@NonNull final String data) throws JsonException {
        final Object document;
        try {
            document = parseDocument(data);
        } catch (RuntimeException e) {
            throw new JsonException(e.getMessage());
        }
        if (document instanceof JsonObject) {
            return (JsonObject) document;
        } else {
            throw new JsonException("Invalid JSON. Expecting root object");
        }
    }

    @NonNull
    public JsonList parseArray(@NonNull final String data) throws JsonException {
        final Object document;
        try {
            document = parseDocument(data);
        } catch (RuntimeException e) {
            throw new JsonException(e.getMessage());
        }
        if (document instanceof JsonList) {
            return (JsonList) document;
        } else {
            throw new JsonException("Invalid JSON. Expecting root array");
        }
    }
}
