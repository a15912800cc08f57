/*
 * Turns one HttpURLConnection exchange into a series of NetworkEvent records sent through
 * NetworkLogger: a Before event with the request headers, then a Complete or Errors event, then
 * supplement events that carry the request body and, later, the response body. For one eventId the
 * three package methods must run in this order. postBeforeEvent stores the request headers and a
 * copy of the Before event. postCompleteEvent stores a copy of the Complete event and then
 * consumes the stored Before copy and headers. postInputStreamClosedEvent consumes the Complete
 * copy. The three maps are shared state keyed by eventId; each is guarded by synchronizing on the
 * map itself, and entries older than six hours are pruned whenever a new one is stored.
 */
package com.jalvibex.library.network;

import android.net.Uri;
import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.MediaType;

class NetworkEventTracker {
    private static final String TAG = NetworkEventTracker.class.getSimpleName();

    // NetworkEvent(before)<->Request (headers)
    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> requestHeadersById = new HashMap<>();

    // NetworkEvent(before)<->NetworkEvent(complete/errors) because we need to send two events for this request
    // as one - for headers, the other - for body, only when body must be sent
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> beforeEventsById = new HashMap<>();
    /**
     * Holds copies of Complete events until postInputStreamClosedEvent removes the entry and
     * reposts it as a supplement carrying the response body. The Errors path never stores here.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> completeEventsById = new HashMap<>();

    /**
     * Takes the Complete path only when the status passes isSuccessfulStatus and no exception was
     * given; every other case is reported as Errors, including a status of 0 from a failed
     * getResponseCode. In both cases the request-body supplement is posted afterwards, so this
     * call also consumes the state postBeforeEvent left for this eventId.
     */
    void postCompleteEvent(HttpURLConnection connection, BufferInfo dataAfterRequest, Exception exception, String eventId) {
        String urlAsString = getUrlString(connection);
        if (!NetworkDefaults.shouldTrackUrl(urlAsString)) {
            return;
        }

        int responseCode = getResponseCodeSafe(connection);
        if (NetworkDefaults.isSuccessfulStatus(responseCode) && exception == null) {
            // Complete
            NetworkEvent completeEvent = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            completeEvent.url = urlAsString;
            // The size starts as the declared Content-Length, which is -1 when the length is
            // unknown. It is replaced by the captured body's character count when a body string
            // was read.
            completeEvent.setSize(connection.getContentLength());
            completeEvent.status = responseCode;
            completeEvent.method = connection.getRequestMethod();
            completeEvent.custom = buildCompleteCustom(connection);

            if (completeEvent.custom.body != null) {
                completeEvent.setSize(completeEvent.custom.body.length());
            }

            // Keep a copy so the response body can be posted later as a supplement
            storeEvent(completeEventsById, new NetworkEvent(completeEvent), eventId);

            NetworkLogger.getInstance().logEvent(completeEvent);
        } else {
            NetworkEvent errorsEvent = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
            errorsEvent.url = urlAsString;
            errorsEvent.status = responseCode;
            errorsEvent.method = connection.getRequestMethod();
            errorsEvent.custom = buildResponseCustom(connection, exception);
            // Errors events have no Content-Length fallback: the size is the captured body length,
            // or 0 when there is no body.
            errorsEvent.setSize(errorsEvent.custom.body == null ? 0L : errorsEvent.custom.body.length());
            // Null when getResponseMessage throws IOException.
            errorsEvent.error =  getResponseMessageSafe(connection);

            NetworkLogger.getInstance().logEvent(errorsEvent);
        }

        // Runs after the main event is logged, so the request-body supplement follows it for this
        // eventId. It also removes the stored Before copy and the stored request headers.
        postBeforeEventSupplement2(connection, dataAfterRequest, eventId);
    }

    /**
     * Must run before postCompleteEvent for the same eventId. Otherwise the later request-body
     * supplement finds no stored headers (CantReadData) and no stored Before event, and only a
     * warning is logged.
     */
    void postBeforeEvent(HttpURLConnection connection, String eventId) {
        String urlString = getUrlString(connection);
        if (!NetworkDefaults.shouldTrackUrl(urlString)) {
            return;
        }

        NetworkEvent beforeEvent = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        beforeEvent.url = urlString;
        beforeEvent.method = connection.getRequestMethod();

        NetworkEventGeneralCustom custom = buildBeforeCustom(connection);
        beforeEvent.setSize(custom.body == null ? 0L : custom.body.length());
        beforeEvent.custom = custom;

        // Request headers are needed later to decode the request body
        storeRequestHeaders(eventId, beforeEvent.custom);

        // Keep a copy so the request body can be posted later as a supplement
        storeEvent(beforeEventsById, new NetworkEvent(beforeEvent), eventId);
        NetworkLogger.getInstance().logEvent(beforeEvent);
    }

