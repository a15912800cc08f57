/*
 * Turns OkHttp interceptor traffic into NetworkEvent records for NetworkMonitor, with parallel
 * overloads for okhttp3 and the com.squareup.okhttp API. reportRequest yields a Before event.
 * reportResponse yields a Complete or Errors event, preceded by a Redirect event when the final
 * response has a prior response, and all events of one call share the caller's operationId.
 * Headers are flattened into maps, and bodies are kept as text only after checks on emptiness,
 * Content-Encoding, size and content type, using limits read from JalvibexCore's config on each
 * call. Reflective readers reach buffered sources through NetworkReflectionHelper instances cached
 * per package, the only mutable state shared between calls.
 */
package com.jalvibex.library;

import android.net.Uri;

import com.jalvibex.library.network.NetworkReflectionHelper;
import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
class NetworkEventReporter {
    /**
     * Log tag passed to Logger by every logging call in this class.
     */
    private static final String TAG = "G1";
    /**
     * Maps a package name to its NetworkReflectionHelper. Being static, it is shared by all
     * callers; only getNetworkReflectionHelper touches it, always while synchronized on the map
     * itself, and nothing here removes entries.
     */
    private static final HashMap<String, NetworkReflectionHelper> classInfoCache = new HashMap<>();

    /**
     * Runs before an okhttp3 call proceeds. It builds a Before event from the decoded URL, the
     * declared request length, the request headers and body, and the method, then dispatches it
     * unless it is a WebSocket upgrade.
     */
    void reportRequest(okhttp3.Interceptor.Chain chain, String operationId) {
        String decodedUrl = getDecodedUrl(chain.request());
        // When ContentUtils.isNotDataUri rejects the decoded URL, nothing is reported for this
        // request; a null URL from getDecodedUrl is passed to it as is.
        if (!ContentUtils.isNotDataUri(decodedUrl)) {
            return;
        }

        NetworkEvent requestEvent = new NetworkEvent(operationId, NetworkEventType.Before.toString());
        requestEvent.url = decodedUrl;
        // okhttp3 reports -1 for an unknown body length, and that value reaches setSize unchanged;
        // a missing body is sized 0 here, and getRequestContentLength turns an IOException into 0.
        requestEvent.setSize(chain.request().body() == null ? 0 : getRequestContentLength(chain.request()));
        requestEvent.custom = buildRequestCustom(chain);
        requestEvent.method = chain.request().method();

        // custom must be set before this check, because the Upgrade value is read from the header
        // map that buildRequestCustom just stored.
        if (!isWebSocket(requestEvent)) {
            NetworkMonitor.getInstance().dispatchEvent(requestEvent);
        }
    }

    /**
     * Builds the same Before event for a com.squareup.okhttp chain; unlike the okhttp3 overload,
     * it is dispatched without the WebSocket check.
     */
    void reportRequest(Interceptor.Chain chain, String operationId) {
        String decodedUrl = getDecodedUrl(chain.request());
        if (!ContentUtils.isNotDataUri(decodedUrl)) {
            return;
        }

        NetworkEvent requestEvent = new NetworkEvent(operationId, NetworkEventType.Before.toString());
        requestEvent.url = decodedUrl;
        requestEvent.setSize(chain.request().body() == null ? 0 : getRequestContentLength(chain.request()));
        requestEvent.custom = buildRequestCustom(chain);
        requestEvent.method = chain.request().method();

        NetworkMonitor.getInstance().dispatchEvent(requestEvent);
    }

