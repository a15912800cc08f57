package com.jalvibex.library;

/** A request an {@link HttpClient} can execute. */
public final class HttpRequest {
    final okhttp3.Request delegate;

    private HttpRequest(okhttp3.Request delegate) {
        this.delegate = delegate;
    }

    public static final class HttpRequestBuilder {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public HttpRequestBuilder url(String url) {
            builder.url(url);
            return this;
        }

        public HttpRequestBuilder url(HttpUrl url) {
            builder.url(url.delegate);
            return this;
        }

        /** Sets the header, replacing any value it had. */
        public HttpRequestBuilder header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** Adds the header, keeping any values it had. */
        public HttpRequestBuilder addHeader(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public HttpRequestBuilder get() {
            builder.get();
            return this;
        }

        public HttpRequestBuilder post(RequestBody body) {
            builder.post(body.delegate);
            return this;
        }

        public HttpRequestBuilder put(RequestBody body) {
            builder.put(body.delegate);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
