package com.jalvibex.library;

import androidx.annotation.Nullable;

import java.io.File;

/** The body of an {@link HttpRequest}. */
public final class RequestBody {
    final okhttp3.RequestBody delegate;

    private RequestBody(okhttp3.RequestBody delegate) {
        this.delegate = delegate;
    }

    public static RequestBody create(@Nullable MediaType mediaType, byte[] content) {
        return new RequestBody(okhttp3.RequestBody.create(MediaType.unwrap(mediaType), content));
    }

    public static RequestBody create(@Nullable MediaType mediaType, String content) {
        return new RequestBody(okhttp3.RequestBody.create(MediaType.unwrap(mediaType), content));
    }

    public static RequestBody create(@Nullable MediaType mediaType, File file) {
        return new RequestBody(okhttp3.RequestBody.create(MediaType.unwrap(mediaType), file));
    }
}
