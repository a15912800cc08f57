/*
 * Describes one parsed exception by its name, reason and stack trace. It links to a cause and to
 * suppressed exceptions of the same type, so a chain forms a tree, and serialize passes it to a
 * Filter.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.Filter;

import java.io.Serializable;
import java.util.List;

/**
 * Information about parsed exception
 */
@Keep
public interface ExceptionInfo extends Serializable {
    @NonNull String getName();
    @NonNull String getReason();
    @NonNull ExceptionStackTrace getStackTrace();
    @Nullable ExceptionInfo getCause();
    @Nullable List<ExceptionInfo> getSuppressed();
    @Nullable String getDomain();
    @Nullable String getAdditionalSignature();

    void serialize(@NonNull final Filter filter) ;
}
