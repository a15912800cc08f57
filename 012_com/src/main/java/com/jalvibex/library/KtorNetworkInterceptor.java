/*
 * Records Ktor HTTP client traffic as network events and passes them to NetworkMonitor. onRequest
 * builds the request, stores a random event id in its attributes and dispatches a Before event
 * with headers and, when it can be read as text, the body. onResponse finds that id on the call or
 * the request, or makes a new one. It then dispatches a Redirect event when a location header
 * exists, followed by a Complete event with status, headers and body. Body capture runs through
 * checks on content type, charset, encoding and the core's body size limit; the first check that
 * fails yields a BodyInfo holding a NoBodyReason instead of text.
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
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import okhttp3.MediaType;

public abstract class KtorNetworkInterceptor {

    private static final String TAG = "d1";

    /**
     * Shared by onRequest and onResponse so that every event for one call carries the same id.
     */
    private static final AttributeKey EVENT_ID_KEY = new AttributeKey("KTOR_JALVIBEX_EVENT_ID");

    /**
     * Returns 0 when the header is absent or not a valid long, e.g. "abc" gives 0; callers treat 0
     * as unknown and fall back to the measured body size.
     */
    private static long parseContentLength(Headers headers) {
        String lengthHeader = headers.get("content-length");
        if (lengthHeader != null) {
            try {
                return Long.parseLong(lengthHeader);
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * Prefers the length the body object reports; the header is used when the body is null,
     * reports null, or throws.
     */
    private static long getRequestContentLength(HttpRequestData requestData) {
        OutgoingContent body = requestData.getBody();
        if (body != null) {
            try {
                Long contentLength = body.getContentLength();
                if (contentLength != null) {
                    return contentLength;
                }
            } catch(Throwable ignored) {}
        }

        return parseContentLength(requestData.getHeaders());
    }

    /**
     * Any value other than identity, compared without case, counts as encoded, so "gzip" gives
     * true and "IDENTITY" false; encoded bodies are not decoded into text.
     */
    private static boolean hasContentEncoding(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * A missing content type passes only when the settings allow unknown types; otherwise
     * ContentUtils.isTextContent decides.
     */
    private static boolean isSupportedContentType(ContentType contentType, boolean allowsAny) {
        if (contentType == null) {
            return allowsAny;
        }

        return ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(contentType.getContentType(), contentType.getContentSubtype()));
    }

    /**
     * Same rule for OkHttp MediaType values, as returned by ContentUtils.parseMediaType for
     * responses.
     */
    private static boolean isSupportedContentType(MediaType contentType, boolean allowsAny) {
        if (contentType == null) {
            return allowsAny;
        }

        return ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(contentType.type(), contentType.subtype()));
    }

    /**
     * Reads exactly length bytes into a new buffer. Returns null for a length below 1, below
     * API N, where create() returns null, or when the read fails.
     */
    private static byte[] readFullyBytes(int length, ByteReadChannel channel) {
        if (length < 1) {
            return null;
        }

        // A non-null future means the device runs API N or later; the read itself goes through
        // runSuspendSafely, which blocks until readFully finishes.
        ContinuationFuture future = ContinuationFuture.create();
        if (future != null) {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            Object res = RuntimeUtils.runSuspendSafely((Function<Continuation, Object>) continuation -> channel.readFully(buffer, continuation));
            // A null result means the blocking run threw or could not start, so the partly filled
            // buffer is not returned.
            if (res == null) {
                return null;
            }

            return buffer.array();
        }

        return null;
    }

    /**
     * Reads chunks until the channel ends (negative count), a read fails (null), or the total
     * passes maxSize. The chunk buffer holds maxSize + 1 bytes so that a single read can already
     * exceed the limit and let callers detect an oversize body: with maxSize 10, one read of 11
     * bytes gives size 11 > 10 and the loop stops. The result may be empty.
     */
    private static byte[] readAvailableBytes(ByteReadChannel channel, int maxSize) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteBuffer chunkBuffer = ByteBuffer.allocate(maxSize + 1);

        int size = 0;

        while(true) {
            chunkBuffer.clear();

            Object res = RuntimeUtils.runSuspendSafely((Function<Continuation, Object>) continuation -> channel.readAvailable(chunkBuffer, continuation));
            if (res == null)
                break;

            int count = (int)res;
            if (count < 0)
                break;

            size += count;
            buffer.write(chunkBuffer.array(), 0, count);

            // Checked after copying, so the result can hold up to maxSize + (maxSize + 1) bytes,
            // e.g. 10 then 11 bytes for maxSize 10.
            if (size > maxSize)
                break;
        }

        return buffer.toByteArray();
    }

    /**
     * Runs its checks in order: no body, content type, charset, content encoding, declared length
     * against the limit. It then takes bytes according to the content class and checks the size
     * again. Any exception or OutOfMemoryError is logged and gives CantReadData.
     */
    private static BodyInfo getRequestBodyInfo(HttpRequestData request) {
        try {
            OutgoingContent content = request.getBody();
            if (content == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoData);
            }

            // The Charset header is consulted only when the content type carries no usable charset
            // parameter.
            String charsetStr = request.getHeaders().get("Charset");

            ContentType contentType = content.getContentType();
            if (!isSupportedContentType(contentType, JalvibexCore.getInstance().getSettings().allowsUnknownContentType())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = null;
            if (contentType != null) {
                // Charset.forName throws on a missing (null) or unknown parameter; the catch
                // leaves charset null so the header path runs next.
                try {
                    charset = Charset.forName(contentType.parameter("charset"));
                } catch (Throwable ignored) {}
            }

            if (charset == null) {
                // With no header the platform default charset is used; a header naming a charset
                // the platform lacks rejects the body.
                if (StringUtils.isNullOrEmpty(charsetStr) || Charset.isSupported(charsetStr)) {
                    charset = StringUtils.isNullOrEmpty(charsetStr) ? Charset.defaultCharset() : Charset.forName(charsetStr);
                } else {
                    Logger.logWarning(TAG, StringUtils.format("Charset {0} is not supported on Android", charsetStr));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            if (hasContentEncoding(request.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            long contentLength = 0;

            // A null or zero length both leave contentLength at 0, meaning unknown until bytes are
            // read.
            if (content.getContentLength() != null && content.getContentLength() != 0)
                contentLength = content.getContentLength();

            if (contentLength > JalvibexCore.getInstance().getBodySizeLimit()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }

            byte[] bytes = null;
            if (content instanceof TextContent) {
                TextContent textContent = (TextContent)content;

                bytes = textContent.bytes();
            } else if (content instanceof ByteArrayContent) {
                ByteArrayContent byteArrayContent = (ByteArrayContent)content;

                bytes = byteArrayContent.bytes();
            } else if (content instanceof OutgoingContent.ReadChannelContent) {
                // For an unknown length, reads up to just past the limit and leaves rejection to
                // the size check below. For a known length, reads exactly that many bytes; the int
                // cast holds because the length already passed the limit check.
                if (contentLength <= 0) {
                    OutgoingContent.ReadChannelContent channelContent = (OutgoingContent.ReadChannelContent) content;
                    ByteReadChannel channel = channelContent.readFrom();

                    bytes = readAvailableBytes(channel, JalvibexCore.getInstance().getBodySizeLimit());
                    if (bytes == null) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData, contentLength);
                    }
                } else {
                    OutgoingContent.ReadChannelContent channelContent = (OutgoingContent.ReadChannelContent) content;
                    ByteReadChannel channel = channelContent.readFrom();

                    bytes = readFullyBytes((int)contentLength, channel);
                }
            } else if (content instanceof OutputStreamContent) {
                // body of this content type is not captured
            }

            // Bodies with no declared length take the captured byte count as their size;
            // OutputStreamContent and other classes leave bytes null, giving size 0 and an empty
            // body string.
            if (contentLength == 0) {
                contentLength = bytes != null ? bytes.length : 0;
            }

            // Catches channel bodies that proved larger than the limit once read, e.g. limit 1000
            // with 1500 bytes read.
            if (contentLength > JalvibexCore.getInstance().getBodySizeLimit()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            } else {
                // charset is never null here: it comes from the content type, the header, or the
                // platform default.
                String body = bytes != null ? new String(bytes, charset) : "";
                return BodyInfo.fromBody(body, contentLength);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Reads the length from the header and parses Content-Type into an OkHttp MediaType, then
     * mirrors the request checks. A missing or unparsable Content-Type returns
     * UnsupportedContentType whatever the allow-unknown setting says, because the null case never
     * reaches isSupportedContentType.
     */
    private static BodyInfo getResponseBodyInfo(HttpResponse httpResponse) {
        try {
            long contentLength = parseContentLength(httpResponse.getHeaders());

            String charsetStr = httpResponse.getHeaders().get("Charset");

            MediaType mediaType = ContentUtils.parseMediaType(httpResponse.getHeaders().get("Content-Type"));
            if (mediaType != null) {
                if (!ContentUtils.isTextContent(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
                }

                if (!isSupportedContentType(mediaType, JalvibexCore.getInstance().getSettings().allowsUnknownContentType())) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
                }

                // Charset order: the Content-Type parameter, then the Charset header, then the
                // platform default.
                Charset charset = mediaType.charset();
                if (charset == null) {
                    if (StringUtils.isNullOrEmpty(charsetStr) || Charset.isSupported(charsetStr)) {
                        charset = StringUtils.isNullOrEmpty(charsetStr) ? Charset.defaultCharset() : Charset.forName(charsetStr);
                    } else {
                        Logger.logWarning(TAG, StringUtils.format("Charset {0} is not supported on Android", charsetStr));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset, contentLength);
                    }
                }

                if (hasContentEncoding(httpResponse.getHeaders())) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent, contentLength);
                }

                byte[] bytes = null;

                int bodySizeLimit = JalvibexCore.getInstance().getBodySizeLimit();
                // With a declared length, the limit is checked before any byte is read, then
                // exactly that many bytes are read, and the int cast holds because the length is
                // at most the int limit. Without one, the channel is read to its end or just past
                // the limit: limit 500 with a 700-byte body gives SizeTooLarge, and its result
                // carries no length.
                if (contentLength > 0) {
                    if (contentLength > bodySizeLimit) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
                    }

                    bytes = readFullyBytes((int) contentLength, httpResponse.getContent());
                } else {
                    bytes = readAvailableBytes(httpResponse.getContent(),bodySizeLimit);
                    if (bytes == null) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                    }

                    if (bytes.length > bodySizeLimit) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                    }

                    contentLength = bytes.length;
                }

                String body = bytes != null ? new String(bytes, charset) : "";
                return BodyInfo.fromBody(body, contentLength);
            }

            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * A name with exactly one value maps to that value; any other count keeps the whole list, e.g.
     * two Set-Cookie values stay a list.
     */
    private static Map headersToMap(Headers headers) {
        Map customMap = new HashMap();
        if (headers != null && headers.names() != null) {
            for (String header : headers.names()) {
                List values = headers.getAll(header);
                Object value = values;

                if (values != null && values.size() == 1)
                    value = values.get(0);

                customMap.put(header, value);
            }
        }

        return customMap;
    }

    private static NetworkEventGeneralCustom createRequestCustom(HttpRequestData requestData) {
        Map customMap = headersToMap(requestData.getHeaders());
        NetworkEventGeneralCustom requestCustom = new NetworkEventGeneralCustom(customMap);
        requestCustom.setBodyInfo(getRequestBodyInfo(requestData));

        return requestCustom;
    }

    private static NetworkEventGeneralCustom createResponseCustom(HttpResponse response) {
        Map customMap = headersToMap(response.getHeaders());
        NetworkEventGeneralCustom responseCustom = new NetworkEventGeneralCustom(customMap);
        responseCustom.setBodyInfo(getResponseBodyInfo(response));

        return responseCustom;
    }

    /**
     * Builds the request data from the builder and returns without an event when
     * ContentUtils.isNotDataUri rejects the URL. The event id goes into the request attributes so
     * that onResponse can reuse it. The size is the declared length, or, when that is 0, the size
     * held by the custom data built from headers and body.
     */
    public static void onRequest(HttpRequestBuilder rb) {
        HttpRequestData requestData = rb.build();

        String url = requestData.getUrl().toString();
        if (!ContentUtils.isNotDataUri(url))
            return;

        String eventId = UUID.randomUUID().toString();

        Attributes attributes = requestData.getAttributes();
        if (attributes != null) {
            attributes.put(EVENT_ID_KEY, eventId);
        }

        NetworkEvent networkEvent = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        networkEvent.url = url;
        networkEvent.method = rb.getMethod().getValue();
        networkEvent.custom = createRequestCustom(requestData);

        long contentLength = getRequestContentLength(requestData);
        if (contentLength == 0) {
            contentLength = networkEvent.custom.size;
        }

        networkEvent.setSize(contentLength);

        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }

    /**
     * Sends a Redirect event only when the response has a non-empty location header; its URL is
     * that header and its status the response status, under the id of the call.
     */
    private static void onRedirect(HttpClientCall call, String eventId) {
        HttpResponse response = call.getResponse();
        if (response == null) {
            return;
        }

        String redirectLink = response.getHeaders().get("location");
        if (StringUtils.isNullOrEmpty(redirectLink)) {
            return;
        }

        NetworkEvent networkEvent = new NetworkEvent(eventId, NetworkEventType.Redirect.toString());
        networkEvent.url = redirectLink;
        networkEvent.status = response.getStatus().getValue();

        HttpRequest request = call.getRequest();
        if (request != null) {
            networkEvent.method = request.getMethod().getValue();
        }

        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }

    /**
     * Takes the call from the pipeline context. The id is looked up in the call attributes, then
     * the request attributes, and otherwise made as a fresh UUID, so a response whose request
     * never passed onRequest still gets an id. Any Redirect event is dispatched before the
     * Complete event.
     */
    public static void onResponse(PipelineContext responseContext, HttpResponseContainer transformResponse) {
        HttpClientCall clientCall = (HttpClientCall)responseContext.getContext();
        if (clientCall == null) {
            return;
        }

        String url = clientCall.getRequest().getUrl().toString();
        if (!ContentUtils.isNotDataUri(url))
            return;

        String eventId = (String) clientCall.getAttributes().getOrNull(EVENT_ID_KEY);
        if (StringUtils.isNullOrEmpty(eventId)) {
            eventId = (String) clientCall.getRequest().getAttributes().getOrNull(EVENT_ID_KEY);
        }

        if (StringUtils.isNullOrEmpty(eventId)) {
            eventId = UUID.randomUUID().toString();
        }

        onRedirect(clientCall, eventId);

        HttpRequest request = clientCall.getRequest();
        HttpResponse response = clientCall.getResponse();

        NetworkEvent networkEvent = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
        if (request != null) {
            networkEvent.url = request.getUrl().toString();
            networkEvent.method = request.getMethod().getValue();
        }

        // Body capture reads the response content channel; status and size below come from the
        // same response.
        networkEvent.custom = createResponseCustom(clientCall.getResponse());
        networkEvent.status = response.getStatus().getValue();

        // The size is the header length, or the captured body size when the header is missing or
        // 0.
        long contentLength = parseContentLength(response.getHeaders());
        if (contentLength == 0) {
            contentLength = networkEvent.custom.size;
        }

        networkEvent.setSize(contentLength);

        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }

    /**
     * Continuation that puts its result into a CompletableFuture. create() returns null below API
     * N, and readFullyBytes uses that null as its API check. Its context is empty, so no
     * dispatcher or job is attached.
     */
    private static final class ContinuationFuture implements Continuation {

        private final CompletableFuture future;

        public ContinuationFuture(CompletableFuture future) {
            this.future = future;
        }

        public static ContinuationFuture create() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               return new ContinuationFuture(new CompletableFuture());
            }

            return null;
        }

        @Override
        public void resumeWith(Object result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // The result is stored as passed in, without unwrapping; an exception thrown
                    // while completing is put into the future instead.
                    future.complete(result);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }
    }
}
