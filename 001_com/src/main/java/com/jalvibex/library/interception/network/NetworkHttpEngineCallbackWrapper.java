/*
 * Wraps the HttpEngine UrlRequest.Callback of one request and turns its life cycle into
 * NetworkEvents that share one random requestId. The caller records the method, calls
 * addRequestHeader, and wraps any upload through wrapUploadDataProvider; emitRequestStarted then
 * reports these values. After that, each engine callback first emits its event (Redirect,
 * RequestCompleted, RequestErrored or RequestAborted) and then goes to the delegate. Response
 * bytes are copied from each read buffer up to the context's cap and joined when the request
 * succeeds. Capture errors are swallowed, so the delegate is called even when capture fails.
 */
package com.jalvibex.library.interception.network;

import android.net.http.HttpException;
import android.net.http.UploadDataProvider;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.contracts.exchange.NetworkEvent;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RequiresApi(34)
public final class NetworkHttpEngineCallbackWrapper implements UrlRequest.Callback {
    private final UrlRequest.Callback delegate;
    private final NetworkContext context;
    private final String url;
    /**
     * One id for every stage, so consumers can correlate the start, redirects and the outcome of
     * the same request.
     */
    private final String requestId;

    /**
     * Defaults to GET; must be set before emitRequestStarted, because every event built from then
     * on reads it.
     */
    public String method = "GET";

    private final LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
    private final ArrayList<byte[]> bodyChunks = new ArrayList<>();
    /**
     * Counts only the current response; it goes back to zero after a redirect, completion, failure
     * or cancel.
     */
    private long capturedBytes;
    private CapturingUploadDataProvider uploadWrapper;

    public NetworkHttpEngineCallbackWrapper(
            @NonNull UrlRequest.Callback delegate,
            @NonNull String url,
            @NonNull NetworkContext context) {
        this.delegate = delegate;
        this.url = url;
        this.context = context;
        this.requestId = UUID.randomUUID().toString();
    }

    /**
     * A read leaves the buffer's position after the new data. The duplicate shares the bytes but
     * has its own position and limit, so flipping it reads from zero up to the end of that data
     * without moving the delegate's buffer. With a cap of 1048576, 1048000 bytes already held and
     * a 4096-byte read, toRead is 576, and later reads return at once.
     */
    private void appendBodyChunk(ByteBuffer originalBb) {
        if (capturedBytes >= context.maxBodySize) {
            return;
        }

        ByteBuffer bb = originalBb.duplicate();
        bb.flip();

        int length = bb.remaining();
        if (length == 0) {
            return;
        }

        int toRead = (int) Math.min(length, context.maxBodySize - capturedBytes);
        byte[] chunk = new byte[toRead];
        bb.get(chunk);
        bodyChunks.add(chunk);
        capturedBytes += chunk.length;
    }

