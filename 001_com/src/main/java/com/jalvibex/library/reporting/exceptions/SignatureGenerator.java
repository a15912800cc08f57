package com.jalvibex.library.reporting.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.data.CrashInfo;

import java.util.Map;

/**
 * Report signatures of exceptions: the same hash as a crash record of the exception, under the
 * merging rules given as options (for example the number of top frames to skip).
 */
final class SignatureGenerator {

    private SignatureGenerator() {
    }

    @Nullable
    static String generate(@NonNull Throwable throwable, boolean resolved, @Nullable Map<String, Object> options) {
        final CrashInfo crashInfo = new CrashInfo(null, throwable, resolved, toLoggingOptions(options));
        return crashInfo.signatures == null || crashInfo.signatures.isEmpty() ? null : crashInfo.signatures.get(0);
    }

    @Nullable
    static ExceptionLoggingOptions toLoggingOptions(@Nullable Map<String, Object> options) {
        if (options == null) {
            return null;
        }
        final ExceptionLoggingOptions loggingOptions = new ExceptionLoggingOptions();
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            loggingOptions.Rules.setCustomOption(entry.getKey(), entry.getValue());
        }
        return loggingOptions;
    }
}
