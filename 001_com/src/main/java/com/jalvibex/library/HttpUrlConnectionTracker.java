/*
 * Records an HttpURLConnection request as a chain of dispatched network events. reportRequestStart
 * sends a Before event, stores the request headers and keeps a copy of the event. reportCompletion
 * sends a Complete or Errors event, then resends the Before copy as a supplement that carries the
 * request body. postInputStreamClosedEvent later resends a stored Complete copy as a supplement
 * that carries the response body read from the captured buffer. Three maps keyed by buildId hold
 * state between these calls: each is locked on itself, an entry is removed when taken, and old
 * entries are pruned on every put. If the calls come out of order, the later call finds no entry
 * and only logs a warning.
 */
package com.jalvibex.library;

import android.net.Uri;

import com.jalvibex.library.network.NetworkEventsShared;
import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.MediaType;

class HttpUrlConnectionTracker {
    private static final String TAG = "L0";

    /**
     * buildId to a timestamped header map from the Before event; written by storeRequestHeaders,
     * read and always removed by getRequestBodyInfo.
     */
    private final HashMap requestHeaders = new HashMap();
    /**
     * buildId to a timestamped copy of the Before event, taken once by postBeforeEventSupplement.
     */
    private final HashMap beforeEventMap = new HashMap();
    /**
     * buildId to a timestamped copy of a successful Complete event, taken once by
     * postInputStreamClosedEvent.
     */
    private final HashMap completeEventMap = new HashMap();

    HttpUrlConnectionTracker() {

    }

