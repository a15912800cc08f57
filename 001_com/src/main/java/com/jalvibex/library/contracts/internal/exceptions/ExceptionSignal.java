/*
 * Read-only view of a signal: a nullable name and code, and a numeric address.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface ExceptionSignal {
    @Nullable String getName();
    @Nullable String getCode();
    long getAddress();
}
