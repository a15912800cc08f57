package com.jalvibex.library;

import androidx.annotation.Nullable;

/** An http or https URL. */
public final class HttpUrl {
    final okhttp3.HttpUrl delegate;

    private HttpUrl(okhttp3.HttpUrl delegate) {
        this.delegate = delegate;
    }

    /** Returns the URL, or {@code null} if the string is not a well-formed http or https URL. */
    @Nullable
    public static HttpUrl parse(String url) {
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        return parsed == null ? null : new HttpUrl(parsed);
    }

    public HttpUrlBuilder newBuilder() {
        return new HttpUrlBuilder(delegate.newBuilder());
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public static final class HttpUrlBuilder {
        private final okhttp3.HttpUrl.Builder builder;

        HttpUrlBuilder(okhttp3.HttpUrl.Builder builder) {
            this.builder = builder;
        }

        /** Appends slash-separated path segments, for example {@code apps/x/messages}. */
        public HttpUrlBuilder addPathSegments(String pathSegments) {
            builder.addPathSegments(pathSegments);
            return this;
        }

        public HttpUrlBuilder addQueryParameter(String name, @Nullable String value) {
            builder.addQueryParameter(name, value);
            return this;
        }

        public HttpUrl build() {
            return new HttpUrl(builder.build());
        }
    }
}