    /**
     * Percent-decodes the full URL; null when the connection has no URL, and that null reaches
     * ContentUtils.isNotDataUri in the callers.
     */
    private static String getUrl(HttpURLConnection connection) {
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * A buffered source is read through NetworkEventReporter, using the charset named by the
     * Charset header or else the platform default; an unsupported name gives UnsupportedCharset
     * and any read exception gives null. Any other stream goes to readBody undecoded, which gives
     * null for a null or non-markable stream.
     */
    private BodyInfo getErrorBody(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();

        if (NetworkEventReporter.isRealBufferedSource(errorStream)) {
            String charset = connection.getHeaderField("Charset");
            if (!StringUtils.isNullOrEmpty(charset)) {
                if (!Charset.isSupported(charset)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            Charset actualCharset = StringUtils.isNullOrEmpty(charset) ? Charset.defaultCharset() : Charset.forName(charset);

            try {
                return NetworkEventReporter.readReflectedBody(errorStream, actualCharset, null);
            } catch (Exception ex) {
                return null;
            }
        }

        return readBody(errorStream, BodyEncoding.None, Charset.defaultCharset());
    }

    /**
     * Requires a markable stream, because the bytes read here are rewound afterwards with reset.
     * Copies up to the configured max body size through an optional gzip or deflate decoder and
     * then decodes the bytes with charset. On an IOException the part already read is kept and a
     * notice line is appended.
     */
    private BodyInfo readBody(InputStream source, BodyEncoding encoding, Charset charset) {
        if (source == null || !source.markSupported()) {
            return null;
        }

        int bufferSize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();

        source.mark(bufferSize);

        StringBuilder builder = new StringBuilder();
        // Per call: one tracker serves every connection, and bodies can be read on several threads.
        byte[] buffer = new byte[8 * 1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            InputStream stream = decodeStream(source, encoding);

            // With a max size of 20000 the reads ask for 8192, 8192 and then min(8192, 3616) =
            // 3616 bytes, so total reaches 20000 and the loop breaks.
            int total = 0;
            int read = 0;
            // At most the mark limit is read, in bytes, so the reset below can rewind. A max body
            // size of 0 reads nothing.
            while ((read = stream.read(buffer, 0, Math.min(buffer.length, bufferSize - total))) > 0) {
                bytes.write(buffer, 0, read);

                total += read;

                if (total >= bufferSize) {
                    break;
                }
            }
            builder.append(new String(bytes.toByteArray(), charset));
        } catch (IOException ex) {
            Logger.logError(TAG, "Failed to read error stream for connection", ex);
            // The partial text is kept, and a line separator goes before the notice only if some
            // text was read.
            builder.append(new String(bytes.toByteArray(), charset));

            if (builder.length() > 0) {
                builder.append(StringUtils.getLineSeparator());
            }
            builder.append("Jalvibex: Failed to read last part of the error stream.");
        }

        try {
            // Rewinds the source to the mark, so the next reader starts where this method began; a
            // failed reset is only logged and the text is still returned.
            source.reset();
        } catch (IOException ex) {
            Logger.logError(TAG, "Failed to reset connection error stream", ex);
        }

        return BodyInfo.fromBody(builder.toString());
    }

    /**
     * Gzip and deflate get a decoding wrapper and any other encoding returns the source unchanged;
     * GZIPInputStream reads the gzip header in its constructor, so it can throw here.
     */
    private static InputStream decodeStream(InputStream source, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            return new GZIPInputStream(source);
        }

        if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(source);
        }

        return source;
    }

    /**
     * The request body is computed before the take because getRequestBodyInfo always removes this
     * buildId's stored headers, even when no Before copy is found. A missing copy (no
     * reportRequestStart, a data URI, or an entry pruned after the keep period) is logged and
     * nothing is sent.
     */
    private void postBeforeEventSupplement(HttpURLConnection connection, BufferInfo bufferInfo, String buildId) {
        BodyInfo requestBody = getRequestBodyInfo(buildId, connection, bufferInfo);

        ObjectWithTimestamp eventObjectWithTimestamp = takeFromMap(beforeEventMap, buildId);

        if (eventObjectWithTimestamp == null) {
            Logger.logWarning(TAG, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method");
            return;
        }

        NetworkEvent eventToSendWithEndTime = (NetworkEvent) eventObjectWithTimestamp.Object;
        eventToSendWithEndTime.isSupplement = true;

        if (eventToSendWithEndTime.custom == null) {
            eventToSendWithEndTime.custom = new NetworkEventGeneralCustom();
        }

        eventToSendWithEndTime.custom.setBodyInfo(requestBody);

        NetworkMonitor.getInstance().dispatchEvent(eventToSendWithEndTime);
    }


    /**
     * Get and remove happen under one lock, so each stored entry is handed out at most once;
     * returns null when the key is absent.
     */
    private ObjectWithTimestamp takeFromMap(HashMap map, String buildId) {
        ObjectWithTimestamp result;

        synchronized (map) {
            result = (ObjectWithTimestamp)map.get(buildId);
            map.remove(buildId);
        }

        return result;
    }

    /**
     * Each put stamps the entry with the current time and, under the same lock, prunes entries
     * older than the keep period.
     */
    private void putEventInMap(HashMap map, NetworkEvent event, String buildId) {
        synchronized (map) {
            map.put(buildId, new ObjectWithTimestamp<NetworkEvent>(System.currentTimeMillis(), event));

            // 6 hours
            ObjectWithTimestamp.removeOldValuesFromMap(map, NetworkEventsShared.KEEP_EVENT_INFOS_PERIOD_MS);
        }
    }

    /**
     * Stores a reference to custom.headers, which collectHeaders built, and prunes old entries the
     * same way the event maps do.
     */
    private void storeRequestHeaders(String buildId, NetworkEventGeneralCustom custom) {
        synchronized (requestHeaders) {
            ObjectWithTimestamp<Map> value = new ObjectWithTimestamp(System.currentTimeMillis(), custom.headers);
            requestHeaders.put(buildId, value);
            ObjectWithTimestamp.removeOldValuesFromMap(requestHeaders, NetworkEventsShared.KEEP_EVENT_INFOS_PERIOD_MS);
        }
    }

    /**
     * With an exception, the error is its stack trace and the body comes from the normal response
     * path. Without one, the error stream is tried first: if it yields body text, that text and
     * the response message ("" if reading it throws) are used and the method returns. Otherwise
     * getResponseBodyInfo is used, and its result is dropped only when the reason is
     * NoContentType.
     */
    private NetworkEventGeneralCustom createErrorCustom(HttpURLConnection connection,
                                                        Exception ex) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Complete));

