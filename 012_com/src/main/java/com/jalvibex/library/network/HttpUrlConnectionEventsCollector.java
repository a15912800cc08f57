/*
 * Turns the lifecycle of an HttpURLConnection into network events that go to
 * NetworkEventsCollector. postBeforeEvent posts a Before event with the request headers, stores
 * that event and the headers under the event id, and so must run before the completion calls.
 * postCompleteEvent posts an Errors or Complete event, then re-posts the stored Before event as a
 * supplement carrying the request body from the captured output buffer. A stored Complete event is
 * re-posted by postInputStreamClosedEvent with the body from the captured input buffer. Each of
 * the three maps is guarded by synchronizing on the map itself and is pruned by age whenever an
 * entry is added.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.util.LogWrapper;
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

import okhttp3.MediaType;

@SuppressWarnings("all")
class HttpUrlConnectionEventsCollector {

    /**
     * Matched against stored request header names without regard to case, so "content-type" is
     * found too.
     */
    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String sLogTag = HttpUrlConnectionEventsCollector.class.getSimpleName();

  // region Fields

    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> mEventIdToRequestHeaderInfoMap = new HashMap<>();
    /**
     * Before events waiting for their request-body supplement, keyed by event id; filled by
     * postBeforeEvent and emptied by postBeforeEventSupplement.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> mEventIdToBeforeEventMap = new HashMap();
    /**
     * Complete events waiting for their response-body supplement; filled only on the
     * normal-response branch of postCompleteEvent and emptied by postInputStreamClosedEvent.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> mEventIdToCompleteEventMap = new HashMap();

  // endregion

  // region Public Methods

    void postCompleteEvent(HttpURLConnection connection, BufferInfo outputStreamInfo, Exception exception, String eventId) {
        // When reading the status throws IOException the value is 0, which then goes through
        // isResponseNormal like any other code.
        int status = getResponseCodeSilently(connection);
        // Errors events are not stored, so a later postInputStreamClosedEvent for this id finds no
        // entry and only logs a warning.
        if (!NetworkEventsShared.isResponseNormal(status) || exception != null) {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
            event.url = getUrl(connection);
            event.status = status;
            event.method = connection.getRequestMethod();
            event.custom = getErrorCustom(connection, exception);
            // Size is the length of the captured body text, or 0 when none was captured.
            event.setSize(event.custom.body == null ? 0 : event.custom.body.length());
            // Null when getResponseMessage throws IOException.
            event.error = getResponseMessageSilently(connection);
            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }
        else {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            event.url = getUrl(connection);
            // Content-Length is only a first value (HttpURLConnection gives -1 when it is
            // unknown); it is replaced below when a body was read.
            event.setSize(connection.getContentLength());
            event.status = status;
            event.method = connection.getRequestMethod();
            event.custom = getCompleteCustom(connection);
            if (event.custom.body != null) {
                event.setSize(event.custom.body.length());
            }
            // A separate NetworkEvent built from this one is stored, so the supplement posted
            // later is a different object from the one posted now.
            putEventToMap(mEventIdToCompleteEventMap, new NetworkEvent(event), eventId);
            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }

        // Runs on both branches, so the request-body supplement follows the Errors event as well
        // as the Complete event.
        postBeforeEventSupplement(connection, outputStreamInfo, eventId);
    }

    void postBeforeEvent(HttpURLConnection connection, String eventId) {
        NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        event.url = getUrl(connection);
        event.method = connection.getRequestMethod();

        NetworkEventGeneralCustom custom = getBeforeCustom(connection);
        // Size follows custom.body and is 0 when it is null.
        event.setSize(custom.body == null ? 0 : custom.body.length());
        event.custom = custom;

        // The request headers saved here are what getRequestBody later reads for Content-Type and
        // Charset; without this step every request body is reported as CantReadData.
        saveContentType(eventId, custom);
        putEventToMap(mEventIdToBeforeEventMap, new NetworkEvent(event), eventId);
        NetworkEventsCollector.getInstance().filterAndPostEvent(event);
    }

    /**
     * The captured buffer is passed as the input-stream info, so getResponseBody decodes that
     * buffer instead of reading the connection content again.
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo outputStreamInfo, String eventId) {
        BodyInfo bodyInfo = getResponseBody(connection, outputStreamInfo);
        // Removing the entry means each Complete event gets at most one supplement; a second call
        // for the same id only warns.
        ObjectWithTimestamp<NetworkEvent> networkEventContainer = getEventAndRemoveFromMap(mEventIdToCompleteEventMap, eventId);
        if (networkEventContainer == null) {
            LogWrapper.warn(sLogTag, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method");
            return;
        }
        NetworkEvent completeEventSupplement = networkEventContainer.Object;

        // Flags this event as an addition to the one already posted under the same id, with the
        // body info filled in.
        completeEventSupplement.isSupplement = true;
        if (completeEventSupplement.custom == null) {
            completeEventSupplement.custom = new NetworkEventGeneralCustom();
        }
        completeEventSupplement.custom.setBodyInfo(bodyInfo);
        NetworkEventsCollector.getInstance().filterAndPostEvent(completeEventSupplement);
    }

  // endregion

  // ------------------------------------------------------

  // region Private Methods

    private static String getUrl(HttpURLConnection connection) {
        // Percent-escapes are decoded, for example "%20" becomes a space; null when the connection
        // has no URL.
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * Android body sources are read through OkHttpEventsCollector with the "Charset" header or the
     * default charset; any other stream goes through readInputStream with the default charset.
     */
    private BodyInfo readErrorStream(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        if (OkHttpEventsCollector.isAndroidBodySource(errorStream)) {
            String charsetName = connection.getHeaderField("Charset");
            // A named but unsupported charset is rejected here, before Charset.forName would throw
            // for it.
            if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            Charset charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);

            try {
                return OkHttpEventsCollector.getBodyString(errorStream, charset);
            }
            catch (Exception ignored) {
            }

            // Null when getBodyString throws; getErrorCustom then leaves the error text unset.
            return null;
        }

        // This returns null for a null stream or one without mark support.
        return readInputStream(errorStream, Charset.defaultCharset());
    }

    private BodyInfo readInputStream(InputStream inputStream, Charset charset) {
        // Without mark support the stream cannot be reset, so reading it would take bytes away
        // from the app.
        if (inputStream == null || !inputStream.markSupported()) {
            return null;
        }

        // The mark limit is in bytes. Bytes are read directly and capped at the limit, so the
        // reset below stays within it.
        inputStream.mark(NetworkEventsShared.MAX_BODY_LENGTH);
        // The stream is never closed, because the app still reads it.
        StringBuilder sb = new StringBuilder();
        // Per call: bodies of several connections can be read on several threads at once.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Bytes are read in chunks of 8192.
        byte[] buffer = new byte[8192];
        int readCount;
        int totalReadCount = 0;
        int bytesLengthPart = NetworkEventsShared.MAX_BODY_LENGTH;
        try {
            // Each read asks for at most the bytes left in the budget: with a limit of 10000, the
            // first read takes up to 8192 and the second at most 1808. The loop also stops when
            // read returns -1 or 0.
            while ((readCount = inputStream.read(buffer, 0, Math.min(buffer.length, bytesLengthPart - totalReadCount))) > 0) {
                bytes.write(buffer, 0, readCount);
                totalReadCount += readCount;
                if (totalReadCount >= bytesLengthPart) {
                    break;
                }
            }
            // Decoding once after all chunks keeps a multi-byte character from being split between
            // two reads.
            sb.append(new String(bytes.toByteArray(), charset));
        }
        catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to read error stream for connection", e);
            // The bytes read before the failure are kept, followed by a notice on a new line when
            // any text came before it.
            sb.append(new String(bytes.toByteArray(), charset));
            if (sb.length() > 0) {
                sb.append(StringUtils.getLineSeparator());
            }
            sb.append("Jalvibex: Failed to read last part of the error stream.");
        }

        if (inputStream != null) {
            try {
                // Returns the stream to the mark so the app reads the body from its start.
                inputStream.reset();
            }
            catch (IOException e) {
                LogWrapper.logException(sLogTag, "Failed to reset connection error stream", e);
            }
        }

        return BodyInfo.fromBody(sb.toString());
    }

    private void postBeforeEventSupplement(HttpURLConnection connection, BufferInfo outputStreamInfo, String eventId) {
        // getRequestBody runs before the lookup, so its finally block clears the stored headers
        // even when no Before event is found.
        BodyInfo bodyInfo = getRequestBody(eventId, connection, outputStreamInfo);
        ObjectWithTimestamp<NetworkEvent> networkEventContainer = getEventAndRemoveFromMap(mEventIdToBeforeEventMap, eventId);
        if (networkEventContainer == null) {
            LogWrapper.warn(sLogTag, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method");
            return;
        }
        NetworkEvent beforeEventSupplement = networkEventContainer.Object;

        beforeEventSupplement.isSupplement = true;
        if (beforeEventSupplement.custom == null) {
            beforeEventSupplement.custom = new NetworkEventGeneralCustom();
        }
        beforeEventSupplement.custom.setBodyInfo(bodyInfo);

        NetworkEventsCollector.getInstance().filterAndPostEvent(beforeEventSupplement);
    }

    /**
     * Get and remove happen under one lock, so two threads cannot both take the same event.
     */
    private ObjectWithTimestamp<NetworkEvent> getEventAndRemoveFromMap(HashMap<String, ObjectWithTimestamp<NetworkEvent>> map, String eventId) {
        ObjectWithTimestamp<NetworkEvent> networkEventContainer;
        synchronized (map) {
            networkEventContainer = map.get(eventId);
            map.remove(eventId);
        }
        return networkEventContainer;
    }

    private void putEventToMap(HashMap<String, ObjectWithTimestamp<NetworkEvent>> map, NetworkEvent event, String eventId) {
        synchronized (map) {
            // The timestamp lets removeOldValuesFromMap drop entries older than
            // KEEP_EVENT_INFOS_PERIOD_MS, so ids whose completion never arrives do not pile up.
            map.put(eventId, new ObjectWithTimestamp<>(System.currentTimeMillis(), event));
            ObjectWithTimestamp.removeOldValuesFromMap(map, NetworkEventsShared.KEEP_EVENT_INFOS_PERIOD_MS);
        }
    }

    private void saveContentType(String eventId, NetworkEventGeneralCustom networkEventGeneralCustom) {
        synchronized (mEventIdToRequestHeaderInfoMap) {
            ObjectWithTimestamp<Map<String, Object>> container =
                    new ObjectWithTimestamp<>(System.currentTimeMillis(), networkEventGeneralCustom.headers);
            mEventIdToRequestHeaderInfoMap.put(eventId, container);
            ObjectWithTimestamp.removeOldValuesFromMap(mEventIdToRequestHeaderInfoMap, NetworkEventsShared.KEEP_EVENT_INFOS_PERIOD_MS);
        }
    }

    private NetworkEventGeneralCustom getErrorCustom(HttpURLConnection connection, Exception exception) {
        // The headers are response headers; the error text comes from the exception when one is
        // given, otherwise from the error stream.
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(getHeadersMap(connection, NetworkEventType.Complete));

        if (exception != null) {
            custom.setError(IOUtils.fromExceptionToString(exception));
        }
        else {
            BodyInfo errorBodyInfo = readErrorStream(connection);
            if (errorBodyInfo != null && errorBodyInfo.Body != null) {
                custom.setError(errorBodyInfo.Body);
            }
        }

        BodyInfo bodyInfo = getResponseBody(connection, null);
        // A missing content type is not attached to error events; bodies and all other reasons are
        // kept.
        if (bodyInfo.NoBodyReason != NoBodyReason.NoContentType) {
            custom.setBodyInfo(bodyInfo);
        }

        return custom;
    }

    private BodyInfo getRequestBody(String eventId, HttpURLConnection connection, BufferInfo outputStreamInfo) {

        try {
            // No output enabled or no captured buffer means there is no request body to report.
            if (!connection.getDoOutput() || outputStreamInfo == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            if (outputStreamInfo.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            if (outputStreamInfo.Buffer == null || outputStreamInfo.Buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map<String, Object> requestInfoMap;
            synchronized (mEventIdToRequestHeaderInfoMap) {
                // The header entry is missing when postBeforeEvent never ran for this id or the
                // entry was pruned by age.
                if (!mEventIdToRequestHeaderInfoMap.containsKey(eventId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }
                requestInfoMap = mEventIdToRequestHeaderInfoMap.get(eventId).Object;
            }
            // The header name is matched ignoring case; without it the type is guessed from the
            // request body.
            String contentTypeString = null;
            for (Map.Entry<String, Object> header : requestInfoMap.entrySet()) {
                // If several header names match, the last one in the map's iteration order wins.
                if (CONTENT_TYPE_HEADER_NAME.equalsIgnoreCase(header.getKey())) contentTypeString = (String)header.getValue();
            }
            if (contentTypeString == null) {
                // guessContentTypeFromStream inspects the leading bytes of the body.
                contentTypeString = guessContentTypeFromBufferSilently(outputStreamInfo.Buffer);
            }
            if (contentTypeString == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            MediaType mediaType = NetworkEventsShared.parseMediaTypeSilently(contentTypeString);
            if (mediaType == null || !NetworkEventsShared.isSupportedMediaType(new ContentType(mediaType.type(), mediaType.subtype()))) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            // Unlike Content-Type, the "Charset" key is looked up with exact case.
            String clientCharset = (String)requestInfoMap.get("Charset");
            if (!StringUtils.isNullOrEmpty(clientCharset) && !Charset.isSupported(clientCharset)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            // Only the first FilledBufferLength bytes hold data, so the rest of the buffer is cut
            // off.
            return BodyInfo.fromBody(StringUtils.convertToString(Arrays.copyOf(outputStreamInfo.Buffer, outputStreamInfo.FilledBufferLength), clientCharset));
        }
        finally {
            // Runs on every return path, so the headers for an id are consumed by one call.
            synchronized (mEventIdToRequestHeaderInfoMap) {
                mEventIdToRequestHeaderInfoMap.remove(eventId);
            }
        }
    }

    private static int getResponseCodeSilently(HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        }
        catch (IOException e) {
            return 0;
        }
    }

    @SuppressWarnings("all")
    private static String getResponseMessageSilently(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        }
        catch (IOException ignored) {
            return null;
        }
    }

    private static NetworkEventGeneralCustom getBeforeCustom(HttpURLConnection connection) {
        return new NetworkEventGeneralCustom(getHeadersMap(connection, NetworkEventType.Before));
    }

    private NetworkEventGeneralCustom getCompleteCustom(HttpURLConnection connection) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(getHeadersMap(connection, NetworkEventType.Complete));
        custom.setBodyInfo(getResponseBody(connection, null));

        return custom;
    }

    /**
     * Decodes a body already captured by a stream wrapper, reporting SizeTooLarge when the capture
     * overflowed.
     */
    private BodyInfo getResponseBody(BufferInfo inputStreamInfo, Charset charset) {
        if (inputStreamInfo.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }
        if (inputStreamInfo.Buffer == null || inputStreamInfo.Buffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }
        return BodyInfo.fromBody(new String(inputStreamInfo.Buffer, 0, inputStreamInfo.FilledBufferLength, charset));
    }

    private BodyInfo getResponseBody(HttpURLConnection connection, BufferInfo inputStreamInfo) {
        // An unknown length (-1) passes here; only a declared length of 0 ends the check early.
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        String contentTypeString = connection.getContentType();
        if (contentTypeString == null) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
        }

        MediaType mediaType = NetworkEventsShared.parseMediaTypeSilently(contentTypeString);
        ContentType contentType = mediaType == null ? null : new ContentType(mediaType.type(), mediaType.subtype());
        // A type that cannot be parsed gives a null ContentType, which isSupportedMediaType judges
        // here.
        if (!NetworkEventsShared.isSupportedMediaType(contentType)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        }

        // An unknown length (-1) is not treated as too large here.
        if (connection.getContentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            // A charset parameter such as "application/json; charset=utf-8" wins; otherwise the
            // "Charset" header is used, then the platform default.
            Charset charset = mediaType.charset();
            if (charset == null) {
                String charsetName = connection.getHeaderField("Charset");
                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
            }
            // A captured buffer is preferred over reading the connection content.
            if (inputStreamInfo != null) {
                return getResponseBody(inputStreamInfo, charset);
            }

            Object content = connection.getContent();
            if (OkHttpEventsCollector.isAndroidBodySource(content)) {
                return OkHttpEventsCollector.getBodyString(content, charset);
            }

            if (content instanceof InputStream) {
                BodyInfo result = readInputStream((InputStream)content, charset);
                if (result != null) {
                    return result;
                }
            }
        }
        catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to get json representation of HttpURLConnection content.", e);
        }

        // Reached when any step above throws, or when the content is neither a body source nor a
        // readable stream.
        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    private static Map<String, Object> getHeadersMap(HttpURLConnection connection, NetworkEventType networkEventType) {
        // HttpURLConnection lists the status line under a null key in its response headers; that
        // key is renamed only for Complete (response) headers.
        String NULL_KEY_REPLACEMENT = "Http-Status-Line(null)";
        Map<String, Object> headersMap = new HashMap<>();
        Map<String, List<String>> headerFields = networkEventType == NetworkEventType.Before ?
                connection.getRequestProperties() :
                connection.getHeaderFields();
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                String key = entry.getKey() == null && networkEventType == NetworkEventType.Complete ?
                        NULL_KEY_REPLACEMENT :
                        entry.getKey();
                List<String> values = entry.getValue();
                // A one-item list is unwrapped, so ["gzip"] is stored as "gzip"; empty or longer
                // lists stay lists and a null list stays null.
                boolean isSingle = values != null && values.size() == 1;
                headersMap.put(key, isSingle ? values.get(0) : values);
            }
        }

        return headersMap;
    }

    /**
     * Returns null when no type is recognised.
     */
    private static String guessContentTypeFromBufferSilently(byte[] buffer) {
        try {
            // ByteArrayInputStream supports mark and reset, which guessContentTypeFromStream needs
            // to look at the first bytes.
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(buffer));
        }
        catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to guess request body content type", e);
        }

        return null;
    }

// endregion

  // ------------------------------------------------------

}
