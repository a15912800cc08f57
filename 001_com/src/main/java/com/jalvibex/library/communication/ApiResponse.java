package com.jalvibex.library.communication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.serialization.json.JalvibexJsonDeserializer;
import com.jalvibex.library.shared.serialization.json.JsonObject;

/**
 * Parsed v2 API response wrapper.
 * <p>
 * Expected response format:
 * <pre>
 * Success:  { "ok": true,  "result": {...} }
 * Error:    { "ok": false, "error":  {"code": ..., "type": "...", "message": "..."} }
 * </pre>
 * </p>
 * <p>
 * Use {@link #ok()} to check whether the API call succeeded, then
 * {@link #result()} or {@link #error()} to access the response data.
 * </p>
 */
public final class ApiResponse {

    /**
     * Kept as received; success is decided only by the body's ok flag, so a non-2xx code with ok
     * true still counts as success.
     */
    private final int statusCode;
    private final boolean success;
    private final JsonObject resultJson;
    private final Error errorInfo;

    private ApiResponse(int statusCode, boolean success, JsonObject resultJson, Error errorInfo) {
        this.statusCode = statusCode;
        this.success = success;
        this.resultJson = resultJson;
        this.errorInfo = errorInfo;
    }

    /**
     * Returns the HTTP status code.
     */
    public int httpCode() {
        return statusCode;
    }

    /**
     * Returns {@code true} if the API response contains {@code "ok": true}.
     */
    public boolean ok() {
        return success;
    }

    /**
     * Returns the {@code "result"} object from the response, or {@code null} if the response
     * is an error response or has no result.
     */
    @Nullable
    public JsonObject result() {
        return resultJson;
    }

    /**
     * Returns error information from the response, or {@code null} if the response was successful
     * or carried no error object.
     */
    @Nullable
    public Error error() {
        return errorInfo;
    }

    /**
     * Parses a raw HTTP response body into an {@link ApiResponse}.
     * Called internally by {@link JalvibexCommunicationManager}.
     *
     * @param httpStatusCode HTTP status code
     * @param rawBody        raw response body string
     * @return parsed API response
     * @throws ApiException if the body is empty or contains invalid JSON
     */
    @NonNull
    static ApiResponse parse(int httpStatusCode, @Nullable String rawBody) throws ApiException {
        // Null and empty bodies both fail here, before the parser sees them.
        if (rawBody == null || rawBody.isEmpty()) {
            throw new ApiException("Empty response body");
        }
        JsonObject json;
        try {
            json = JalvibexJsonDeserializer.deserializeObject(rawBody);
        } catch (Throwable t) {
            // Any parser failure, including runtime errors, is rethrown as ApiException with the
            // cause attached.
            throw new ApiException("Failed to parse response JSON", t);
        }
        // A missing ok field defaults to false, so such a body is handled as an error response.
        boolean ok = json.optBoolean("ok", false);

        if (ok) {
            // May be null even on success, for example a body of {"ok":true}.
            JsonObject resultObj = json.optObject("result");
            return new ApiResponse(httpStatusCode, true, resultObj, null);
        } else {
            // Stays null when an error body has no error object, so callers must null-check
            // error().
            Error error = null;
            JsonObject errorObj = json.optObject("error");
            if (errorObj != null) {
                // Missing fields default to 0 and empty strings, so type() and message() are never
                // null.
                error = new Error(
                    errorObj.optInt("code", 0),
                    errorObj.optString("type", ""),
                    errorObj.optString("message", "")
                );
            }
            return new ApiResponse(httpStatusCode, false, null, error);
        }
    }

    /**
     * Error details from a failed API response.
     */
    public static final class Error {
        private final int errorCode;
        private final String errorType;
        private final String errorMessage;

        Error(int code, @NonNull String type, @NonNull String message) {
            this.errorCode = code;
            this.errorType = type;
            this.errorMessage = message;
        }

        /**
         * API error code.
         */
        public int code() {
            return errorCode;
        }

        /**
         * API error type.
         */
        @NonNull
        public String type() {
            return errorType;
        }

        /**
         * Human-readable error message.
         */
        @NonNull
        public String message() {
            return errorMessage;
        }

        @Override
        @NonNull
        public String toString() {
            // For example code 404, type "not_found", message "gone" gives "404 (not_found):
            // gone".
            return errorCode + " (" + errorType + "): " + errorMessage;
        }
    }
}