    /**
     * Reads the response body before taking the stored Complete copy. When dataAfterRequest is
     * non-null and the content-type, size and charset checks pass, readResponseBody decodes that
     * captured buffer instead of the connection. If postCompleteEvent stored nothing for this
     * eventId, for example on the Errors path, only a warning is logged.
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo dataAfterRequest, String eventId) {
        String urlString = getUrlString(connection);
        if (!NetworkDefaults.shouldTrackUrl(urlString)) {
            return;
        }

        BodyInfo supplementBody = readResponseBody(connection, dataAfterRequest);
        ObjectWithTimestamp<NetworkEvent> completeEventWithTimestamp = takeEvent(completeEventsById, eventId);
        if (completeEventWithTimestamp == null) {
            Logger.logWarning(TAG, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method");
        } else {
            NetworkEvent supplementEvent = completeEventWithTimestamp.Object;
            supplementEvent.isSupplement = true;

            // A missing custom is replaced so that setBodyInfo has a target.
            if (supplementEvent.custom == null) {
                supplementEvent.custom = new NetworkEventGeneralCustom();
            }

            supplementEvent.custom.setBodyInfo(supplementBody);
            NetworkLogger.getInstance().logEvent(supplementEvent);
        }
    }

    /**
     * Returns the URL with percent-escapes decoded by Uri.decode, so a%20b becomes "a b". This
     * decoded form is what shouldTrackUrl checks and what events report. Returns null when the
     * connection has no URL.
     */
    private static String getUrlString(HttpURLConnection connection) {
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * Tries StreamContentReader first. The charset comes from a response header literally named
     * Charset, with the platform default as fallback, and an unsupported name yields
     * UnsupportedCharset instead of a body. An exception from the reader is swallowed and leaves
     * the result null. When StreamContentReader cannot read the stream, readBody is used with no
     * decoding, and it returns null for a null or non-markable stream.
     */
    private BodyInfo readErrorBody(HttpURLConnection connection) {
        BodyInfo dataFromErrorStream = null;
        InputStream errorStream = connection.getErrorStream();
        if (StreamContentReader.canRead(errorStream)) {
            String charsetName = connection.getHeaderField("Charset");
            if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                dataFromErrorStream = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            } else {
                Charset charset = StringUtils.isNullOrEmpty(charsetName)
                        ? Charset.defaultCharset()
                        : Charset.forName(charsetName);

                try {
                    dataFromErrorStream = StreamContentReader.read(errorStream, charset, null);
                } catch (Exception e) {
                    // ignored
                }
            }
        } else {
            dataFromErrorStream = readBody(errorStream, BodyEncoding.None, Charset.defaultCharset());
        }

        if (dataFromErrorStream != null) {
            return dataFromErrorStream;
        }

        return null;
    }

    /**
     * Peeks at the stream without consuming it: it marks the stream, reads up to getMaxDataSize
     * bytes and resets, so whoever reads the stream afterwards still sees all of it. It returns
     * null rather than a BodyInfo when the stream is null or cannot mark, which lets callers fall
     * through to their own fallback.
     */
    private BodyInfo readBody(InputStream inputStream, BodyEncoding encoding, Charset charset) {
        if (inputStream == null) {
            return null;
        }

        if (!inputStream.markSupported()) {
            return null;
        }

        final int maxBytesToConsider = JalvibexCore.getInstance().getMaxDataSize();
        inputStream.mark(maxBytesToConsider);

        StringBuilder readData = new StringBuilder();
        final byte[] readBuffer = new byte[8192];
        final ByteArrayOutputStream readBytes = new ByteArrayOutputStream();
        try {
            InputStream decodingStream = wrapDecodingStream(inputStream, encoding);
            int bytesConsumed = 0;
            // Bytes are read, at most the mark limit, so the reset below can rewind.
            do {
                // Each read asks for the smaller of the buffer size and the budget left. With a
                // 20000-byte limit the requests are 8192, 8192 and then 3616, after which
                // bytesConsumed equals the limit and the loop ends; a read returning 0 or -1 ends
                // it earlier. The count is of bytes returned by decodingStream, which for Gzip or
                // Deflate are decompressed bytes.
                int read = decodingStream.read(readBuffer, 0, Math.min(readBuffer.length, maxBytesToConsider - bytesConsumed));
                if (read > 0) {
                    readBytes.write(readBuffer, 0, read);
                    bytesConsumed += read;
                } else {
                    break;
                }
            } while (bytesConsumed < maxBytesToConsider);
            readData.append(new String(readBytes.toByteArray(), charset));
        } catch (IOException e) {
            // The bytes gathered before the IOException are still kept. A line separator is added
            // when any were gathered, followed by a fixed note that the rest could not be read.
            Logger.logError(TAG, "Failed to read error stream for connection", e);
            readData.append(new String(readBytes.toByteArray(), charset));
            if (readData.length() > 0) {
                readData.append(StringUtils.getLineSeparator());
            }
            readData.append("Jalvibex: Failed to read last part of the error stream.");
        }

        try {
            if (inputStream != null) {
                // Rewinds to the mark even after a read failure, so the application's own read of
                // the stream is not shortened by this peek.
                inputStream.reset();
            }
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to reset connection error stream", e);
        }

        return BodyInfo.fromBody(readData.toString());
    }

