/*
 * Records an HttpURLConnection's request and response bodies and posts its lifecycle events to
 * NetworkLogger. The output and input streams are each wrapped at most once, and their bytes go
 * into in-memory buffers capped at the core's max data size. The request body is sent with the
 * complete event. The response body is sent when the wrapped response stream reports that it has
 * closed, and it is decoded first when it has a content encoding. A state field moves from Before
 * to Complete to Finished, so the before event is posted once and the complete event can only
 * follow it.
 */
package com.jalvibex.library.network;

import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ConnectionStateToReport;
import com.jalvibex.library.util.ByteUtils;
import com.jalvibex.library.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

class HttpUrlConnectionTracker {
    private static final String TAG = HttpUrlConnectionTracker.class.getSimpleName();

    private final HttpURLConnection connection;
    private final boolean debug;
    private final String logTag;

    /**
     * Created on the first wrapOutputStream call and reused after that; while it is null no
     * request body was written, so buildRequestInfo returns null.
     */
    private RequestBodyStream requestStream;
    private ByteArrayOutputStream requestBody = new ByteArrayOutputStream();

    private BodyEncoding encoding;
    private ResponseBodyStream responseStream;
    private ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

    /**
     * Before means nothing is posted yet; Complete means the before event went out and the
     * complete event is still due; Finished means both were posted.
     */
    private ConnectionStateToReport state = ConnectionStateToReport.Before;
    private String requestId;

    /**
     * One-byte scratch array that buildResponseInfo uses to check whether the decoded stream has
     * more data past the cap.
     */
    private final byte[] buffer = new byte[1];

    HttpUrlConnectionTracker(HttpURLConnection connection, boolean debug, String logTag) {
        this.connection = connection;
        this.debug = debug;
        this.logTag = logTag;
    }

    OutputStream wrapOutputStream(HttpURLConnection connection) throws IOException {
        // Later calls return the same wrapper, so the connection's output stream is fetched and
        // wrapped only once.
        if (requestStream == null) {
            requestStream = new RequestBodyStream(connection.getOutputStream())
                    .setMaxSize(JalvibexCore.getInstance().getMaxDataSize());
            requestStream.setBuffer(requestBody);
        }
        return requestStream;
    }

    InputStream wrapInputStream(HttpURLConnection connection) throws IOException {
        if (responseStream == null) {
            InputStream inputStream = connection.getInputStream();

            // The stream is wrapped only if it lacks mark support and is either not compressed or
            // running on API level Q or later. Otherwise the raw stream is returned and
            // responseStream stays null, so a later call fetches the stream again and no response
            // body is reported.
            if ((!NetworkUtils.isCompressedStream(inputStream) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !inputStream.markSupported()) {
                // Kept so buildResponseInfo can decode the captured bytes once the stream closes.
                encoding = BodyEncoding.parse(connection.getContentEncoding());

                responseStream = new ResponseBodyStream(inputStream)
                        .setMaxSize(JalvibexCore.getInstance().getMaxDataSize())
                        .setListener(responseListener);
                responseStream.setBuffer(responseBody);

                return responseStream;
            }

            return inputStream;
        }

        return responseStream;
    }

    void postBeforeEvent() {
        try {
            if (state == ConnectionStateToReport.Before) {
                if (debug) {
                    Logger.debug(logTag, "postBeforeEvent " + System.identityHashCode(HttpUrlConnectionTracker.this));
                }

                // The state moves forward before posting, so a failing post is not retried and the
                // complete event can still follow.
                this.state = ConnectionStateToReport.Complete;
                NetworkLogger.getInstance().postBeforeEvent(connection, getRequestId());
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(logTag, "Failed to generate 'before' network event.", e);
        }
    }

    void finish() {
        postCompleteEvent(null);
    }

    void postCompleteEvent(Exception errorInfo) {
        try {
            if (state == ConnectionStateToReport.Complete) {
                if (debug) {
                    Logger.debug(logTag, "postCompleteEvent " + System.identityHashCode(HttpUrlConnectionTracker.this));
                }
                state = ConnectionStateToReport.Finished;
                // Only the request body goes with this event; the response body is reported on its
                // own by the stream-closed listener.
                NetworkLogger.getInstance().postCompleteEvent(connection, buildRequestInfo(), errorInfo, getRequestId());
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(logTag, "Failed to generate 'complete' network event.", e);
        }
    }

    private BufferInfo buildRequestInfo() {
        if (requestStream == null) return null;

        // An overflowed body is sent as null bytes with the overflow flag set, so a truncated
        // capture is not passed off as the whole body.
        return new BufferInfo(
                requestStream.isOverflowed() ? null : requestBody.toByteArray(),
                requestStream.isOverflowed()
        );
    }

    private BufferInfo buildResponseInfo() {
        if (responseStream == null) return null;

        byte[] body = responseStream.isOverflowed() ? null : responseBody.toByteArray();
        try {
            // Decoding is skipped when there is no encoding, no bytes, or the raw capture
            // overflowed; in those cases the raw bytes go out unchanged, or null if they
            // overflowed.
            if (BodyEncoding.hasEncoding(encoding) && !ByteUtils.isEmpty(body) && !responseStream.isOverflowed()) {
                InputStream encodedStream = BodyEncodingUtils.getDecodeStream(encoding, body);
                try {
                    // Decoded output is capped at the max size. With max 1024 and 1500 decoded bytes,
                    // the reads fill all 1024 bytes and the probe finds more, so the body is flagged
                    // as overflowed.
                    byte[] decoded = new byte[JalvibexCore.getInstance().getMaxDataSize()];
                    int length = 0;
                    int count;
                    while (length < decoded.length
                            && (count = encodedStream.read(decoded, length, decoded.length - length)) > 0) {
                        length += count;
                    }
                    if (length == decoded.length && encodedStream.read(buffer) > 0) {
                        return new BufferInfo(decoded, true);
                    } else {
                        // Example: with a max of 1024 and 800 decoded bytes, the loop stops at
                        // length 800 when read returns no more, so 800 bytes are reported;
                        // overflowed is false here because the outer check already ruled out an
                        // overflowed capture.
                        return new BufferInfo(decoded, length, responseStream.isOverflowed());
                    }
                } finally {
                    encodedStream.close();
                }
            } else {
                return new BufferInfo(body, responseStream.isOverflowed());
            }
        } catch (IOException e) {
            Logger.error(TAG, "Failed to decode response body from encoding " + encoding, e);
        }

        // Reached only when decoding throws IOException; the event still goes out, with no body
        // and no overflow flag.
        return new BufferInfo(null, false);
    }

    private String getRequestId() {
        // Created on first use and then kept, so the before and complete events share one id.
        if (requestId == null) {
            requestId = UUID.randomUUID().toString();
        }
        return requestId;
    }

    /**
     * Called by the wrapped response stream when it closes, and builds the body info from what the
     * buffer holds at that moment. It reads the requestId field directly rather than calling
     * getRequestId, so the id here is null if neither the before event nor the complete event has
     * run.
     */
    private final ResponseBodyStream.Listener responseListener = new ResponseBodyStream.Listener() {
        @Override
        public void onStreamClosed() {
            NetworkLogger.getInstance().postInputStreamClosedEvent(connection, buildResponseInfo(), requestId);
        }
    };
}
