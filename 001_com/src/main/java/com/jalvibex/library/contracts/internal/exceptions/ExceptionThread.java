/*
 * Snapshot of one thread: its name, priority, java.lang.Thread.State, whether it is the crashed
 * one, and its stack trace, serialized through a Filter.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.Filter;

import java.io.Serializable;

@Keep
public interface ExceptionThread extends Serializable {
    @NonNull String getName();
    int getPriority();
    @NonNull Thread.State getState();
    boolean isCrashed();
    @NonNull ExceptionStackTrace getStackTrace();

    void serialize(@NonNull final Filter filter) ;
}
