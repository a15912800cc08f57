/*
 * Turns OkHttp traffic into NetworkEvent records and hands each one to
 * NetworkEventsCollector.getInstance().filterAndPostEvent. It handles both the okhttp3 API and the
 * older com.squareup.okhttp API. For each call, a Before event carries the request URL, method,
 * size, headers and captured body. A completion step later posts an optional Redirect event and
 * then a Complete or Errors event under the same connection id. A body is copied only when it is
 * present, has a supported media type, is not content-encoded and fits within
 * NetworkEventsShared.MAX_BODY_LENGTH; otherwise a NoBodyReason is recorded.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Holds no per-instance state; every member except the four post methods is static, so one
 * instance can serve any number of calls.
 */
class OkHttpEventsCollector {

    private static final String sLogTag = OkHttpEventsCollector.class.getSimpleName();


    /**
     * Builds the terminal event for an okhttp3 call. A null response means proceed failed, so the
     * event is built from the exception alone, taking URL and method from the chain's request.
     * Otherwise any redirect is posted first, then a Complete event for a 2xx status or an Errors
     * event for any other status, with headers, body info and status. Example: a 404 gives type
     * Errors, status 404 and error set to the status message.
     */
    void postCompleteEvent(Interceptor.Chain chain, Response response, String connectionId, Exception exception) {
        NetworkEvent completeEvent;

        if (response == null) {
            completeEvent = formEventByException(chain, connectionId, exception);
        } else {
            postRedirectEventIfNecessary(response, connectionId);

            NetworkEventType completeEventType = response.isSuccessful() ? NetworkEventType.Complete : NetworkEventType.Errors;
            completeEvent = new NetworkEvent(connectionId, completeEventType.toString());
            // contentLength is -1 when the length is unknown, and that value is passed to setSize
            // unchanged.
            completeEvent.setSize(response.body() == null ? 0 : response.body().contentLength());
            completeEvent.url = getUrl(response.request());
            completeEvent.custom = getAfterCustom(response);
            completeEvent.status = response.code();

            // A response served purely from cache has no network response; is_from_cache is set
            // only in that case and is left at its default otherwise.
            boolean isFromCache = (response.networkResponse() == null && response.cacheResponse() != null);
            if (isFromCache) {
                completeEvent.is_from_cache = isFromCache;
            }

            if (!response.isSuccessful()) {
                completeEvent.error = response.message();
            }

            if (response.request() != null) {
                completeEvent.method = response.request().method();
            }
        }

        // Exactly one completion event is posted per call, after any redirect event.
        NetworkEventsCollector.getInstance().filterAndPostEvent(completeEvent);
    }