    /**
     * The body is built from the chunks before they are cleared. The consumer gets
     * shouldBeFilteredOut true, which the coordinator passes to the hub as isFiltered false.
     */
    private void emitResponseCompleted(UrlResponseInfo info) {
        final NetworkEventConsumer consumer = context.consumer;
        final NetworkEvent e = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.RequestCompleted, requestId, "HttpEngine", method);
        if (e == null) {
            return;
        }
        e.setUrl(info.getUrl());
        e.setResponseCode(info.getHttpStatusCode());
        e.setStatusText(info.getHttpStatusText());
        e.setHeaders(HttpPayloadUtils.toHeaderMap(info.getHeaders()));
        attachResponseBody(info, e);
        bodyChunks.clear();
        capturedBytes = 0;
        consumer.addNetworkEvent(e, true);
    }

    /**
     * Map keys are case sensitive, so only the exact and the all-lowercase spellings of
     * Content-Type are found; other spellings give null. With captureBodyWithoutType false, a body
     * is only kept for a text type. The byte size is clamped to fit an int.
     */
    private void attachResponseBody(UrlResponseInfo info, NetworkEvent e) {
        if (bodyChunks.isEmpty()) {
            return;
        }

        Map<String, List<String>> headers = info.getHeaders().getAsMap();
        List<String> contentTypeHeader = headers.get("Content-Type");
        String contentType = (contentTypeHeader != null && !contentTypeHeader.isEmpty())
                ? contentTypeHeader.get(0)
                : null;
        if (contentType == null) {
            List<String> lowerCaseContentType = headers.get("content-type");
            if (lowerCaseContentType != null && !lowerCaseContentType.isEmpty()) {
                contentType = lowerCaseContentType.get(0);
            }
        }
        if (!context.captureBodyWithoutType && !HttpPayloadUtils.isTextContentType(contentType)) {
            return;
        }

        Charset charset = HttpPayloadUtils.charsetFromContentType(contentType);
        e.setBody(HttpPayloadUtils.joinBodyChunks(bodyChunks, charset));
        e.setBodyByteSize((int) Math.min(capturedBytes, Integer.MAX_VALUE));
    }

    /**
     * Takes the content type from the recorded headers, trying the same two spellings. A captured
     * upload at or over the cap is left out entirely rather than cut down.
     */
    private void attachRequestBody(NetworkEvent e) {
        if (uploadWrapper == null) {
            return;
        }

        String contentType = requestHeaders.containsKey("Content-Type")
                ? requestHeaders.get("Content-Type")
                : requestHeaders.get("content-type");
        if (!context.captureBodyWithoutType && !HttpPayloadUtils.isTextContentType(contentType)) {
            return;
        }

        byte[] bytes = uploadWrapper.capturedBytes();
        if (bytes == null) {
            return;
        }

        if (bytes.length >= context.maxBodySize) {
            return;
        }

        Charset charset = HttpPayloadUtils.charsetFromContentType(contentType);
        e.setBody(new String(bytes, charset));
        e.setBodyByteSize(bytes.length);
    }

    /**
     * Repeated keys are joined with a newline, so adding "a" and then "b" under one key stores
     * "a\nb"; keys differing only in case stay separate entries.
     */
    public void addRequestHeader(@NonNull String key, @NonNull String value) {
        String prev = requestHeaders.get(key);
        if (prev != null) {
            requestHeaders.put(key, prev + "\n" + value);
        } else {
            requestHeaders.put(key, value);
        }
    }

    /**
     * The headers are copied, so later addRequestHeader calls do not change the event already
     * sent.
     */
    public void emitRequestStarted() {
        try {
            final NetworkEventConsumer consumer = context.consumer;
            final NetworkEvent e = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.RequestStarted, requestId, "HttpEngine", method);
            if (e == null) {
                return;
            }

            e.setUrl(url);
            e.setHeaders(new LinkedHashMap<>(requestHeaders));
            attachRequestBody(e);
            consumer.addNetworkEvent(e, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The redirect event goes out before the delegate runs, and the chunks are dropped so the
     * redirect response's bytes do not mix into the final body. Exceptions from the delegate
     * itself still propagate.
     */
    @Override
    public void onRedirectReceived(@NonNull UrlRequest request, @NonNull UrlResponseInfo info, @NonNull String newLocationUrl) throws Exception {
        try {
            final NetworkEventConsumer consumer = context.consumer;
            final NetworkEvent e = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.Redirect, requestId, "HttpEngine", method);
            if (e != null) {
                e.setUrl(info.getUrl());
                e.setResponseCode(info.getHttpStatusCode());
                e.setHeaders(HttpPayloadUtils.toHeaderMap(info.getHeaders()));
                consumer.addNetworkEvent(e, true);
            }
        } catch (Throwable ignored) {
        }

        bodyChunks.clear();
        capturedBytes = 0;

        delegate.onRedirectReceived(request, info, newLocationUrl);
    }

    @Override
    public void onResponseStarted(@NonNull UrlRequest request, @NonNull UrlResponseInfo info) throws Exception {
        delegate.onResponseStarted(request, info);
    }

    @Override
    public void onReadCompleted(@NonNull UrlRequest request, @NonNull UrlResponseInfo info, @NonNull ByteBuffer byteBuffer) throws Exception {
        try {
            appendBodyChunk(byteBuffer);
        } catch (Throwable ignored) {
        }

        delegate.onReadCompleted(request, info, byteBuffer);
    }

    @Override
    public void onSucceeded(@NonNull UrlRequest request, @NonNull UrlResponseInfo info) {
        try {
            emitResponseCompleted(info);
        } catch (Throwable ignored) {
        }

        delegate.onSucceeded(request, info);
    }

    @Override
    public void onFailed(@NonNull UrlRequest request, @Nullable UrlResponseInfo info, @NonNull HttpException error) {
        try {
            final NetworkEventConsumer consumer = context.consumer;
            final NetworkEvent e = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.RequestErrored, requestId, "HttpEngine", method);
            if (e != null) {
                if (info != null) {
                    e.setUrl(info.getUrl());
                    e.setResponseCode(info.getHttpStatusCode());
                    e.setHeaders(HttpPayloadUtils.toHeaderMap(info.getHeaders()));
                } else {
                    e.setUrl(url);
                }
                e.setErrorShortMessage(error.getClass().getSimpleName());
                e.setErrorDescription(error.getMessage());
                consumer.addNetworkEvent(e, true);
            }

            bodyChunks.clear();
            capturedBytes = 0;
        } catch (Throwable ignored) {
        }

        delegate.onFailed(request, info, error);
    }

    @Override
    public void onCanceled(@NonNull UrlRequest request, @Nullable UrlResponseInfo info) {
        try {
            bodyChunks.clear();
            capturedBytes = 0;

            final NetworkEventConsumer consumer = context.consumer;
            final NetworkEvent e = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.RequestAborted, requestId, "HttpEngine", method);
            if (e != null) {
                e.setUrl(info != null ? info.getUrl() : url);
                consumer.addNetworkEvent(e, true);
            }
        } catch (Throwable ignored) {
        }

        delegate.onCanceled(request, info);
    }

    @NonNull
    public UploadDataProvider wrapUploadDataProvider(@NonNull UploadDataProvider inner) {
        uploadWrapper = new CapturingUploadDataProvider(inner, context.maxBodySize);
        return uploadWrapper;
    }
}
