/*
 * Contract for a captured network event: an id, request details, response status, error text and
 * body, plus three enums that map between constants and wire strings. Every setter is a default
 * no-op, so an implementation that does not override one silently drops the value. Getters marked
 * @Nullable may return null, while getSize and getResponseCode return plain primitives.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ObjectUtils;

import java.util.Map;

@Keep
public interface NetworkEvent extends Event {
    @NonNull
    String getId();

    @Nullable
    String getMechanism();

    @Nullable
    String getUrl();

    default void setUrl(@Nullable String url) {
    }

    @Nullable
    String getBody();

    default void setBody(@Nullable String body) {
    }

    long getSize();

    @Nullable
    String getErrorShortMessage();
    default void setErrorShortMessage(@Nullable String errorShortMessage) {
    }

    @Nullable
    String getErrorDescription();

    default void setErrorDescription(@Nullable String errorDescription) {
    }

    @Nullable
    Map<String, String> getHeaders();

    default void setHeaders(@Nullable Map<String, String> headers) {
    }

    @Nullable
    String getMethod();

    @Nullable
    NetworkBodyAbsenceReason getBodyAbsenceReason();

    default void setBodyAbsenceReason(@Nullable NetworkBodyAbsenceReason reason) {
    }

    default void setBodyByteSize(int size) {
    }

    int getResponseCode();

    default void setResponseCode(int responseCode) {
    }

    @Nullable
    String getStatusText();

    default void setStatusText(@Nullable String statusText) {
    }

    @Nullable
    NetworkEventStage getEventType();

    @Nullable
    WebSocketEventType getWebSocketEventType();

    /**
     * Reason a body is missing; three constants share one string, so mapping a string back cannot
     * tell them apart.
     */
    enum NetworkBodyAbsenceReason {
        None(null),
        NoData("no_data"),
        SizeTooLarge("size_too_large"),
        UnsupportedContentType("unsupported_content_type"),
        NoContentType("no_content_type"),
        CantReadData("cant_read_data"),
        UnsupportedCharset("cant_read_data"),
        EncodedContent("cant_read_data");

        private final String value;

        NetworkBodyAbsenceReason(String value) {
            this.value = value;
        }

        /**
         * Scans constants in declaration order and returns the first whose value equals the
         * argument by ObjectUtils.objectsEqual; for example "cant_read_data" yields CantReadData,
         * never UnsupportedCharset or EncodedContent. If nothing matches, the result is null.
         */
        public static NetworkBodyAbsenceReason getByString(@Nullable String value) {
            for (NetworkBodyAbsenceReason e : values()) {
                if (ObjectUtils.objectsEqual(e.getValue(), value)) {
                    return e;
                }
            }

            return null;
        }

        @Nullable
        public String getValue() {
            return value;
        }
    }

    /**
     * Stage of the event; toString returns the wire string rather than the constant name, and
     * fromString matches on that.
     */
    enum NetworkEventStage {
        RequestStarted("before"),
        RequestCompleted("complete"),
        Redirect("redirect"),
        RequestErrored("error"),
        RequestAborted("abort"),
        RequestTimingsReceived("timing"),
        WebSocket("websocket");

        private final String value;

        NetworkEventStage(String stringValue) {
            value = stringValue;
        }

        /**
         * Because matching goes through toString, fromString("error") gives RequestErrored while
         * "RequestErrored" gives null; a null argument returns null at once.
         */
        @Nullable
        public static NetworkEventStage fromString(@Nullable String value) {
            if (value == null) {
                return null;
            }

            for (NetworkEventStage e : values()) {
                if (ObjectUtils.objectsEqual(e.toString(), value)) {
                    return e;
                }
            }

            return null;
        }

        @Override
        @NonNull
        public String toString() {
            return this.value;
        }
    }

    enum WebSocketEventType {
        Create("create"),
        Open("open"),
        Send("send"),
        Message("message"),
        Close("close"),
        Error("error");

        private final String value;

        WebSocketEventType(String strValue) {
            value = strValue;
        }

        /**
         * A null or empty string returns null without scanning; equals is case-sensitive, so
         * "open" gives Open but "Open" gives null.
         */
        @Nullable
        public static WebSocketEventType fromString(@Nullable String strValue) {
            if (strValue == null || strValue.isEmpty()) {
                return null;
            }

            for (WebSocketEventType e : values()) {
                if (e.getValue().equals(strValue)) {
                    return e;
                }
            }

            return null;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }
}
