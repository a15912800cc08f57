package com.jalvibex.library;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/** An HTTP client; build one with {@link HttpClientBuilder}. */
public final class HttpClient {
    private final okhttp3.OkHttpClient delegate;

    private HttpClient(okhttp3.OkHttpClient delegate) {
        this.delegate = delegate;
    }

    public Call newCall(HttpRequest request) {
        return new Call(delegate.newCall(request.delegate));
    }

    /** One execution of a request. */
    public static final class Call {
        private final okhttp3.Call call;

        Call(okhttp3.Call call) {
            this.call = call;
        }

        /** Runs the request on the calling thread and reads the whole response body. */
        public HttpResponse execute() throws IOException {
            try (okhttp3.Response response = call.execute()) {
                okhttp3.ResponseBody body = response.body();
                ResponseBody readBody = body == null ? null : new ResponseBody(body.string());
                return new HttpResponse(response.code(), response.message(), readBody);
            }
        }
    }

    public static final class HttpClientBuilder {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        public HttpClientBuilder socketFactory(SocketFactory socketFactory) {
            builder.socketFactory(socketFactory);
            return this;
        }

        public HttpClientBuilder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder retryOnConnectionFailure(boolean retry) {
            builder.retryOnConnectionFailure(retry);
            return this;
        }

        public HttpClientBuilder connectionPool(ConnectionPool connectionPool) {
            builder.connectionPool(connectionPool.delegate);
            return this;
        }

        public HttpClientBuilder certificatePinner(CertificatePinner certificatePinner) {
            builder.certificatePinner(certificatePinner.delegate);
            return this;
        }

        public HttpClientBuilder protocols(List<Protocol> protocols) {
            List<okhttp3.Protocol> list = new ArrayList<>();
            for (Protocol protocol : protocols) {
                list.add(protocol.delegate);
            }
            builder.protocols(list);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