    /**
     * Same flow for the older OkHttp API. Its ResponseBody.contentLength can throw IOException, so
     * the size goes through getBodySizeSilent, which yields 0 on failure.
     */
    void postCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String connectionId, Exception exception) {
        NetworkEvent completeEvent;

        if (response == null) {
            completeEvent = formEventByException(chain, connectionId, exception);
        } else {
            postRedirectEventIfNecessary(response, connectionId);

            NetworkEventType completeEventType = response.isSuccessful() ? NetworkEventType.Complete : NetworkEventType.Errors;
            completeEvent = new NetworkEvent(connectionId, completeEventType.toString());
            completeEvent.setSize(getBodySizeSilent(response));
            completeEvent.url = getUrl(response.request());
            completeEvent.custom = getAfterCustom(response);
            completeEvent.status = response.code();

            boolean isFromCache = (response.networkResponse() == null && response.cacheResponse() != null);
            if (isFromCache) {
                completeEvent.is_from_cache = isFromCache;
            }

            if (!response.isSuccessful()) {
                completeEvent.error = response.message();
            }

            if (response.request() != null) {
                completeEvent.method = response.request().method();
            }
        }

        NetworkEventsCollector.getInstance().filterAndPostEvent(completeEvent);
    }

    /**
     * Posts the Before event for an older-API call. Size is 0 when there is no body, and the
     * custom part carries the request headers plus the captured request body.
     */
    void postBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String connectionId) {
        NetworkEvent beforeEvent = new NetworkEvent(connectionId, NetworkEventType.Before.toString());
        beforeEvent.url = getUrl(chain.request());
        beforeEvent.setSize(chain.request().body() == null ? 0 : getBodySizeSilent(chain.request()));
        beforeEvent.custom = getBeforeCustom(chain);

        beforeEvent.method = chain.request().method();

        NetworkEventsCollector.getInstance().filterAndPostEvent(beforeEvent);
    }

    /**
     * okhttp3 counterpart of the Before event, built the same way.
     */
    void postBeforeEvent(Interceptor.Chain chain, String connectionId) {
        NetworkEvent beforeEvent = new NetworkEvent(connectionId, NetworkEventType.Before.toString());
        beforeEvent.url = getUrl(chain.request());
        beforeEvent.setSize(chain.request().body() == null ? 0 : getBodySizeSilent(chain.request()));
        beforeEvent.custom = getBeforeCustom(chain);
        beforeEvent.method = chain.request().method();

        NetworkEventsCollector.getInstance().filterAndPostEvent(beforeEvent);
    }

    /**
     * Uri.decode turns percent escapes back into characters, so a path such as /a%20b is reported
     * as /a b; a missing request or URL gives null.
     */
    private static String getUrl(com.squareup.okhttp.Request request) {
        return (request == null || request.url() == null) ? null : Uri.decode(request.url().toString());
    }

    private static String getUrl(okhttp3.Request request) {
        return (request == null || request.url() == null) ? null : Uri.decode(request.url().toString());
    }

    /**
     * There is no response to read from, so URL and method come from the chain's original request.
     */
    private static NetworkEvent formEventByException(com.squareup.okhttp.Interceptor.Chain chain, String connectionId, Exception exception) {
        NetworkEvent event = formEventByException(connectionId, exception);
        event.url = getUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    private static NetworkEvent formEventByException(Interceptor.Chain chain, String connectionId, Exception exception) {
        NetworkEvent event = formEventByException(connectionId, exception);
        event.url = getUrl(chain.request());
        event.method = chain.request().method();

        return event;
    }

    /**
     * Error events carry no status or size; the exception is stored as text in a fresh custom
     * object.
     */
    private static NetworkEvent formEventByException(String connectionId, Exception exception) {
        NetworkEvent event = new NetworkEvent(connectionId, NetworkEventType.Errors.toString());
        event.custom = new NetworkEventGeneralCustom();
        event.custom.setError(IOUtils.fromExceptionToString(exception));
        return event;
    }

    /**
     * A non-null priorResponse means OkHttp reached this response after an earlier one. The event
     * reports the final request's URL and method but the status of the immediately preceding
     * response, e.g. 302 for a redirect that ended in 200. Only one event is posted, however many
     * hops the chain had.
     */
    private static void postRedirectEventIfNecessary(Response response, String connectionId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            NetworkEvent event = new NetworkEvent(connectionId, NetworkEventType.Redirect.toString());
            event.url = getUrl(response.request());
            event.status = response.priorResponse().code();

            if (response.request() != null) {
                event.method = response.request().method();
            }

            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }
    }

    /**
     * Older-API counterpart, with the same rule of final URL plus the prior response's status.
     */
    private static void postRedirectEventIfNecessary(com.squareup.okhttp.Response response, String connectionId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            NetworkEvent event = new NetworkEvent(connectionId, NetworkEventType.Redirect.toString());
            event.url = getUrl(response.request());
            event.status = response.priorResponse().code();

            if (response.request() != null) {
                event.method = response.request().method();
            }

            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }
    }

    /**
     * Flattens headers into a map keyed by header name. A name with exactly one value maps to that
     * String, and a repeated name maps to the List of all its values. Example: two Set-Cookie
     * headers give a two-element list, while a single Accept header gives a plain string. Null
     * headers yield an empty map.
     */
    private static Map<String, Object> getHeadersMap(Headers headers) {
        Map<String, Object> headersMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            for (String key : headers.names()) {
                List<String> value = headers.values(key);
                boolean shouldAddArrayValue = value != null && value.size() == 1;
                headersMap.put(key, shouldAddArrayValue ? value.get(0) : value);
            }
        }

        return headersMap;
    }

    /**
     * Content-Type is often held by the RequestBody rather than the header list. It is added from
     * the body's media type only when the map has no key spelled exactly Content-Type and the body
     * declares a type.
     */
    private static Map<String, Object> getHeadersMap(okhttp3.Request request) {
        Headers headers = request.headers();
        Map<String, Object> headersMap = getHeadersMap(headers);

        if (!headersMap.containsKey("Content-Type") && request.body() != null) {
            RequestBody body = request.body();
            if (body.contentType() != null) {
                String value = body.contentType().toString();
                headersMap.put("Content-Type", value);
            }
        }

        return headersMap;
    }

    /**
     * Older-API counterpart of the request header map, with the same Content-Type rule.
     */
    private static Map<String, Object> getHeadersMap(com.squareup.okhttp.Request request) {
        com.squareup.okhttp.Headers headers = request.headers();
        Map<String, Object> headersMap = getHeadersMap(headers);

        if (!headersMap.containsKey("Content-Type") && request.body() != null) {
            com.squareup.okhttp.RequestBody body = request.body();
            if (body.contentType() != null) {
                String value = body.contentType().toString();
                headersMap.put("Content-Type", value);
            }
        }

        return headersMap;
    }

    private static Map<String, Object> getHeadersMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> headersMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            for (String key : headers.names()) {
                List<String> value = headers.values(key);
                boolean shouldAddArrayValue = value != null && value.size() == 1;
                headersMap.put(key, shouldAddArrayValue ? value.get(0) : value);
            }
        }

        return headersMap;
    }

    /**
     * The response side of the custom data combines the response headers with the response body
     * info.
     */
    private static NetworkEventGeneralCustom getAfterCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> headersMap = getHeadersMap(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(getBodyInfo(response));

        return custom;
    }

    private static NetworkEventGeneralCustom getAfterCustom(Response response) {
        Map<String, Object> headersMap = getHeadersMap(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(getBodyInfo(response));

        return custom;
    }

    /**
     * The checks run in order, each returning its own NoBodyReason: no or empty body; an
     * unsupported or missing media type; a Content-Encoding other than identity, since compressed
     * bytes would not decode as text; and a declared length above MAX_BODY_LENGTH. Only then is
     * the body peeked. An unknown length of -1 passes the size check here and is bounded later in
     * getBodyString.
     */
    private static BodyInfo getBodyInfo(Response response) {
        if (response.body() == null || response.body().contentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        if (!isSupportedMediaType(response.body().contentType())) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        }

        if (isBodyEncoded(response.headers())) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
        }

        try {
            if (response.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            BufferedSource source = response.body().source();
            Charset charset = response.body().contentType() == null ? null : response.body().contentType().charset();
            return getBodyString(source, charset);
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Same checks for the older API. The whole sequence sits inside the try because contentLength
     * there can throw IOException.
     */
    private static BodyInfo getBodyInfo(com.squareup.okhttp.Response response) {
        try {
            if (response.body() == null || response.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (!isSupportedMediaType(response.body().contentType())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            if (isBodyEncoded(response.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (response.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            BufferedSource source = response.body().source();
            Charset charset = response.body().contentType() == null ? null : response.body().contentType().charset();

            // Overload resolution picks the okio.BufferedSource version, which is more specific
            // than the Object one.
            return OkHttpEventsCollector.getBodyString(source, charset);
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Request bodies have no readable source, so the body is written into memory. The charset
     * comes from the body's media type. When the media type has none, the Charset header value
     * passed in is used if the platform supports it; an unsupported name gives UnsupportedCharset,
     * and an absent or empty value falls back to the platform default. The charset is resolved
     * before the encoding and size checks.
     */
    private static BodyInfo getBodyInfo(okhttp3.Request request, String suggestedEncoding) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (!isSupportedMediaType(request.body().contentType())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = request.body().contentType().charset();
            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(suggestedEncoding)) {
                    if (Charset.isSupported(suggestedEncoding)) {
                        charset = Charset.forName(suggestedEncoding);
                    } else {
                        LogWrapper.warn(sLogTag, MessageFormat.format("Charset {0} is not supported on Android", suggestedEncoding));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                } else {
                    // Reached only when the suggestion is null or empty, so this branch takes the
                    // platform default charset.
                    charset = StringUtils.isNullOrEmpty(suggestedEncoding) ? Charset.defaultCharset() : Charset.forName(suggestedEncoding);
                }
            }
            if (isBodyEncoded(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (request.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            // The body is copied by writing it into an in-memory sink. A contentLength of -1 (unknown)
            // only sizes the initial buffer, so such a body is still read.
            ByteArrayOutputStream os = new ByteArrayOutputStream((int)Math.max(request.body().contentLength(), 0));
            BufferedSink bs = Okio.buffer(Okio.sink(os));
            try {
                request.body().writeTo(bs);
                // The flush pushes Okio's buffered bytes into the ByteArrayOutputStream before
                // they are read back; without it the copy could come out short.
                bs.flush();
                return BodyInfo.fromBody(new String(os.toByteArray(), charset));
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Older-API counterpart, with the same charset choice, check order and in-memory copy.
     */
    private static BodyInfo getBodyInfo(com.squareup.okhttp.Request request, String suggestedEncoding) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (!isSupportedMediaType(request.body().contentType())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = request.body().contentType().charset();
            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(suggestedEncoding)) {
                    if (Charset.isSupported(suggestedEncoding)) {
                        charset = Charset.forName(suggestedEncoding);
                    } else {
                        LogWrapper.warn(sLogTag, MessageFormat.format("Charset {0} is not supported on Android", suggestedEncoding));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                } else {
                    charset = StringUtils.isNullOrEmpty(suggestedEncoding) ? Charset.defaultCharset() : Charset.forName(suggestedEncoding);
                }
            }
            if (isBodyEncoded(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (request.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream((int)Math.max(request.body().contentLength(), 0));
            BufferedSink bs = Okio.buffer(Okio.sink(os));
            try {
                request.body().writeTo(bs);
                bs.flush();
                return BodyInfo.fromBody(new String(os.toByteArray(), charset));
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }


    /**
     * Returns the helper for a package, creating and caching it on first use. Locking on the
     * shared map means a package gets one helper even when threads race, and every later call for
     * that package receives the same instance.
     */
    private static NetworkReflectionHelper getReflectionHelper(String packageName) {
        synchronized (sPackageToReflectionHelperMap) {
            NetworkReflectionHelper helper = sPackageToReflectionHelperMap.get(packageName);
            if (helper == null) {
                helper = new NetworkReflectionHelper(packageName);
                sPackageToReflectionHelperMap.put(packageName, helper);
            }
            return helper;
        }
    }

    /**
     * request asks for up to MAX_BODY_LENGTH + 1 bytes and stops early at end of stream, so a
     * buffer larger than the limit proves the body is too long without reading all of it. Example
     * with a limit of 1000: a 1500-byte body buffers at least 1001 bytes and yields SizeTooLarge,
     * while a 300-byte body buffers all 300.
     */
    private static BodyInfo getBodyString(okio.BufferedSource source, Charset charset) throws IOException {
        source.request(NetworkEventsShared.MAX_BODY_LENGTH + 1);
        okio.Buffer buffer = source.buffer();
        if (buffer.size() > NetworkEventsShared.MAX_BODY_LENGTH) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        // With no charset on the content type, the platform default is used.
        charset = (charset == null) ? Charset.defaultCharset() : charset;

        // Reading from a clone leaves the source's own buffer intact, so the application still
        // receives the full body afterwards.
        return BodyInfo.fromBody(buffer.clone().readString(charset));
    }

    /**
     * Performs the same bounded peek for a source object of a foreign okio-like class, reached
     * entirely by reflection. The helper for that object's package supplies the field holding the
     * inner buffered source and the methods called on it. Reflection failures propagate to the
     * caller.
     */
    public static BodyInfo getBodyString(Object androidBodySource, Charset charset) throws Exception {
        String packageName = androidBodySource.getClass().getPackage().getName();

        NetworkReflectionHelper helper = getReflectionHelper(packageName);

        Field bufferedSourceField = helper.getBufferedSourceField();
        Object bufferedSource = bufferedSourceField.get(androidBodySource);

        Method sourceBufferMethod = helper.getSourceBufferMethod();
        Object buffer = sourceBufferMethod.invoke(bufferedSource);

        // the source exposes request(); otherwise fall back to require()
        Method requestMethod = helper.getSourceRequestMethod();
        if (requestMethod != null) {
            requestMethod.invoke(bufferedSource, NetworkEventsShared.MAX_BODY_LENGTH + 1);
            Method bufferSizeMethod = helper.getBufferSizeMethod();
            // Same size test as the okio path: more than MAX_BODY_LENGTH buffered bytes means the
            // body exceeds the limit.
            long bufferSize = (long)bufferSizeMethod.invoke(buffer);
            if (bufferSize > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            Method bufferCloneMethod = helper.getBufferCloneMethod();
            Object bufferClone = bufferCloneMethod.invoke(buffer);

            Method readStringMethod = helper.getBufferReadStringMethod();
            String body = (String) readStringMethod.invoke(bufferClone, charset);

            return BodyInfo.fromBody(body);
        } else {
            // require() throws EOFException when the body is shorter than requested
            Method requireMethod = helper.getSourceRequireMethod();
            try {
                requireMethod.invoke(bufferedSource, NetworkEventsShared.MAX_BODY_LENGTH + 1);
            } catch (InvocationTargetException e) {
                // Only a short body is tolerated here; any other cause is rethrown unchanged.
                if (!(e.getCause() instanceof EOFException)) {
                    throw e;
                }
            }

            // The buffer size after require decides the outcome just as in the request branch.
            Method bufferSizeMethod = helper.getOkBufferSizeMethod();
            long bufferSize = (long)bufferSizeMethod.invoke(buffer);
            if (bufferSize > NetworkEventsShared.MAX_BODY_LENGTH) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            Method bufferCloneMethod = helper.getOkBufferCloneMethod();
            Object bufferClone = bufferCloneMethod.invoke(buffer);

            Method okBufferReadBytesMethod = helper.getOkBufferReadBytesMethod();

            // Reads exactly the buffered byte count from the clone, then decodes it with the
            // charset as passed in.
            byte[] bytes = (byte[]) okBufferReadBytesMethod.invoke(bufferClone, bufferSize);
            String body = new String(bytes, charset);
            return BodyInfo.fromBody(body);
        }
    }

    /**
     * Compares the name that StringUtils.getSimpleClassName derives from the runtime class against
     * RealBufferedSource$1, the name Java gives the first anonymous class inside
     * RealBufferedSource. The package is not checked, and null gives false.
     */
    public static boolean isAndroidBodySource(Object androidBodySource) {
        if (androidBodySource == null) {
            return false;
        }

        String bodySourceName = androidBodySource.getClass().getName();
        bodySourceName = StringUtils.getSimpleClassName(bodySourceName);

        return "RealBufferedSource$1".equals(bodySourceName);
    }

    /**
     * identity means no transformation, so only a missing header or identity, in any letter case,
     * counts as plain; values such as gzip count as encoded.
     */
    private static boolean isBodyEncoded(Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return encoding != null && !encoding.equalsIgnoreCase("identity");
    }

    private static boolean isBodyEncoded(com.squareup.okhttp.Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return encoding != null && !encoding.equalsIgnoreCase("identity");
    }

    /**
     * A body without a media type counts as unsupported. Only type and subtype reach the shared
     * rule, so parameters such as charset play no part.
     */
    private static boolean isSupportedMediaType(MediaType mediaType) {
        return mediaType != null
                && NetworkEventsShared.isSupportedMediaType(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()));
    }

    private static boolean isSupportedMediaType(okhttp3.MediaType mediaType) {
        return mediaType != null &&
                NetworkEventsShared.isSupportedMediaType(new com.jalvibex.library.network.data.ContentType(
                mediaType.type(), mediaType.subtype()));
    }

    /**
     * The request's Charset header, if present, serves as the fallback charset for decoding the
     * request body.
     */
    private static NetworkEventGeneralCustom getBeforeCustom(Interceptor.Chain chain) {
        Map<String, Object> headersMap = getHeadersMap(chain.request());

        NetworkEventGeneralCustom customOnBefore = new NetworkEventGeneralCustom(headersMap);

        Headers headers = chain.request().headers();
        customOnBefore.setBodyInfo(getBodyInfo(chain.request(), headers.get("Charset")));

        return customOnBefore;
    }

    private static NetworkEventGeneralCustom getBeforeCustom(com.squareup.okhttp.Interceptor.Chain chain) {
        Map<String, Object> headersMap = getHeadersMap(chain.request());

        NetworkEventGeneralCustom customOnBefore = new NetworkEventGeneralCustom(headersMap);

        com.squareup.okhttp.Headers headers = chain.request().headers();
        customOnBefore.setBodyInfo(getBodyInfo(chain.request(), headers.get("Charset")));

        return customOnBefore;
    }

    /**
     * Swallows the IOException that the older API's contentLength can throw and reports 0, the
     * same value used for a missing body.
     */
    private static long getBodySizeSilent(com.squareup.okhttp.Response response) {
        if (response.body() == null) {
            return 0;
        }

        try {
            return response.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    private static long getBodySizeSilent(okhttp3.Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Request here is the imported older-API class; like the overloads above, it maps a missing
     * body or a failure to 0.
     */
    private static long getBodySizeSilent(Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Shared by all instances and threads and accessed only through getReflectionHelper, which
     * locks on the map itself. Entries are never removed.
     */
    private static final HashMap<String, NetworkReflectionHelper> sPackageToReflectionHelperMap = new HashMap<>();
}
