/*
 * Enumerates exception kinds, each tied to a lowercase string that is used for lookup, toString
 * and JSON output.
 */
package com.jalvibex.library.contracts.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.serialization.json.JsonSerializable;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.Serializable;

@Keep
public enum ExceptionType implements Serializable, JsonSerializable {
    Native("native"),
    Throwable("throwable"),
    Exception("exception"),
    Error("error"),
    ;

    private static final long serialVersionUID = 1L;

    private final String value;

    ExceptionType(@NonNull String value) {
        this.value = value;
    }

    /**
     * Matches exactly and case-sensitively against the stored strings, so "native" gives Native
     * while "Native", an unknown string or null gives null.
     */
    @Nullable
    public static ExceptionType fromString(@Nullable String exceptionType) {
        if (exceptionType != null) {
            for (ExceptionType type : values()) {
                if (type.value.equals(exceptionType)) {
                    return type;
                }
            }
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }

    /**
     * Writes the lowercase string through putRawValue, the same text toString returns, so
     * fromString can map it back.
     */
    @Override
    public void serialize(@NonNull JsonSerializer writer) {
        writer.putRawValue(value);
    }
}
