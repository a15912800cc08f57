/*
 * Enumerates exception kinds, each tied to a lowercase label used for text and JSON output, while
 * fromString maps a label back to its constant.
 */
package com.jalvibex.library.contracts.internal.exceptions;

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
    Error("error");

    private final String label;

    ExceptionType(String stringValue) {
        this.label = stringValue;
    }

    /**
     * Linear scan with an exact, case-sensitive match: "error" gives Error, while "Error", an
     * unknown label or null gives null.
     */
    @Nullable
    public static ExceptionType fromString(@Nullable final String type) {
        if (type != null) {
            for (ExceptionType exceptionType : ExceptionType.values()) {
                if (exceptionType.label.equals(type)) {
                    return exceptionType;
                }
            }
        }

        return null;
    }

    @Override
    @NonNull
    public String toString() {
        return label;
    }

    /**
     * Writes the bare label as a raw JSON value rather than the constant name, so Throwable
     * appears as throwable.
     */
    @Override
    public void serialize(@NonNull final JsonSerializer writer) {
        writer.putRawValue(label);
    }
}