    /**
     * Gzip and Deflate get decompressing streams; any other encoding returns the stream unchanged.
     * Constructing a GZIPInputStream reads the gzip header at once, so a body that is not gzip
     * throws an IOException here, which readBody's catch handles.
     */
    private static InputStream wrapDecodingStream(InputStream inputStream, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            return new GZIPInputStream(inputStream);
        }

        if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(inputStream);
        }

        return inputStream;
    }

    /**
     * Removes the stored Before copy and reposts it, flagged as a supplement, with the request
     * body attached. readRequestBody runs first and removes the stored request headers on every
     * path, so the header entry does not linger even when no Before copy exists.
     */
    private void postBeforeEventSupplement2(HttpURLConnection connection, BufferInfo dataAfterRequest, String eventId) {
        BodyInfo supplementBody = readRequestBody(eventId, connection, dataAfterRequest);
        ObjectWithTimestamp<NetworkEvent> beforeEventWithTimestamp = takeEvent(beforeEventsById, eventId);
        if (beforeEventWithTimestamp == null) {
            Logger.logWarning(TAG, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method");
        } else {
            NetworkEvent supplementEvent = beforeEventWithTimestamp.Object;
            supplementEvent.isSupplement = true;

            if (supplementEvent.custom == null) {
                supplementEvent.custom = new NetworkEventGeneralCustom();
            }

            supplementEvent.custom.setBodyInfo(supplementBody);
            NetworkLogger.getInstance().logEvent(supplementEvent);
        }
    }

    /**
     * Get and remove happen under one lock on the map, so for a given eventId only one caller
     * receives the stored event and later callers get null.
     */
    private ObjectWithTimestamp<NetworkEvent> takeEvent(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventsMap, String eventId) {
        synchronized (eventsMap) {
            ObjectWithTimestamp<NetworkEvent> event = eventsMap.get(eventId);
            eventsMap.remove(eventId);

            return event;
        }
    }

    /**
     * Stamps the entry with the current time and prunes the same map while still holding its lock.
     */
    private void storeEvent(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventsMap, NetworkEvent event, String eventId) {
        synchronized (eventsMap) {
            eventsMap.put(eventId, new ObjectWithTimestamp<>(System.currentTimeMillis(), event));

            // clean up entries that were never taken
            final long sixHoursInMilliseconds = 1000 * 60 * 60 * 6;
            // The limit is 1000*60*60*6 = 21,600,000 ms, which fits in an int before it is widened
            // to long.
            ObjectWithTimestamp.removeOldValuesFromMap(eventsMap, sixHoursInMilliseconds);
        }
    }

    /**
     * Stores the header map from the Before custom under the same six-hour pruning as storeEvent.
     * readRequestBody later reads this map and removes the entry.
     */
    private void storeRequestHeaders(String eventId, NetworkEventGeneralCustom custom) {
        synchronized (requestHeadersById) {
            ObjectWithTimestamp<Map<String, Object>> headers = new ObjectWithTimestamp<>(System.currentTimeMillis(), custom.headers);
            requestHeadersById.put(eventId, headers);

            // clean up entries that were never taken
            final long sixHoursInMilliseconds = 1000 * 60 * 60 * 6;
            ObjectWithTimestamp.removeOldValuesFromMap(requestHeadersById, sixHoursInMilliseconds);
        }
    }

    /**
     * Builds the custom part of an Errors event from the response headers. With an exception, the
     * exception text becomes the error and the error stream is not read, so the flow falls to
     * readResponseBody. Without one, a readable error body is used and the HTTP response message
     * becomes the error text, or an empty string if it cannot be fetched. Otherwise the normal
     * response body is used, except that a NoContentType result sets no body info.
     */
    private NetworkEventGeneralCustom buildResponseCustom(HttpURLConnection connection, Exception exception) {
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Complete));

        BodyInfo responseBody = null;
        if (exception != null) {
            // always form errors when exception has occurred
            result.setError(IoUtils.fromExceptionToString(exception));
        } else {
            responseBody = readErrorBody(connection);
        }

        if (responseBody != null && responseBody.Body != null) {
            result.setBodyInfo(responseBody);
            String errorMessage;
            try {
                errorMessage = connection.getResponseMessage();
            } catch (Exception e) {
                errorMessage = "";
            }

            result.setError(errorMessage);
        } else {
            responseBody = readResponseBody(connection, null);
            if (responseBody != null && responseBody.NoBodyReason != NoBodyReason.NoContentType) {
                result.setBodyInfo(responseBody);
            }
        }

        return result;
    }

    /**
     * Checks run in a fixed order and return at the first match. No output or no buffer gives
     * None, an overflowed buffer gives SizeTooLarge, an empty buffer gives None, and missing
     * stored headers give CantReadData; content type and charset are checked after that. Only the
     * first FilledBufferLength bytes are decoded. The finally block removes this eventId's headers
     * on every path, including early returns.
     */
    private BodyInfo readRequestBody(String eventId, HttpURLConnection connection, BufferInfo dataAfterRequest) {
        try {
            if (!connection.getDoOutput() || dataAfterRequest == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (dataAfterRequest.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            if (dataAfterRequest.Buffer == null || dataAfterRequest.Buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map<String, Object> headers;
            synchronized (requestHeadersById) {
                if (!requestHeadersById.containsKey(eventId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                headers = requestHeadersById.get(eventId).Object;
            }

            if (!JalvibexCore.getInstance().getReportConfig().shouldCaptureAnyContentType()) {
                // The key is matched ignoring case; without the header the type is guessed from
                // the request body.
                String contentType = getHeaderIgnoreCase(headers, "Content-Type");
                if (contentType == null) {
                    contentType = guessContentType(dataAfterRequest.Buffer);
                }

                if (contentType == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                }

                // The type must parse and be accepted by isSupportedContentType; otherwise the
                // result is UnsupportedContentType.
                MediaType mediaType = NetworkDefaults.parseMediaType(contentType);
                if (mediaType == null || !NetworkDefaults.isSupportedContentType(new ContentType(mediaType.type(), mediaType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
            }

            // The charset is looked up by the exact key Charset, unlike the case-insensitive
            // Content-Type lookup. A null or empty value leaves the choice to
            // StringUtils.convertToString.
            String charSet = (String) headers.get("Charset");
            if (!StringUtils.isNullOrEmpty(charSet) && !Charset.isSupported(charSet)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            return BodyInfo.fromBody(StringUtils.convertToString(Arrays.copyOf(dataAfterRequest.Buffer, dataAfterRequest.FilledBufferLength), charSet));
        } finally {
            synchronized (requestHeadersById) {
                requestHeadersById.remove(eventId);
            }
        }
    }

    /**
     * An IOException from getResponseCode becomes status 0. That value decides the
     * Complete-or-Errors branch and is reported as the status.
     */
    private static int getResponseCodeSafe(HttpURLConnection connection) {
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ignored) {
            responseCode = 0;
        }

        return responseCode;
    }

    private static String getResponseMessageSafe(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException ignored) {
            return null;
        }
    }

    private static NetworkEventGeneralCustom buildBeforeCustom(HttpURLConnection connection) {
        return new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Before));
    }

    /**
     * Unlike buildResponseCustom, this sets the body info from readResponseBody whatever its
     * reason, including NoContentType.
     */
    private NetworkEventGeneralCustom buildCompleteCustom(HttpURLConnection connection) {
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Complete));
        BodyInfo responseBody = readResponseBody(connection, null);
        result.setBodyInfo(responseBody);

        return result;
    }

    /**
     * Decodes only the filled part of the captured buffer: with a 4096-byte Buffer and
     * FilledBufferLength 120, bytes 0 to 119 become the body. IsExceeded takes precedence over any
     * data present and gives SizeTooLarge.
     */
    private BodyInfo bodyFromBuffer(BufferInfo dataAfterResponse, Charset charSet) {
        if (dataAfterResponse.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        if (dataAfterResponse.Buffer == null || dataAfterResponse.Buffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        return BodyInfo.fromBody(new String(dataAfterResponse.Buffer, 0, dataAfterResponse.FilledBufferLength, charSet));
    }

    /**
     * A connection without input, or a Content-Length of 0, gives None; -1 (unknown length) passes
     * both this test and the size limit below. The charset comes from the media type's parameter,
     * then from a header named Charset, then from the platform default. With a captured buffer the
     * body is decoded from it. Otherwise the connection content is read, and any failure along the
     * way ends in CantReadData.
     */
    private BodyInfo readResponseBody(HttpURLConnection connection, BufferInfo dataAfterResponse) {
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        MediaType mediaType = null;
        if (!JalvibexCore.getInstance().getReportConfig().shouldCaptureAnyContentType()) {
            String contentType = connection.getContentType();
            if (StringUtils.isNullOrEmpty(contentType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            mediaType = NetworkDefaults.parseMediaType(contentType);
            ContentType contentTypes = mediaType == null ? null : new ContentType(mediaType.type(), mediaType.subtype());
            if (!NetworkDefaults.isSupportedContentType(contentTypes)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
        }

        if (connection.getContentLength() > JalvibexCore.getInstance().getMaxDataSize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            Charset charSet = mediaType == null ? null : mediaType.charset();
            if (charSet == null) {
                String charSetName = connection.getHeaderField("Charset");
                if (!StringUtils.isNullOrEmpty(charSetName) && !Charset.isSupported(charSetName)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                charSet = (charSetName == null) ? Charset.defaultCharset() : Charset.forName(charSetName);
            }

            if (dataAfterResponse != null) {
                return bodyFromBuffer(dataAfterResponse, charSet);
            }

            Object connectionContent = connection.getContent();
            BodyEncoding encoding = BodyEncoding.parse(connection.getContentEncoding());
            // StreamContentReader is tried only on API levels below Q. From Q on, content that is
            // an InputStream goes to the mark-and-reset peek in readBody instead.
            if (StreamContentReader.canRead(connectionContent) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return StreamContentReader.read(connectionContent, charSet, encoding);
            }

            if (connectionContent instanceof InputStream) {
                BodyInfo dataFromInputStream = readBody((InputStream) connectionContent, encoding, charSet);
                if (dataFromInputStream != null) {
                    return dataFromInputStream;
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to get json representation of HttpURLConnection content.", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Uses the request properties for Before events and the response header fields for all other
     * types. HttpURLConnection reports the status line under a null key; for Complete that key is
     * renamed to Http-Status-Line(null), while other types keep the null key. A single-item value
     * list is stored as the plain string, so Content-Type [application/json] becomes
     * application/json, while longer lists and null values stay as they are.
     */
    private static Map<String, Object> getHeaders(HttpURLConnection connection, NetworkEventType eventType) {
        final String kHttpStatusLineSuffix = "(null)";
        final String kHttpStatusLinePrefixRequest = "Http-Status-Line" + kHttpStatusLineSuffix;

        Map<String, Object> headers = new HashMap<>();
        Map<String, List<String>> mapHeaders = (eventType == NetworkEventType.Before)
                ? connection.getRequestProperties()
                : connection.getHeaderFields();

        if (mapHeaders == null) {
            return headers;
        }

        for (Map.Entry<String, List<String>> mapHeader : mapHeaders.entrySet()) {
            String key = mapHeader.getKey() != null || eventType != NetworkEventType.Complete
                    ? mapHeader.getKey()
                    : kHttpStatusLinePrefixRequest;

            List<String> values = mapHeader.getValue();
            headers.put(key, values != null && values.size() == 1 ? values.get(0) : values);
        }

        return headers;
    }

    /**
     * Returns the value of the first entry whose key matches ignoring case. A null key never
     * matches, since equalsIgnoreCase returns false for null.
     */
    private static String getHeaderIgnoreCase(Map<String, Object> headers, String name) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return (String) header.getValue();
            }
        }

        return null;
    }

    /**
     * URLConnection.guessContentTypeFromStream sniffs the leading bytes of the request body. A
     * ByteArrayInputStream supports mark, which that method needs.
     */
    private static String guessContentType(byte[] body) {
        try {
            // Returns null when the type cannot be recognised.
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to guess request body content type", e);
        }

        return null;
    }
}
