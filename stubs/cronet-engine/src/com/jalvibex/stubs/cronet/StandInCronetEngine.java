/*
 * A plain stand-in for a Cronet engine, for test runs only. Cronet's real engine is native and its Java
 * fallback engine (org.chromium.net:cronet-fallback) is not served by the registry, so 007_library's tests
 * hand JalvibexCronet.instrument(...) this engine. It does each request for real over HttpURLConnection and
 * calls the UrlRequest.Callback (and UploadDataProvider/Sink) methods in Cronet's order: upload reads,
 * onRedirectReceived (then followRedirect or cancel), onResponseStarted, onReadCompleted per read(...),
 * then onSucceeded, onFailed or onCanceled. It is not part of the SDK.
 */
package com.jalvibex.stubs.cronet;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public final class StandInCronetEngine extends CronetEngine {

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new RequestBuilder(url, callback, executor);
    }

    @Override public String getVersionString() { return "StandInCronetEngine/1.0"; }
    @Override public void shutdown() { }
    @Override public void startNetLogToFile(String fileName, boolean logAll) { }
    @Override public void stopNetLog() { }
    @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }
    @Override public URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
    @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { return protocol -> null; }

    private static final class RequestBuilder extends UrlRequest.Builder {
        final String url;
        final UrlRequest.Callback callback;
        final Executor executor;
        String method;
        final List<Map.Entry<String, String>> headers = new ArrayList<>();
        UploadDataProvider upload;
        Executor uploadExecutor;

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override public UrlRequest.Builder setHttpMethod(String method) { this.method = method; return this; }
        @Override public UrlRequest.Builder addHeader(String header, String value) {
            headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
            return this;
        }
        @Override public UrlRequest.Builder disableCache() { return this; }
        @Override public UrlRequest.Builder setPriority(int priority) { return this; }
        @Override public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.upload = provider;
            this.uploadExecutor = executor;
            return this;
        }
        @Override public UrlRequest.Builder allowDirectExecutor() { return this; }
        @Override public UrlRequest build() { return new Request(this); }
    }

    private static final class Request extends UrlRequest {
        private final RequestBuilder b;
        private final List<String> urlChain = new ArrayList<>();
        private String method;
        private byte[] body;
        private HttpURLConnection connection;
        private InputStream in;
        private Info info;
        private long received;
        private volatile boolean done;
        private volatile boolean canceled;
        /** The request's own I/O thread, like Cronet's network thread; callbacks go to the app's executor. */
        private final java.util.concurrent.ExecutorService net = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "StandInCronet");
            t.setDaemon(true);
            return t;
        });

        Request(RequestBuilder b) {
            this.b = b;
            this.method = b.method != null ? b.method : (b.upload != null ? "POST" : "GET");
            urlChain.add(b.url);
        }

        @Override
        public void start() {
            net.execute(() -> {
                try {
                    if (b.upload != null) {
                        body = readUpload(b.upload, b.uploadExecutor);
                    }
                    connect();
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        /** Reads the body from the provider as Cronet does: getLength, then read(...) until it is all there. */
        private static byte[] readUpload(UploadDataProvider provider, Executor executor) throws Exception {
            final long length = provider.getLength();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ByteBuffer buffer = ByteBuffer.allocate(8192);
            while (true) {
                final CountDownLatch latch = new CountDownLatch(1);
                final boolean[] finalChunk = new boolean[1];
                final Exception[] error = new Exception[1];
                buffer.clear();
                final UploadDataSink sink = new UploadDataSink() {
                    @Override public void onReadSucceeded(boolean last) { finalChunk[0] = last; latch.countDown(); }
                    @Override public void onReadError(Exception e) { error[0] = e; latch.countDown(); }
                    @Override public void onRewindSucceeded() { latch.countDown(); }
                    @Override public void onRewindError(Exception e) { error[0] = e; latch.countDown(); }
                };
                executor.execute(() -> {
                    try {
                        provider.read(sink, buffer);
                    } catch (Exception e) {
                        sink.onReadError(e);
                    }
                });
                latch.await();
                if (error[0] != null) throw error[0];
                buffer.flip();
                final byte[] chunk = new byte[buffer.remaining()];
                buffer.get(chunk);
                out.write(chunk);
                if (finalChunk[0] || (length >= 0 && out.size() >= length)) break;
            }
            provider.close();
            return out.toByteArray();
        }

        private void connect() throws Exception {
            if (canceled) { cancelNow(); return; }
            final String url = urlChain.get(urlChain.size() - 1);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> h : b.headers) {
                connection.addRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }
            final int code = connection.getResponseCode();
            info = new Info(new ArrayList<>(urlChain), code, connection.getResponseMessage(), headersOf(connection));
            final String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                final String next = new URL(new URL(url), location).toString();
                connection.disconnect();
                if (code == 303 || ((code == 301 || code == 302) && "POST".equals(method))) {
                    method = "GET";
                    body = null;
                }
                urlChain.add(next);
                post(() -> b.callback.onRedirectReceived(this, info, next));
                return;
            }
            in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            post(() -> b.callback.onResponseStarted(this, info));
        }

        /** Runs a callback on the app's executor; a callback that throws fails the request, as in Cronet. */
        private void post(Step step) {
            b.executor.execute(() -> {
                try {
                    step.run();
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void followRedirect() {
            net.execute(() -> {
                try {
                    connect();
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            net.execute(() -> {
                try {
                    if (canceled) { cancelNow(); return; }
                    final byte[] tmp = new byte[buffer.remaining()];
                    final int n = in == null ? -1 : in.read(tmp);
                    if (n < 0) {
                        done = true;
                        if (in != null) in.close();
                        connection.disconnect();
                        net.shutdown();
                        b.executor.execute(() -> b.callback.onSucceeded(this, info));
                        return;
                    }
                    buffer.put(tmp, 0, n);
                    received += n;
                    info.received = received;
                    post(() -> b.callback.onReadCompleted(this, info, buffer));
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            canceled = true;
            net.execute(this::cancelNow);
        }

        private void cancelNow() {
            if (done) return;
            done = true;
            if (connection != null) connection.disconnect();
            net.shutdown();
            b.executor.execute(() -> b.callback.onCanceled(this, info));
        }

        private void fail(Exception e) {
            if (done) return;
            done = true;
            if (connection != null) connection.disconnect();
            net.shutdown();
            final CronetException error = new CronetException(String.valueOf(e.getMessage()), e) { };
            b.executor.execute(() -> b.callback.onFailed(this, info, error));
        }

        @Override public boolean isDone() { return done; }

        @Override public void getStatus(StatusListener listener) { listener.onStatus(done ? -1 : 0); }

        private static List<Map.Entry<String, String>> headersOf(HttpURLConnection c) {
            final List<Map.Entry<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                if (e.getKey() == null) continue; // the status line
                for (String v : e.getValue()) list.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), v));
            }
            return list;
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private static final class Info extends UrlResponseInfo {
        final List<String> chain;
        final int code;
        final String text;
        final List<Map.Entry<String, String>> headers;
        volatile long received;

        Info(List<String> chain, int code, String text, List<Map.Entry<String, String>> headers) {
            this.chain = chain;
            this.code = code;
            this.text = text;
            this.headers = headers;
        }

        @Override public String getUrl() { return chain.get(chain.size() - 1); }
        @Override public List<String> getUrlChain() { return Collections.unmodifiableList(chain); }
        @Override public int getHttpStatusCode() { return code; }
        @Override public String getHttpStatusText() { return text; }
        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return headers; }
        @Override public Map<String, List<String>> getAllHeaders() {
            // Cronet's map ignores the case of header names.
            final Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> e : headers) map.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
            return map;
        }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return "http/1.1"; }
        @Override public String getProxyServer() { return null; }
        @Override public long getReceivedByteCount() { return received; }
    }
}
