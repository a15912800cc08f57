package com.jalvibex.library.shared.types.io;

/**
 * A Writer into a StringBuilder (toString gives the text); commons-io's, under the SDK's name.
 */
public class StringBuilderWriter extends org.apache.commons.io.output.StringBuilderWriter {
    public StringBuilderWriter() {
    }
}
