/*
 * Describes one stack frame as a trace string plus optional file, class, method and line parts,
 * with a hidden flag, and serializes itself into a Filter.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.Filter;

import java.io.Serializable;

@Keep
public interface ExceptionStackFrame extends Serializable {
    String getTrace();
    @Nullable String getFileName();
    @Nullable String getClassName();
    @Nullable String getMethodName();
    /**
     * Boxed Integer, so a frame can report no line number as null.
     */
    @Nullable Integer getLineNumber();

    boolean isHidden();

    void serialize(@NonNull final Filter filter) ;
}
