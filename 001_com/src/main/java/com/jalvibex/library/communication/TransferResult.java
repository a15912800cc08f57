package com.jalvibex.library.communication;

import androidx.annotation.Nullable;

/** The outcome of an upload: HTTP status, status message and the body as text. */
public final class TransferResult {
    public final int code;
    public final String message;
    @Nullable
    public final String body;

    public TransferResult(int code, String message, @Nullable String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /** {@code true} for a 2xx status. */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
