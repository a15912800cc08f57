package com.jalvibex.library;

import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ConnectionStateToReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

/**
 * Tracks one HttpURLConnection for the wrappers of UrlHandlerWrapper. It copies request and
 * response bodies up to the max body size, posts the before and complete events to NetworkMonitor
 * at most once each, and reports the response body when its stream closes.
 */
public class ConnectionMonitor {
    private static final String TAG = "L0";

    private final HttpURLConnection connection;
    private final boolean debug;
    private final String logTag;

    private MirroredOutputStream requestStream;
    private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();

    private BodyEncoding encoding;
    private LimitedTeeInputStream responseStream;
    private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

    /** Moves Before -> Complete -> Finished. Each step posts one event, so repeat calls do nothing. */
    private ConnectionStateToReport state = ConnectionStateToReport.Before;
    private String requestId;

    public ConnectionMonitor(HttpURLConnection connection, boolean debug, String logTag) {
        this.connection = connection;
        this.debug = debug;
        this.logTag = logTag;
    }

    private static int getMaxSize() {
        return JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
    }

    public OutputStream wrapOutputStream(HttpURLConnection connection) throws IOException {
        // Wrapped only once, so every write lands in the same requestBody buffer.
        if (requestStream == null) {
            requestStream = new MirroredOutputStream(connection.getOutputStream(), getMaxSize());
            requestStream.addMirror(requestBody);
        }
        return requestStream;
    }

    public InputStream wrapInputStream(HttpURLConnection connection) throws IOException {
        if (responseStream == null) {
            InputStream inputStream = connection.getInputStream();
            // A stream the platform already inflates, or one with mark support, is returned as is,
            // and no response body is captured.
            if (inputStream instanceof InflaterInputStream || inputStream.markSupported()) {
                return inputStream;
            }
            // Kept so buildResponseInfo can decode the captured bytes.
            encoding = BodyEncoding.parse(connection.getContentEncoding());
            responseStream = new LimitedTeeInputStream(inputStream, getMaxSize())
                    .setCloseListener(() -> NetworkMonitor.getInstance()
                            .postInputStreamClosedEvent(this.connection, buildResponseInfo(), requestId));
            responseStream.addTap(responseBody);
        }
        return responseStream;
    }

    public void start() {
        try {
            if (state == ConnectionStateToReport.Before) {
                if (debug) {
                    Logger.logDebug(logTag, "start " + System.identityHashCode(this));
                }
                // Advanced before posting, so a throwing post is not retried on the next call.
                state = ConnectionStateToReport.Complete;
                NetworkMonitor.getInstance().postConnectionBeforeEvent(connection, getRequestId());
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(logTag, "Failed to generate 'before' network event.", e);
        }
    }

    public void stop() {
        reportError(null);
    }

    public void reportError(Exception error) {
        try {
            if (state == ConnectionStateToReport.Complete) {
                if (debug) {
                    Logger.logDebug(logTag, "complete " + System.identityHashCode(this));
                }
                state = ConnectionStateToReport.Finished;
                NetworkMonitor.getInstance().postCompleteEvent(connection, buildRequestInfo(), error, getRequestId());
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(logTag, "Failed to generate 'complete' network event.", e);
        }
    }

    private BufferInfo buildRequestInfo() {
        // Null when no output stream was ever requested; an overflowed body keeps only the flag.
        if (requestStream == null) return null;
        return new BufferInfo(requestStream.isLimitReached() ? null : requestBody.toByteArray(),
                requestStream.isLimitReached());
    }

    private BufferInfo buildResponseInfo() {
        if (responseStream == null) return null;
        byte[] body = responseStream.isLimitReached() ? null : responseBody.toByteArray();
        try {
            if (BodyEncoding.hasEncoding(encoding) && body != null && body.length > 0) {
                // Decoded output is capped at the max size; one more byte tells "too large".
                try (InputStream decodeStream = BodyEncodingUtils.getDecodeStream(encoding, body)) {
                    byte[] decoded = new byte[getMaxSize()];
                    int length = 0;
                    int read;
                    while (length < decoded.length
                            && (read = decodeStream.read(decoded, length, decoded.length - length)) > 0) {
                        length += read;
                    }
                    if (length == decoded.length && decodeStream.read(new byte[1]) > 0) {
                        return new BufferInfo(decoded, true);
                    }
                    return new BufferInfo(decoded, length, false);
                }
            }
            return new BufferInfo(body, responseStream.isLimitReached());
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to decode response body from encoding " + encoding, e);
        }
        return new BufferInfo(null, false);
    }

    private String getRequestId() {
        // Created lazily and reused, so the before and complete events share one id.
        if (requestId == null) {
            requestId = UUID.randomUUID().toString();
        }
        return requestId;
    }
}
