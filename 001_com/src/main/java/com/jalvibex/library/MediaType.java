package com.jalvibex.library;

import androidx.annotation.Nullable;

/** A content type such as {@code application/json}. */
public final class MediaType {
    final okhttp3.MediaType delegate;

    private MediaType(okhttp3.MediaType delegate) {
        this.delegate = delegate;
    }

    /** Returns the media type for the string, or {@code null} if it is not one. */
    @Nullable
    public static MediaType parse(String value) {
        return parseOrNull(value);
    }

    @Nullable
    public static MediaType parseOrNull(@Nullable String value) {
        okhttp3.MediaType parsed = value == null ? null : okhttp3.MediaType.parse(value);
        return parsed == null ? null : new MediaType(parsed);
    }

    static okhttp3.MediaType unwrap(@Nullable MediaType mediaType) {
        return mediaType == null ? null : mediaType.delegate;
    }
}