    /**
     * Runs after an okhttp3 call. A null response means the call failed, so an Errors event
     * carries the exception's stack trace. Otherwise a Redirect event may go out first, then a
     * Complete or Errors event chosen by ContentUtils.isSuccessCode on the status.
     */
    @SuppressWarnings("ConstantConditions")
    void reportResponse(okhttp3.Interceptor.Chain chain, Response response, String operationId, Exception exception) {
        NetworkEvent responseEvent;
        if (response == null) {
            responseEvent = createErrorEvent(chain, operationId, exception);
        } else {
            // The URL comes from the request that produced this response, so after a redirect it
            // names the redirect target rather than the URL the call started with.
            String decodedUrl = getDecodedUrl(response.request());
            if (!ContentUtils.isNotDataUri(decodedUrl)) {
                return;
            }

            // Sent before the final event, so consumers see the Redirect ahead of Complete or
            // Errors for the same operationId.
            reportRedirect(response, operationId);

            boolean is_success = ContentUtils.isSuccessCode(response.code());

            responseEvent = new NetworkEvent(operationId, is_success ? NetworkEventType.Complete.toString() : NetworkEventType.Errors.toString());
            // okhttp3 returns -1 from contentLength when the length is unknown, as with chunked
            // responses, and -1 is passed on unchanged.
            responseEvent.setSize(response.body() == null ? 0 : response.body().contentLength());
            responseEvent.url = decodedUrl;
            responseEvent.custom = buildResponseCustom(response);
            responseEvent.status = response.code();

            // True only for a pure cache hit; a conditional request the server revalidated has
            // both a network and a cache response, so it stays false. The field is assigned only
            // when true and otherwise keeps its default.
            boolean is_from_cache = response.networkResponse() == null && response.cacheResponse() != null;
            if (is_from_cache) {
                responseEvent.is_from_cache = is_from_cache;
            }

            if (!is_success) {
                // For non-success codes the HTTP reason phrase becomes the error text, for example
                // "Not Found" for a 404.
                responseEvent.error = response.message();
            }

            if (response.request() != null) {
                responseEvent.method = response.request().method();
            }
        }

        if (!isWebSocket(responseEvent)) {
            NetworkMonitor.getInstance().dispatchEvent(responseEvent);
        }
    }

    /**
     * Counterpart of the okhttp3 response path for com.squareup.okhttp. Its size comes from
     * getResponseContentLength because this API's contentLength can throw IOException, and the
     * event is dispatched without the WebSocket check.
     */
    @SuppressWarnings("ConstantConditions")
    void reportResponse(Interceptor.Chain chain, com.squareup.okhttp.Response response, String operationId, Exception exception) {
        NetworkEvent responseEvent;
        if (response == null) {
            responseEvent = createErrorEvent(chain, operationId, exception);
        } else {
            String decodedUrl = getDecodedUrl(response.request());
            if (!ContentUtils.isNotDataUri(decodedUrl)) {
                return;
            }

            reportRedirect(response, operationId);

            boolean is_success = ContentUtils.isSuccessCode(response.code());

            responseEvent = new NetworkEvent(operationId, is_success ? NetworkEventType.Complete.toString() : NetworkEventType.Errors.toString());
            responseEvent.setSize(getResponseContentLength(response));
            responseEvent.url = decodedUrl;
            responseEvent.custom = buildResponseCustom(response);
            responseEvent.status = response.code();

            boolean is_from_cache = response.networkResponse() == null && response.cacheResponse() != null;
            if (is_from_cache) {
                responseEvent.is_from_cache = is_from_cache;
            }

            if (!is_success) {
                responseEvent.error = response.message();
            }

            if (response.request() != null) {
                responseEvent.method = response.request().method();
            }
        }

        NetworkMonitor.getInstance().dispatchEvent(responseEvent);
    }

    /**
     * True only when the header map holds a single String value under the exact key "Upgrade" that
     * equals "websocket" in any case. A repeated header becomes a List in headersToMap and so is
     * not matched.
     */
    private static boolean isWebSocket(NetworkEvent networkEvent) {
        NetworkEventGeneralCustom custom = networkEvent.custom;
        if (custom == null) {
            return false;
        }

        Map<String, Object> headers = custom.headers;
        if (headers == null) {
            return false;
        }

        Object upgradeHeader = headers.get("Upgrade");
        return upgradeHeader instanceof String && "websocket".equalsIgnoreCase((String) upgradeHeader);
    }

    /**
     * Package-visible, unlike the com.squareup.okhttp overload. It returns null for a missing
     * request or URL, and callers pass that on to isNotDataUri or store it in the event.
     */
    static String getDecodedUrl(okhttp3.Request request) {
        if (request == null || request.url() == null) {
            return null;
        }

        // Uri.decode turns percent escapes into characters; for example "a%20b" becomes "a b", so
        // events carry the decoded form.
        return Uri.decode(request.url().toString());
    }

