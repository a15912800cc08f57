/*
 * Turns Ktor client traffic into network events. onRequestBuilt records the outgoing request with
 * its headers and a text body snapshot, stores a random event id in the request attributes and
 * dispatches a Before event. reportCompletion later reads that id back from the call or request,
 * emits a Redirect event when a location header is present, then a Complete event with status,
 * headers and response body. Bodies are kept as text only when the type passes the text check,
 * there is no non-identity Content-Encoding and the size is within the configured maximum. The
 * response channel accessor and the suspend read operations are found by reflection among named
 * candidates and driven blocking through RuntimeUtils.runBlocking.
 */
package com.jalvibex.library;

import android.os.Build;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import io.ktor.client.call.HttpClientCall;
import io.ktor.client.request.HttpRequest;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestData;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.http.ContentType;
import io.ktor.http.Headers;
import io.ktor.http.content.ByteArrayContent;
import io.ktor.http.content.OutgoingContent;
import io.ktor.http.content.OutputStreamContent;
import io.ktor.http.content.TextContent;
import io.ktor.util.AttributeKey;
import io.ktor.util.Attributes;
import io.ktor.util.pipeline.PipelineContext;
import io.ktor.utils.io.ByteReadChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.coroutines.Continuation;

import okhttp3.MediaType;

public abstract class ContentReader {

    private static final String logTag = "d1";

    /**
     * reportCompletion looks the id up under this same key, so the Before, Redirect and Complete
     * events of one call share it.
     */
    private static final AttributeKey eventIdKey = new AttributeKey("KTOR_JALVIBEX_EVENT_ID");

    // Resolves a Ktor read operation either as a channel member or as a top-level extension function.
    private static final class ReadChannelInvoker {

        /**
         * Searched in order for a static form of the operation that takes the channel as its first
         * argument.
         */
        private static final String[] classNames = new String[]{
                "io.ktor.utils.io.ByteReadChannelOperationsKt",
                "io.ktor.utils.io.ByteReadChannelKt",
        };

        /**
         * One shared invoker per operation name, each caching its own resolved Method.
         */
        static final ReadChannelInvoker READ_FULLY = new ReadChannelInvoker("readFully");
        static final ReadChannelInvoker READ_AVAILABLE = new ReadChannelInvoker("readAvailable");

        private final String operationName;

        /**
         * These three are written only inside the synchronized resolveMethod, while invokeRead
         * reads them without the lock after checking methodResolved.
         */
        private volatile Method method;
        private volatile boolean takesChannelArg;
        private volatile boolean methodResolved;

        private ReadChannelInvoker(String operationName) {
            this.operationName = operationName;
        }

        /**
         * Resolved once, against the ByteReadChannel type. The result, including
         * failure, serves every later channel. A member method taking (byte[], int, int,
         * Continuation) wins over the static forms.
         */
        private synchronized void resolveMethod(Class<?> channelClass) {
            // A thread that waited on the lock while another resolved returns here without
            // searching again.
            if (methodResolved) return;
            try {
                try {
                    method = channelClass.getMethod(
                            operationName, byte[].class, int.class, int.class, Continuation.class);
                    takesChannelArg = false;
                    return;
                } catch (NoSuchMethodException ignored) {}

                // Any failure for a candidate, including a missing class, moves on to the next
                // one; if none matches, method stays null and every later read returns null.
                for (String candidate : classNames) {
                    try {
                        Class<?> opClass = Class.forName(candidate);
                        method = opClass.getMethod(operationName,
                                ByteReadChannel.class, byte[].class, int.class, int.class, Continuation.class);
                        takesChannelArg = true;
                        return;
                    } catch (Throwable ignored) {}
                }
            } finally {
                methodResolved = true;
            }
        }