        if (ex != null) {
            custom.setError(StreamUtils.stackTraceToString(ex));
        } else {
            BodyInfo body = getErrorBody(connection);
            if (body != null && body.Body != null) {
                custom.setBodyInfo(body);

                String responseMessage;
                try {
                    responseMessage = connection.getResponseMessage();
                } catch (Exception ioException) {
                    responseMessage = "";
                }
                custom.setError(responseMessage);

                return custom;
            }
        }

        BodyInfo body = getResponseBodyInfo(connection, null);
        if (body != null && body.NoBodyReason != NoBodyReason.NoContentType) {
            custom.setBodyInfo(body);
        }

        return custom;
    }

    /**
     * Checks run in order: no output or no buffer gives None, an overflowed buffer gives
     * SizeTooLarge, an empty buffer gives None, missing headers give CantReadData, then the
     * content type and charset are checked. The finally block removes the headers on every path,
     * so a repeat call with a filled buffer gives CantReadData.
     */
    private BodyInfo getRequestBodyInfo(String buildId, HttpURLConnection connection, BufferInfo bufferInfo) {
        try {
            if (!connection.getDoOutput() || bufferInfo == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (bufferInfo.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            if (bufferInfo.Buffer == null || bufferInfo.Buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map headers;
            synchronized (requestHeaders) {
                if (!requestHeaders.containsKey(buildId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                ObjectWithTimestamp value = (ObjectWithTimestamp)requestHeaders.get(buildId);
                headers = (Map)value.Object;
            }

            if (!JalvibexCore.getInstance().getOptions().isRecordHttpBodyWithoutType()) {
                // The header name is matched ignoring case.
                String contentType = null;
                for (Object name : headers.keySet()) {
                    if ("Content-Type".equalsIgnoreCase((String)name)) contentType = (String)headers.get(name);
                }
                if (contentType == null) {
                    // Falls back to sniffing the request body; null on no match.
                    contentType = guessContentType(bufferInfo.Buffer);
                }

                if (contentType == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                }

                // okhttp parses the value; an unparseable type or a non-text type gives
                // UnsupportedContentType.
                okhttp3.MediaType mediaType = ContentUtils.parseMediaType(contentType);
                if (mediaType == null || !ContentUtils.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
            }

            // The charset key is matched exactly, unlike Content-Type; a missing charset reaches
            // StringUtils.decodeBytes as null.
            String charset = (String)headers.get("Charset");
            if (!StringUtils.isNullOrEmpty(charset)) {
                if (!Charset.isSupported(charset)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            return BodyInfo.fromBody(StringUtils.decodeBytes(bufferInfo.Buffer, charset));
        } finally {
            synchronized (requestHeaders) {
                requestHeaders.remove(buildId);
            }
        }
    }

    /**
     * Returns 0 when reading the response code throws IOException.
     */
    private static int getStatusCode(HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Returns null when reading the message throws IOException.
     */
    private static String getResponseMessage(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Carries only the request properties; the request body follows later in the Before
     * supplement.
     */
    private static NetworkEventGeneralCustom createBeforeCustom(HttpURLConnection connection) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Before));

        return custom;
    }

    /**
     * Response headers plus a body read directly from the connection content, since no buffer is
     * passed.
     */
    private NetworkEventGeneralCustom createCompleteCustom(HttpURLConnection connection) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Complete));
        custom.setBodyInfo(getResponseBodyInfo(connection, null));

        return custom;
    }

    /**
     * An overflowed buffer is reported before its contents are looked at. Only the first
     * FilledBufferLength bytes are decoded, so a 4096-byte array with FilledBufferLength 120 gives
     * a string decoded from 120 bytes.
     */
    private BodyInfo bodyFromBuffer(BufferInfo buffer, Charset charset) {
        if (buffer.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        byte[] bodyBuffer = buffer.Buffer;
        if (bodyBuffer == null || bodyBuffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        String body = new String(bodyBuffer, 0, buffer.FilledBufferLength, charset);

        return BodyInfo.fromBody(body);
    }

    /**
     * Gates run in order: no input, or a declared length of 0, gives None (an unknown length of -1
     * passes both length checks). Next comes the text-type check unless bodies without a type are
     * recorded, then the max size. The charset comes from the media type parameter, then the
     * Charset header, then the platform default. Without a buffer the connection content is read
     * reflectively or through readBody, and any other content gives CantReadData. Any exception
     * gives CantReadData.
     */
    private BodyInfo getResponseBodyInfo(HttpURLConnection connection, BufferInfo bufferInfo) {
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        okhttp3.MediaType mediaType = null;

        if (!JalvibexCore.getInstance().getOptions().isRecordHttpBodyWithoutType()) {
            String contentTypeString = connection.getContentType();
            if (StringUtils.isNullOrEmpty(contentTypeString)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            mediaType = ContentUtils.parseMediaType(contentTypeString);

            ContentType contentType = mediaType == null ? null : new ContentType(mediaType.type(), mediaType.subtype());

            if (!ContentUtils.isTextContent(contentType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
        }

        if (connection.getContentLength() > JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            // For "text/plain; charset=UTF-8" the charset is UTF-8 and the Charset header is not
            // consulted.
            Charset charset = mediaType == null ? null : mediaType.charset();
            if (charset == null) {
                String charsetName = connection.getHeaderField("Charset");
                if (!StringUtils.isNullOrEmpty(charsetName)) {
                    if (!Charset.isSupported(charsetName)) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                }

                charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
            }

            if (bufferInfo == null) {
                BodyInfo body = null;
                Object content = connection.getContent();
                BodyEncoding encoding = BodyEncoding.parse(connection.getContentEncoding());

                if (NetworkEventReporter.isRealBufferedSource(content)) {
                    body = NetworkEventReporter.readReflectedBody(content, charset, encoding);
                } else if (content instanceof InputStream) {
                    body = readBody((InputStream)content, encoding, charset);
                }

                if (body != null) {
                    return body;
                }

                return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
            }

            return bodyFromBuffer(bufferInfo, charset);

        } catch (Exception ex) {
            Logger.logError(TAG, "Failed to get json representation of HttpURLConnection content.", ex);

            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * Before reads the request properties, which HttpURLConnection refuses with
     * IllegalStateException once connected, so this must run before connecting. Complete reads the
     * response header fields. A one-element list is flattened to its value, so Accept [a] becomes
     * "a", while null, empty or multi-value lists are kept as they are.
     */
    private static Map collectHeaders(HttpURLConnection connection, NetworkEventType eventType) {
        Map headers = new HashMap();

        Map originalHeaders;
        if (eventType == NetworkEventType.Before) {
            originalHeaders = connection.getRequestProperties();
        } else {
            originalHeaders = connection.getHeaderFields();
        }

        if (originalHeaders != null) {
            for (Object entry : originalHeaders.entrySet()) {
                Map.Entry header = (Map.Entry)entry;

                String headerName;

                // HttpURLConnection stores the status line under a null key in getHeaderFields,
                // and here it is given a fixed name.
                if (header.getKey() == null && eventType == NetworkEventType.Complete) {
                    // special case
                    headerName = "Http-Status-Line(null)";
                } else {
                    headerName = (String)header.getKey();
                }

                List headerValues = (List)header.getValue();

                final Object headerValue;
                if (headerValues == null || headerValues.size() != 1) {
                    headerValue = headerValues;
                } else {
                    headerValue = headerValues.get(0);
                }

                headers.put(headerName, headerValue);
            }
        }

        return headers;
    }

    /**
     * Sniffs the type from the leading bytes of the body; null when nothing matches or reading
     * fails.
     */
    private static String guessContentType(byte[] body) {
        try {
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        } catch (IOException ex) {
            Logger.logError(TAG, "Failed to guess request body content type", ex);
            return null;
        }
    }

    /**
     * data: URIs are skipped. A failed status or an exception gives an Errors event that is not
     * stored, so no body supplement follows. Success gives a Complete event, and a separate
     * instance is stored for postInputStreamClosedEvent. The Before supplement is sent in both
     * cases.
     */
    void reportCompletion(HttpURLConnection connection, BufferInfo bufferInfo, Exception ex, String buildId) {
        String uri = getUrl(connection);

        if (!ContentUtils.isNotDataUri(uri)) {
            return;
        }

        int responseCode = getStatusCode(connection);

        // A status outside success or redirect, or any exception, takes the Errors branch even
        // when a status was read.
        if (!ContentUtils.isSuccessOrRedirectCode(responseCode) || ex != null) {
            NetworkEvent event = new NetworkEvent(buildId, NetworkEventType.Errors.toString());

            event.url = uri;
            event.status = responseCode;
            event.method = connection.getRequestMethod();

            event.custom = createErrorCustom(connection, ex);
            // Size is the length of the recorded error text, or 0 when there is none.
            event.setSize((event.custom.body == null) ? 0 : event.custom.body.length());

            event.error = getResponseMessage(connection);

            NetworkMonitor.getInstance().dispatchEvent(event);
        } else {
            NetworkEvent event = new NetworkEvent(buildId, NetworkEventType.Complete.toString());

            event.url = uri;
            // Starts as the declared content length (possibly -1) and is replaced by the body text
            // length when a body string was recorded.
            event.setSize(connection.getContentLength());
            event.status = responseCode;
            event.method = connection.getRequestMethod();

            event.custom = createCompleteCustom(connection);
            if (event.custom.body != null) {
                event.setSize(event.custom.body.length());
            }

            putEventInMap(completeEventMap, new NetworkEvent(event), buildId);

            NetworkMonitor.getInstance().dispatchEvent(event);
        }

        postBeforeEventSupplement(connection, bufferInfo, buildId);
    }

    /**
     * Data URIs are skipped. The headers are stored for getRequestBodyInfo and a copy of the event
     * is kept for postBeforeEventSupplement, both before the original is dispatched.
     */
    void reportRequestStart(HttpURLConnection connection, String buildId) {
        String uri = getUrl(connection);

        if (!ContentUtils.isNotDataUri(uri)) {
            return;
        }

        NetworkEvent event = new NetworkEvent(buildId, NetworkEventType.Before.toString());

        event.url = uri;
        event.method = connection.getRequestMethod();

        event.custom = createBeforeCustom(connection);
        event.setSize((event.custom.body == null) ? 0 : event.custom.body.length());

        storeRequestHeaders(buildId, event.custom);

        putEventInMap(beforeEventMap, new NetworkEvent(event), buildId);

        NetworkMonitor.getInstance().dispatchEvent(event);
    }

    /**
     * The response body is computed before the take. Only successful completions are stored, so
     * after an Errors event, a skipped reportCompletion, or a second call for the same buildId,
     * nothing is sent.
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo bufferInfo, String buildId) {
        String uri = getUrl(connection);

        if (!ContentUtils.isNotDataUri(uri)) {
            return;
        }

        BodyInfo responseBodyInfo = getResponseBodyInfo(connection, bufferInfo);

        ObjectWithTimestamp eventObjectWithTimestamp = takeFromMap(completeEventMap, buildId);
        if (eventObjectWithTimestamp == null) {
            Logger.logWarning(TAG, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method");
            return;
        }

        NetworkEvent eventToSendWithBodyInfo = (NetworkEvent) eventObjectWithTimestamp.Object;
        eventToSendWithBodyInfo.isSupplement = true;

        if (eventToSendWithBodyInfo.custom == null) {
            eventToSendWithBodyInfo.custom = new NetworkEventGeneralCustom();
        }

        eventToSendWithBodyInfo.custom.setBodyInfo(responseBodyInfo);

        NetworkMonitor.getInstance().dispatchEvent(eventToSendWithBodyInfo);
    }
}
