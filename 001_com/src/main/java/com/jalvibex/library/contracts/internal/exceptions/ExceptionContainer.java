package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.Filter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Container for exception data
 */
@Keep
public interface ExceptionContainer extends Serializable {
    /**
     * Fields in an interface are implicitly public static final, so every implementer and caller
     * shares these exact strings. Changing a value changes the key text everywhere it is used.
     */
    String OPTION_SKIP_FRAMES = "skip_frames";
    String OPTION_INCLUDE_VIDEO = "include_video";
    String OPTION_HANDLED = "handled";
    String OPTION_DOMAIN = "domain";

    @Nullable String getUuid();
    @Nullable Long getGeneration();
    /**
     * Determines if current exception was handled and exception data
     * was passed by developer.
     *
     * If {@code true} - then exception was handled during runtime
     *
     * If {@code false} - exception was not handled and it is a real crash
     * @return {@code true} if exception was handled, {@code false} otherwise
     */
    boolean isHandled();
    boolean isObfuscated();
    boolean isNdkCrash();
    @Nullable ExceptionInfo getInfo();
    @Nullable ExceptionSignal getSignal();
    /**
     * Must not return null. An empty list stands for no threads.
     */
    @NonNull List<ExceptionThread> getThreads();
    @NonNull List<String> getSignatures();
    @NonNull ExceptionType getExceptionType();
    long getTimestamp();
    @Nullable Map<String, Object> getLoggingOptions();
    @Nullable String getAdditionalSignature();

    @Nullable String getMinidumpFileName();
    @Nullable String getJavaThreadsFileName();

    /**
     * Writes this container's data into the given filter.
     */
    void serialize(@NonNull final Filter filter) ;
}
