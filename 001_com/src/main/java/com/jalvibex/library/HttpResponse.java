package com.jalvibex.library;

import androidx.annotation.Nullable;

import java.io.Closeable;

/** A response of an {@link HttpClient} call; its body was read before the connection was released. */
public final class HttpResponse implements Closeable {
    private final int code;
    private final String message;
    private final ResponseBody body;

    HttpResponse(int code, String message, @Nullable ResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Nullable
    public ResponseBody body() {
        return body;
    }

    @Override
    public void close() {
        // The body was read and the connection released in execute(); nothing is left open.
    }
}