    private static String getDecodedUrl(Request request) {
        if (request == null || request.url() == null) {
            return null;
        }

        return Uri.decode(request.url().toString());
    }

    /**
     * Builds the failure event from the chain's request, since no response exists, so the URL and
     * method are the ones the call started with.
     */
    private static NetworkEvent createErrorEvent(okhttp3.Interceptor.Chain chain, String operationId, Exception exception) {
        final NetworkEvent responseEvent = createErrorEvent(operationId, exception);
        responseEvent.url = getDecodedUrl(chain.request());
        responseEvent.method = chain.request().method();

        return responseEvent;
    }

    private static NetworkEvent createErrorEvent(Interceptor.Chain chain, String operationId, Exception exception) {
        final NetworkEvent errorEvent = createErrorEvent(operationId, exception);
        errorEvent.url = getDecodedUrl(chain.request());
        errorEvent.method = chain.request().method();

        return errorEvent;
    }

    /**
     * Shared by both error overloads: builds an Errors event whose custom object gets the
     * exception's stack trace text through setError.
     */
    private static NetworkEvent createErrorEvent(String operationId, Exception exception) {
        final NetworkEvent errorEvent = new NetworkEvent(operationId, NetworkEventType.Errors.toString());

        NetworkEventGeneralCustom errorCustom = new NetworkEventGeneralCustom();
        errorEvent.custom = errorCustom;
        errorCustom.setError(StreamUtils.stackTraceToString(exception));

        return errorEvent;
    }

    /**
     * Sends one Redirect event when the final response has a prior response with a request, no
     * matter how many hops came before. The event carries the final request's URL and method with
     * the prior response's status. For example, a 301 to /b followed by a 200 gives a Redirect
     * with 301 and /b, then a Complete with 200.
     */
    private static void reportRedirect(Response finalResponse, String operationId) {
        if (finalResponse == null) {
            return;
        }

        if (finalResponse.priorResponse() == null || finalResponse.priorResponse().request() == null) {
            return;
        }

        NetworkEvent redirectEvent = new NetworkEvent(operationId, NetworkEventType.Redirect.toString());
        redirectEvent.url = getDecodedUrl(finalResponse.request());
        redirectEvent.status = finalResponse.priorResponse().code();

        if (finalResponse.request() != null) {
            redirectEvent.method = finalResponse.request().method();
        }

        NetworkMonitor.getInstance().dispatchEvent(redirectEvent);
    }

    /**
     * Same Redirect event for com.squareup.okhttp responses.
     */
    private static void reportRedirect(com.squareup.okhttp.Response finalResponse, String operationId) {
        if (finalResponse == null) {
            return;
        }

        if (finalResponse.priorResponse() == null || finalResponse.priorResponse().request() == null) {
            return;
        }

        NetworkEvent redirectEvent = new NetworkEvent(operationId, NetworkEventType.Redirect.toString());
        redirectEvent.url = getDecodedUrl(finalResponse.request());
        redirectEvent.status = finalResponse.priorResponse().code();

        if (finalResponse.request() != null) {
            redirectEvent.method = finalResponse.request().method();
        }

        NetworkMonitor.getInstance().dispatchEvent(redirectEvent);
    }

    /**
     * Flattens headers into a fresh map. A name with one value maps to that String and a name with
     * several maps to the List: two Set-Cookie lines give a two-element List, while one Accept
     * line gives its single String. Null headers give an empty map.
     */
    static Map<String, Object> headersToMap(Headers headers) {
        Map<String, Object> result = new HashMap<>();
        if (headers == null || headers.names() == null) {
            return result;
        }

        for (String name : headers.names()) {
            List<String> stringValues = headers.values(name);
            Object value = stringValues;
            if (stringValues != null && stringValues.size() == 1) {
                value = stringValues.get(0);
            }

            result.put(name, value);
        }

        return result;
    }

    private static Map<String, Object> headersToMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> result = new HashMap<>();
        if (headers == null || headers.names() == null) {
            return result;
        }

