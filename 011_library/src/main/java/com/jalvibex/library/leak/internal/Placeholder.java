/*
 * Single shared instance with an empty nested Option interface; getDefault always returns null.
 */
package com.jalvibex.library.leak.internal;

public final class Placeholder {

    public static final Placeholder INSTANCE = new Placeholder();

    private Placeholder() {

    }

    public interface Option {

    }

    public final Option getDefault() {
        return null;
    }
}
