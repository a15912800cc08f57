/*
 * Declares the push-style calls through which an object writes JSON one piece at a time;
 * JalvibexJsonSerializer implements them by forwarding each call to a JsonWriter. No method
 * declares a checked exception, so the boolean result is the only failure signal. @Keep asks code
 * shrinkers to retain the interface and its methods.
 */
package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface JsonSerializer {
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startObject();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean endObject();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startArray();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean endArray();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putComma();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putColon();

    /**
     * JalvibexJsonSerializer passes the value, which may be null, to its writer unchanged.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putRawValue(@Nullable final Object value);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putKeyValue(@NonNull final String key, @Nullable final Object value);

    /**
     * The two-argument form and this flagged form reach separate writer methods;
     * JalvibexJsonSerializer passes the flag straight through.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putKeyValue(@NonNull final String key, @Nullable final Object value, final boolean withPrecedingComma);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startArrayWithKey(@NonNull final String key);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startArrayWithKey(@NonNull final String key, final boolean withPrecedingComma);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startObjectWithKey(@NonNull final String key);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startObjectWithKey(@NonNull final String key, final boolean withPrecedingComma);

    /**
     * These three calls split one string value across several calls; JalvibexJsonSerializer
     * forwards each part to its writer unchanged.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean startStringValue();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean putStringValuePart(@NonNull final CharSequence string);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean endStringValue();
}
