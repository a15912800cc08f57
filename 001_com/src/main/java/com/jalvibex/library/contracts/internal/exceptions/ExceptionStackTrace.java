/*
 * Holds the ordered frames of one stack trace and, optionally, recursion records whose int fields
 * index into those frames; serialize hands it to a Filter.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.Filter;

import java.io.Serializable;
import java.util.List;

@Keep
public interface ExceptionStackTrace extends Serializable {
    @NonNull List<ExceptionStackFrame> getFrames();
    @Nullable List<ExceptionStackTraceRecursion> getRecursions();

    void serialize(@NonNull final Filter filter) ;
}