        for (String name : headers.names()) {
            List<String> stringValues = headers.values(name);
            Object value = stringValues;
            if (stringValues != null && stringValues.size() == 1) {
                value = stringValues.get(0);
            }

            result.put(name, value);
        }

        return result;
    }

    /**
     * An existing key is never overwritten. The containsKey test is case-sensitive, so a header
     * stored as "content-type" would still gain a separate "Content-Type" entry from the body's
     * media type.
     */
    private static Map<String, Object> getRequestHeaders(okhttp3.Request request) {
        Map<String, Object> requestHeaders = headersToMap(request.headers());
        // Fall back to the body's content type when the header is missing
        if (!requestHeaders.containsKey("Content-Type") && request.body() != null) {
            RequestBody requestBody = request.body();
            if (requestBody.contentType() != null) {
                requestHeaders.put("Content-Type", requestBody.contentType().toString());
            }
        }

        return requestHeaders;
    }

    private static Map<String, Object> getRequestHeaders(Request request) {
        Map<String, Object> requestHeaders = headersToMap(request.headers());
        // Fall back to the body's content type when the header is missing
        if (!requestHeaders.containsKey("Content-Type") && request.body() != null) {
            com.squareup.okhttp.RequestBody requestBody = request.body();
            if (requestBody.contentType() != null) {
                requestHeaders.put("Content-Type", requestBody.contentType().toString());
            }
        }

        return requestHeaders;
    }

    /**
     * Pairs the request headers with the request body read as text. The fallback charset name
     * comes from the request's "Charset" header and is used only when the body's media type has no
     * charset.
     */
    private static NetworkEventGeneralCustom buildRequestCustom(okhttp3.Interceptor.Chain chain) {
        Map<String, Object> requestHeaders = getRequestHeaders(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(requestHeaders);
        BodyInfo body = readRequestBody(chain.request(), chain.request().headers().get("Charset"));
        result.setBodyInfo(body);

        return result;
    }

    private static NetworkEventGeneralCustom buildRequestCustom(Interceptor.Chain chain) {
        Map<String, Object> requestHeaders = getRequestHeaders(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(requestHeaders);
        BodyInfo body = readRequestBody(chain.request(), chain.request().headers().get("Charset"));
        result.setBodyInfo(body);

        return result;
    }

    /**
     * Pairs the response headers with whatever readResponseBody captured, or with its
     * NoBodyReason.
     */
    private static NetworkEventGeneralCustom buildResponseCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> responseHeaders = headersToMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(responseHeaders);
        BodyInfo bodyInfo = readResponseBody(response);
        result.setBodyInfo(bodyInfo);

        return result;
    }

    private static NetworkEventGeneralCustom buildResponseCustom(Response response) {
        Map<String, Object> responseHeaders = headersToMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(responseHeaders);
        BodyInfo bodyInfo = readResponseBody(response);
        result.setBodyInfo(bodyInfo);

        return result;
    }

    /**
     * Each failing check returns its own NoBodyReason. No body or a zero length gives None, any
     * non-identity Content-Encoding gives EncodedContent, a declared length above the config
     * maximum gives SizeTooLarge, and a non-text type, or a missing one not allowed by config,
     * gives UnsupportedContentType.
     */
    @SuppressWarnings("EmptyCatchBlock")
    static BodyInfo readResponseBody(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        long length = body.contentLength();
        // An unknown length is -1, so it passes both this check and the size check below, and
        // readBody then enforces the limit by buffering. For example, a chunked 5 MB reply against
        // a 1 MB limit ends as SizeTooLarge there.
        if (length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        if (hasEncodedContent(response.headers())) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
        }

        if (length > JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        boolean recordWithoutType = JalvibexCore.getInstance().getConfig().isRecordHttpBodyWithoutType();
        MediaType contentType = body.contentType();

        if (!isSupportedContentType(contentType, recordWithoutType)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        }

        try {
            // Reading goes through the body returned by ResponseBodyExtractor.extractBody; a null
            // result falls through to CantReadData.
            ResponseBody clonedResponseBody = ResponseBodyExtractor.extractBody(response);
            if (clonedResponseBody != null) {
                BufferedSource source = clonedResponseBody.source();
                return readBody(source, contentType == null ? null : contentType.charset());
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Here the content type is checked before the encoding. The declared-length limit comes from
     * the config, while readBody applies JalvibexCore's limit.
     */
    private static BodyInfo readResponseBody(com.squareup.okhttp.Response response) {
        // An IOException from contentLength or from buffering in readBody ends as CantReadData.
        // readBody is given the live source but reads only a clone of what it buffers, so the body
        // left for the application still starts at its first byte.
        try {
            if ((response.body() == null) || (response.body().contentLength() == 0)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            JalvibexConfig jalvibexConfig = JalvibexCore.getInstance().getConfig();
            boolean recordWithoutType = jalvibexConfig.isRecordHttpBodyWithoutType();
            com.squareup.okhttp.MediaType contentType = response.body().contentType();
            if (!isSupportedContentType(contentType, recordWithoutType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            if (hasEncodedContent(response.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if(response.body().contentLength() > jalvibexConfig.getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            BufferedSource source = response.body().source();
            return readBody(source, contentType == null ? null : contentType.charset());
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Checks run in this order: missing or empty body, content type, charset, encoding, size. The
     * body is written out only after all of them pass, so a failing check never invokes writeTo.
     */
    private static BodyInfo readRequestBody(okhttp3.Request request, String charsetName) {
        try {
            if ((request.body() == null) || (request.body().contentLength() == 0)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            boolean recordWithoutType = JalvibexCore.getInstance().getConfig().isRecordHttpBodyWithoutType();
            MediaType contentType = request.body().contentType();

            if (!isSupportedContentType(contentType, recordWithoutType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            // The charset is taken from the media type, else from the name in the "Charset"
            // header, else the platform default. For example, "text/plain" with the header
            // "UTF-16" decodes as UTF-16, while a header naming an unsupported charset gives
            // UnsupportedCharset. An illegal name makes Charset.isSupported throw, and the outer
            // catch turns that into CantReadData.
            Charset charset = contentType == null ? null : contentType.charset();

            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    Logger.logWarning(TAG, StringUtils.format2("Charset {0} is not supported on Android", charsetName));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
                charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
            }

            if (hasEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (request.body().contentLength() > JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            // Presizes the stream to the declared length, with -1 for an unknown length clamped to
            // 0. The int cast cannot overflow, because the size check above bounds the length by
            // an int config value.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) Math.max(request.body().contentLength(), 0));
            try {
                BufferedSink buffer = Okio.buffer(Okio.sink(outputStream));
                // writeTo serializes the body into the buffered sink, and flush pushes the
                // buffered bytes into outputStream before toByteArray reads them; without the
                // flush the last segment could be missing.
                request.body().writeTo(buffer);
                buffer.flush();

                // The String constructor replaces malformed byte sequences with the charset's
                // replacement text rather than failing.
                return BodyInfo.fromBody(new String(outputStream.toByteArray(), charset));
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so any failure there is ignored.
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by writeTo, is logged and yields CantReadData.
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Same steps as the okhttp3 request reader, for com.squareup.okhttp, fetching the config
     * object once.
     */
    private static BodyInfo readRequestBody(Request request, String charsetName) {
        try {
            if ((request.body() == null) || (request.body().contentLength() == 0)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            JalvibexConfig jalvibexConfig = JalvibexCore.getInstance().getConfig();
            boolean recordWithoutType = jalvibexConfig.isRecordHttpBodyWithoutType();
            com.squareup.okhttp.MediaType contentType = request.body().contentType();

            if (!isSupportedContentType(contentType, recordWithoutType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = contentType == null ? null : contentType.charset();

            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    Logger.logWarning(TAG, StringUtils.format2("Charset {0} is not supported on Android", charsetName));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
                charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
            }

            if (hasEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if(request.body().contentLength() > jalvibexConfig.getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) Math.max(request.body().contentLength(), 0));
            try {
                BufferedSink buffer = Okio.buffer(Okio.sink(outputStream));
                request.body().writeTo(buffer);
                buffer.flush();

                return BodyInfo.fromBody(new String(outputStream.toByteArray(), charset));
            } finally {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * One NetworkReflectionHelper per package name, created lazily and reused afterwards. The HashMap
     * is not thread-safe, so every lookup and insert holds its lock.
     */
    private static NetworkReflectionHelper getNetworkReflectionHelper(String pkgName) {
        synchronized (classInfoCache) {
            NetworkReflectionHelper result = classInfoCache.get(pkgName);
            if (result == null) {
                result = new NetworkReflectionHelper(pkgName);
                classInfoCache.put(pkgName, result);
            }

            return result;
        }
    }

    /**
     * Asks the source to buffer maxSize + 1 bytes; request returns false instead of throwing when
     * the body ends sooner. With a limit of 1000, a 1500-byte body leaves at least 1001 bytes
     * buffered and gives SizeTooLarge, while an 800-byte body leaves 800 bytes and is decoded.
     */
    private static BodyInfo readBody(BufferedSource source, Charset charset) throws IOException {
        int maxSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
        source.request(maxSize + 1);
        Buffer buffer = source.buffer();
        if (buffer.size() > maxSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        // A missing charset falls back to the platform default, as readRequestBody does when
        // neither the type nor the header names one.
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        // Read from a clone so the original buffer stays available to the caller
        return BodyInfo.fromBody(buffer.clone().readString(charset));
    }

    /**
     * Entry point for sources from other packages. The package of the source's class selects a
     * cached NetworkReflectionHelper, which supplies the buffered-source field and buffer method.
     * It returns null, not a BodyInfo, when the class has no package. It uses readBodyWithMethod
     * when the helper offers a request method and readBodyWithBuffer otherwise. Reflection
     * failures propagate to the caller.
     */
    @SuppressWarnings("unused")
    public static BodyInfo readReflectedBody(Object source, Charset charset, BodyEncoding encoding) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Package pkg = source.getClass().getPackage();
        if (pkg == null) {
            return null;
        }

        NetworkReflectionHelper info = getNetworkReflectionHelper(pkg.getName());
        Object okBufferedSource = info.getBufferedSourceField().get(source);

        Object buffer = info.getSourceBufferMethod().invoke(okBufferedSource);
        Method requestMethod = info.getSourceRequestMethod();
        if (requestMethod != null) {
            return readBodyWithMethod(requestMethod, okBufferedSource, buffer, info, charset, encoding);
        }
        return readBodyWithBuffer(okBufferedSource, buffer, info, charset, encoding);
    }

    /**
     * Buffers maxSize + 1 bytes through the reflected request method and rejects anything larger,
     * then reads from a clone of the buffer so the source is left untouched. With an encoding, the
     * clone is decoded as a stream and capped at maxSize decoded bytes. With a limit of 1000, a
     * 300-byte compressed body that inflates to 5000 bytes fills the array, one more byte is
     * readable, and the result is SizeTooLarge. A body inflating to exactly 1000 bytes ends with
     * -1 and is kept.
     */
    @SuppressWarnings("unused")
    private static BodyInfo readBodyWithMethod(Method requestMethod, Object okBufferedSource, Object buffer, final NetworkReflectionHelper info, Charset charset, BodyEncoding encoding) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final int maxSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
        requestMethod.invoke(okBufferedSource, maxSize + 1);
        long size = (long) info.getBufferSizeMethod().invoke(buffer);

        if (size > maxSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object bufferInputStream = info.getBufferCloneMethod().invoke(buffer);
        if (BodyEncoding.hasEncoding(encoding)) {
            int bufferSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
            InputStream stream = BodyEncodingUtils.wrapWithDecodeStream((InputStream) info.getBufferInputStreamMethod().invoke(bufferInputStream), encoding);
            byte[] data = new byte[bufferSize];
            int dataCount = readFully(stream, data);
            if (dataCount == bufferSize) {
                if (stream.read(new byte[1]) > 0) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
            }
            // Only the dataCount bytes actually read are decoded, so the unused tail of the array
            // never appears in the text.
            return BodyInfo.fromBody(new String(data, 0, dataCount, charset));
        }
        return BodyInfo.fromBody((String) info.getBufferReadStringMethod().invoke(bufferInputStream, charset));
    }

    /**
     * Used when the helper has no request method. The reflected require call throws EOFException,
     * wrapped by reflection in InvocationTargetException, when fewer than maxSize + 1 bytes exist;
     * that only means the body is short, so it is ignored, and any other cause is rethrown. The
     * buffered size then decides SizeTooLarge. Exactly that many bytes are copied from a clone of
     * the buffer, then decoded if needed with the same maxSize cap as readBodyWithMethod.
     */
    @SuppressWarnings("unused")
    private static BodyInfo readBodyWithBuffer(Object okBufferedSource, Object buffer, NetworkReflectionHelper info, Charset charset, BodyEncoding encoding) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int maxSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
        Method method = info.getSourceRequireMethod();
        try {
            method.invoke(okBufferedSource, maxSize + 1);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof EOFException)) {
                throw e;
            }
        }
        Long size = (Long) info.getOkBufferSizeMethod().invoke(buffer);
        if (size > maxSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object bufferInputStream = info.getOkBufferCloneMethod().invoke(buffer);
        Method copyMethod = info.getOkBufferReadBytesMethod();
        byte[] copyData = (byte[]) copyMethod.invoke(bufferInputStream, size);
        String stringBody;
        if (BodyEncoding.hasEncoding(encoding)) {
            InputStream stream = BodyEncodingUtils.getDecodeStream(encoding, copyData);
            int bufferSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
            byte[] data = new byte[bufferSize];
            int dataCount = readFully(stream, data);
            if (dataCount == bufferSize) {
                if (stream.read(new byte[1]) > 0) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
            }
            stringBody = new String(data, 0, dataCount, charset);
        } else {
            // Without an encoding the copied bytes are decoded directly, and malformed sequences
            // are replaced rather than failing.
            stringBody = new String(copyData, charset);
        }

        return BodyInfo.fromBody(stringBody);
    }

    /**
     * Fills data from the stream until the array is full or the stream ends, and returns the byte
     * count. A read of 0 just loops again, and an empty array returns 0 without reading.
     */
    private static int readFully(InputStream stream, byte[] data) throws IOException {
        int count = 0;
        while (count < data.length) {
            int read = stream.read(data, count, data.length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }

    /**
     * True only when StringUtils.getFileExtension of the runtime class name equals
     * "RealBufferedSource$1"; a null source gives false.
     */
    @SuppressWarnings("unused")
    public static boolean isRealBufferedSource(Object source) {
        if (source == null) {
            return false;
        }

        return "RealBufferedSource$1".equals(StringUtils.getFileExtension(source.getClass().getName()));
    }

    /**
     * Any Content-Encoding other than identity, in any case, such as gzip, means the bytes are not
     * plain text, so callers skip the body; an absent header means no encoding.
     */
    private static boolean hasEncodedContent(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    private static boolean hasEncodedContent(com.squareup.okhttp.Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * A missing media type is accepted only when the config flag allows it. Otherwise
     * ContentUtils.isTextContent judges only the type and subtype, so parameters such as charset
     * play no part.
     */
    private static boolean isSupportedContentType(com.squareup.okhttp.MediaType mediaType, boolean acceptNoContentType) {
        if (mediaType == null) {
            return acceptNoContentType;
        }
        return ContentUtils.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * Same rule for okhttp3 media types.
     */
    private static boolean isSupportedContentType(MediaType mediaType, boolean acceptNoContentType) {
        if (mediaType == null) {
            return acceptNoContentType;
        }
        return ContentUtils.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * Returns 0 for a missing body and when contentLength throws IOException; an unknown length is
     * returned as -1.
     */
    private static long getRequestContentLength(Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            // Do nothing
        }

        return 0;
    }

    private static long getRequestContentLength(okhttp3.Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            // Do nothing
        }

        return 0;
    }

    /**
     * Same guard for com.squareup.okhttp responses, whose contentLength declares IOException.
     */
    private static long getResponseContentLength(com.squareup.okhttp.Response response) {
        if (response.body() == null) {
            return 0;
        }

        try {
            return response.body().contentLength();
        } catch (IOException e) {
            // Do nothing
        }

        return 0;
    }
}