        Object invokeRead(ByteReadChannel channel, byte[] buffer, int off, int len, Continuation cont) {
            // Resolution runs against the declared ByteReadChannel type, not the runtime class of
            // channel, so one result fits all channels.
            if (!methodResolved) resolveMethod(ByteReadChannel.class);
            Method m = method;
            // Callers treat null as a failed read.
            if (m == null) return null;
            try {
                // Static forms are called with a null receiver and the channel first; member forms
                // are called on the channel itself. Any invocation failure, including one thrown
                // by the read, becomes null.
                return takesChannelArg
                        ? m.invoke(null, channel, buffer, off, len, cont)
                        : m.invoke(channel, buffer, off, len, cont);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    private static volatile Method contentMethod;
    private static volatile boolean contentMethodResolved;

    /**
     * The accessor is resolved against the HttpResponse type and cached after the first response,
     * including a null result, so it is never looked up again.
     */
    private static ByteReadChannel getContentChannel(HttpResponse source) {
        Method method = contentMethod;
        // Concurrent first calls may each run the lookup; both store the same result.
        if (!contentMethodResolved) {
            method = findContentAccessor(HttpResponse.class);
            contentMethod = method;
            contentMethodResolved = true;
        }
        // With no usable accessor no body can be read, and getResponseBodyInfo turns this null
        // into CantReadData.
        if (method == null) return null;
        try {
            return (ByteReadChannel) method.invoke(source);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries getContent, then getRawContent, and returns the first public no-argument method whose
     * return type is a ByteReadChannel; a same-named method with another return type is skipped.
     */
    private static Method findContentAccessor(Class<?> type) {
        String[] candidates = new String[]{"getContent", "getRawContent"};
        for (String name : candidates) {
            try {
                Method m = type.getMethod(name);
                if (ByteReadChannel.class.isAssignableFrom(m.getReturnType())) {
                    return m;
                }
            } catch (NoSuchMethodException expected) {
                // Try the next known Ktor content accessor.
            } catch (Throwable t) {
                Logger.logError(logTag, "Failed to resolve HttpResponse content accessor", t);
            }
        }
        return null;
    }

    /**
     * True only when the reflective readFully returned a non-null value. Below API level N, or
     * when nothing was resolved or the call failed, it returns false and readBytesExact reports
     * null.
     */
    private static boolean readFullyOrFalse(ByteReadChannel channel, byte[] buffer, int off, int len) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            Object result = RuntimeUtils.runBlocking(cont ->
                    ReadChannelInvoker.READ_FULLY.invokeRead(channel, buffer, off, len, cont));
            return result != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the count from the reflective readAvailable, or -1 on an old API level, a
     * non-Integer result or any failure; a -1 ends the loop in readBytesUpTo.
     */
    private static int readAvailable(ByteReadChannel channel, byte[] buffer, int off, int len) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return -1;
        try {
            Object result = RuntimeUtils.runBlocking(cont ->
                    ReadChannelInvoker.READ_AVAILABLE.invokeRead(channel, buffer, off, len, cont));
            if (!(result instanceof Integer)) return -1;
            return (Integer) result;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * A missing or non-numeric content-length yields 0, which callers treat as unknown and replace
     * with the captured body size.
     */
    private static long getContentLength(Headers headers) {
        long size = 0L;
        String contentLengthHeaderValue = headers.get("content-length");
        if (contentLengthHeaderValue != null) {
            try {
                size = Long.parseLong(contentLengthHeaderValue);
            } catch (Throwable ignored) {}
        }

        return size;
    }

    /**
     * Prefers the length the body object declares and falls back to the content-length header when
     * that length is null or reading it throws.
     */
    private static long getRequestBodyLength(HttpRequestData data) {
        OutgoingContent body = data.getBody();
        if (body != null) {
            try {
                Long knownLength = body.getContentLength();
                if (knownLength != null) {
                    return knownLength;
                }
            } catch (Throwable ignored) {}
        }
        return getContentLength(data.getHeaders());
    }

    /**
     * Any Content-Encoding other than identity, compared case-insensitively (e.g. gzip), stops the
     * body from being captured as text.
     */
    private static boolean hasContentEncoding(Headers headers) {
        String contentEncodingHeaderValue = headers.get("Content-Encoding");
        return contentEncodingHeaderValue != null && !contentEncodingHeaderValue.equalsIgnoreCase("identity");
    }

    /**
     * A missing type is accepted only when the options allow unknown content types; otherwise the
     * Ktor type and subtype are converted and checked with ContentUtils.isTextContent.
     */
    private static boolean isSupportedContentType(ContentType contentType, boolean allowAllTextContent) {
        if (contentType == null) {
            return allowAllTextContent;
        }
        return ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(contentType.getContentType(), contentType.getContentSubtype()));
    }

    /**
     * Same rule as isSupportedContentType, for an OkHttp MediaType.
     */
    private static boolean isSupportedMediaType(MediaType mediaType, boolean allowAllTextContent) {
        if (mediaType == null) {
            return allowAllTextContent;
        }
        return ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * A size below 1 returns null without touching the channel, as does a failed read.
     */
    private static byte[] readBytesExact(int size, ByteReadChannel channel) {
        if (size < 1) {
            return null;
        }
        byte[] buffer = new byte[size];
        if (!readFullyOrFalse(channel, buffer, 0, size)) {
            return null;
        }
        return buffer;
    }

    /**
     * The buffer is one byte larger than maxBytes and reading stops once the total exceeds
     * maxBytes, so a result longer than maxBytes marks an oversized body. For example, with
     * maxBytes 100, reads of 100 and then 101 bytes return 201 bytes. Reads of 0 bytes keep
     * looping. It never returns null, and a channel that fails at once gives an empty array.
     */
    private static byte[] readBytesUpTo(ByteReadChannel channel, int maxBytes) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[maxBytes + 1];
        int total = 0;
        int count;
        while ((count = readAvailable(channel, buffer, 0, buffer.length)) >= 0) {
            total += count;
            output.write(buffer, 0, count);
            if (total > maxBytes) {
                break;
            }
        }
        return output.toByteArray();
    }

    /**
     * Checks in order: body present, type accepted, charset usable, not content-encoded, declared
     * length within the limit. Then it takes the bytes according to the OutgoingContent kind. Each
     * rejection returns its NoBodyReason, and any exception ends in CantReadData.
     */
    private static BodyInfo getRequestBodyInfo(HttpRequestData data) {
        long contentLength = 0;
        try {
            OutgoingContent body = data.getBody();
            if (body == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoData);
            }
            // A separate Charset header counts only when the content type has no charset parameter
            // or one that Charset.forName rejects; forName throws on a null name, and the catch
            // leaves charset null.
            String declaredCharset = data.getHeaders().get("Charset");
            boolean allowAllTextContent = JalvibexCore.getInstance().getOptions().isUnknownContentTypeAllowed();
            ContentType contentType = body.getContentType();
            if (!isSupportedContentType(contentType, allowAllTextContent)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            Charset charset = null;
            if (contentType != null) {
                try {
                    charset = Charset.forName(contentType.parameter("charset"));
                } catch (Throwable ignored) {
                }
            }
            if (charset == null) {
                // An unsupported declared charset stops capture, and an absent one falls back to
                // the platform default.
                if (!StringUtils.isNullOrEmpty(declaredCharset) && !Charset.isSupported(declaredCharset)) {
                    Logger.logWarning(logTag, StringUtils.format("Charset {0} is not supported on Android", new Object[]{declaredCharset}));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
                charset = StringUtils.isNullOrEmpty(declaredCharset) ? Charset.defaultCharset() : Charset.forName(declaredCharset);
            }
            if (hasContentEncoding(data.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }
            // contentLength is assigned inside the condition, so it stays 0 when the body declares
            // no length or 0. For example, a declared 5000 against a 4096 limit returns
            // SizeTooLarge with 5000.
            if (body.getContentLength() != null && body.getContentLength() != 0
                    && (contentLength = body.getContentLength()) > JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }
            byte[] bytes = null;
            if (body instanceof TextContent) {
                bytes = ((TextContent) body).bytes();
            } else if (body instanceof ByteArrayContent) {
                bytes = ((ByteArrayContent) body).bytes();
            } else if (body instanceof OutgoingContent.ReadChannelContent) {
                // Length unknown: read at most the limit plus overflow. Length known: read exactly
                // that many bytes.
                if (contentLength <= 0) {
                    bytes = readBytesUpTo(((OutgoingContent.ReadChannelContent) body).readFrom(), JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize());
                    if (bytes == null) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData, contentLength);
                    }
                } else {
                    bytes = readBytesExact((int) contentLength, ((OutgoingContent.ReadChannelContent) body).readFrom());
                }
            } else if (body instanceof OutputStreamContent) {
                // Output stream bodies are not captured.
            }

            // For an unknown length the captured byte count stands in, so the next check catches a
            // channel body that readBytesUpTo read past the limit.
            if (contentLength == 0) {
                contentLength = bytes != null ? bytes.length : 0;
            }
            if (contentLength > JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }

            // With no bytes captured, such as for an OutputStreamContent body, an empty string is
            // recorded with the length found above.
            String bodyString = bytes != null ? new String(bytes, charset) : "";
            return BodyInfo.fromBody(bodyString, contentLength);
        } catch (Throwable t) {
            Logger.logError(logTag, "Failed to read body", t);
        }
        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Response counterpart: the type comes from the Content-Type header parsed as an OkHttp
     * MediaType, and the bytes come from the content channel found by reflection. Unlike the
     * request path, a missing or unparsable type is rejected whatever the options say. Most
     * rejections carry the header content length.
     */
    private static BodyInfo getResponseBodyInfo(HttpResponse response) {
        try {
            long contentLength = getContentLength(response.getHeaders());
            String declaredCharset = response.getHeaders().get("Charset");
            MediaType mediaType = ContentUtils.parseMediaType(response.getHeaders().get("Content-Type"));
            if (mediaType == null || !ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()))) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }
            boolean allowAllTextContent = JalvibexCore.getInstance().getOptions().isUnknownContentTypeAllowed();
            if (!isSupportedMediaType(mediaType, allowAllTextContent)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }
            // A charset parameter in Content-Type wins; otherwise the same Charset-header fallback
            // as for requests applies.
            Charset charset = mediaType.charset();
            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(declaredCharset) && !Charset.isSupported(declaredCharset)) {
                    Logger.logWarning(logTag, StringUtils.format("Charset {0} is not supported on Android", new Object[]{declaredCharset}));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset, contentLength);
                }
                charset = StringUtils.isNullOrEmpty(declaredCharset) ? Charset.defaultCharset() : Charset.forName(declaredCharset);
            }
            if (hasContentEncoding(response.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent, contentLength);
            }
            int maxSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
            byte[] respBytes;
            ByteReadChannel channel = getContentChannel(response);
            if (channel == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData, contentLength);
            }
            // A positive content-length above the limit is rejected before any read; otherwise
            // exactly that many bytes are read.
            if (contentLength > 0) {
                if (contentLength > maxSize) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
                }
                respBytes = readBytesExact((int) contentLength, channel);
            } else {
                respBytes = readBytesUpTo(channel, maxSize);
                if (respBytes == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }
                if (respBytes.length > maxSize) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                contentLength = respBytes.length;
            }
            // readBytesExact returns null on a failed read, which is recorded as an empty body
            // with the header length.
            String bodyString = respBytes != null ? new String(respBytes, charset) : "";
            return BodyInfo.fromBody(bodyString, contentLength);
        } catch (Throwable t) {
            Logger.logError(logTag, "Failed to read body", t);
        }
        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * A header with one value maps to that String, while several values stay a List; for example,
     * two Set-Cookie headers give a two-element list. Null headers give an empty map.
     */
    private static Map headersToMap(Headers headers) {
        Map headersMap = new HashMap();
        if (headers == null || headers.names() == null) {
            return headersMap;
        }
        for (String name : headers.names()) {
            Object value = headers.getAll(name);
            if (value != null && ((List) value).size() == 1) {
                value = ((List) value).get(0);
            }
            headersMap.put(name, value);
        }
        return headersMap;
    }

    private static NetworkEventGeneralCustom createRequestCustom(HttpRequestData data) {
        Map headersMap = headersToMap(data.getHeaders());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(getRequestBodyInfo(data));
        return custom;
    }

    private static NetworkEventGeneralCustom createResponseCustom(HttpResponse response) {
        Map headersMap = headersToMap(response.getHeaders());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(getResponseBodyInfo(response));
        return custom;
    }

    /**
     * build() gives a snapshot of the request. data: URIs, for which isNotDataUri is false,
     * produce no event.
     */
    public static void onRequestBuilt(HttpRequestBuilder builder) {
        HttpRequestData data = builder.build();
        String url = data.getUrl().toString();
        if (!ContentUtils.isNotDataUri(url)) {
            return;
        }

        final String requestId = UUID.randomUUID().toString();

        // When the attributes are null no id is stored, and reportCompletion then creates a fresh
        // one.
        Attributes attributeContainer = data.getAttributes();
        if (attributeContainer != null) {
            attributeContainer.put(eventIdKey, requestId);
        }

        final NetworkEvent queuedEvent = new NetworkEvent(requestId, NetworkEventType.Before.toString());
        queuedEvent.url = url;
        queuedEvent.method = builder.getMethod().getValue();
        queuedEvent.custom = createRequestCustom(data);
        // Uses the declared body length or the content-length header, and falls back to the size
        // held by the captured custom data when that is 0.
        long contentLength = getRequestBodyLength(data);
        if (contentLength == 0) {
            contentLength = queuedEvent.custom.size;
        }
        queuedEvent.setSize(contentLength);

        NetworkMonitor.getInstance().dispatchEvent(queuedEvent);
    }

    /**
     * Emits a Redirect event only for a non-empty location header, using the same requestId as the
     * Complete event that follows.
     */
    private static void reportRedirect(HttpClientCall call, String requestId) {
        HttpResponse response = call.getResponse();
        if (response == null) {
            return;
        }

        String redirectUrl = response.getHeaders().get("location");
        if (StringUtils.isNullOrEmpty(redirectUrl)) {
            return;
        }

        final NetworkEvent queuedEvent = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
        queuedEvent.url = redirectUrl;
        queuedEvent.status = response.getStatus().getValue();

        HttpRequest request = call.getRequest();
        if (request != null) {
            queuedEvent.method = request.getMethod().getValue();
        }

        NetworkMonitor.getInstance().dispatchEvent(queuedEvent);
    }

    public static void reportCompletion(PipelineContext context, HttpResponseContainer subject) {
        // The pipeline's context object is taken to be the HttpClientCall being completed.
        HttpClientCall call = (HttpClientCall) context.getContext();
        if (call == null) {
            return;
        }

        String url = call.getRequest().getUrl().toString();
        if (!ContentUtils.isNotDataUri(url)) {
            return;
        }

        // Reuse the event id stored on the call or its request so related events share it.
        String requestId = (String) call.getAttributes().getOrNull(eventIdKey);
        if (StringUtils.isNullOrEmpty(requestId)) {
            requestId = (String) call.getRequest().getAttributes().getOrNull(eventIdKey);
        }
        if (StringUtils.isNullOrEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }

        // The Redirect event, if any, is dispatched before the Complete event.
        reportRedirect(call, requestId);

        HttpRequest request = call.getRequest();
        HttpResponse response = call.getResponse();

        final NetworkEvent queuedEvent = new NetworkEvent(requestId, NetworkEventType.Complete.toString());
        if (request != null) {
            queuedEvent.url = request.getUrl().toString();
            queuedEvent.method = request.getMethod().getValue();
        }

        // getResponseBodyInfo catches everything itself, so a body that cannot be read still
        // yields a Complete event carrying a NoBodyReason.
        queuedEvent.custom = createResponseCustom(call.getResponse());
        queuedEvent.status = response.getStatus().getValue();

        // As for requests, a content-length of 0 is replaced by the captured body size.
        long size = getContentLength(response.getHeaders());
        if (size == 0) {
            size = queuedEvent.custom.size;
        }
        queuedEvent.setSize(size);

        NetworkMonitor.getInstance().dispatchEvent(queuedEvent);
    }
}
