package com.jalvibex.library.communication;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic v2 API request descriptor.
 * <p>
 * Users can create instances via the builder and pass them to
 * {@link JalvibexCommunicationManager#executeApiRequest(ApiRequest)}.
 * </p>
 */
public final class ApiRequest {

    /**
     * Supported HTTP methods for API requests.
     */
    public enum Method {
        GET, POST
    }

    /**
     * Read directly by the manager in this package; there are no getters.
     */
    final Method method;
    final String path;
    final Map<String, String> queryParams;
    final byte[] body;
    final String contentType;

    private ApiRequest(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        // Copied so adding parameters to the builder after build() leaves this request unchanged;
        // the linked map keeps insertion order, which is the order they appear in the URL.
        this.queryParams = Collections.unmodifiableMap(new LinkedHashMap<>(builder.queryParams));
        // The array is not copied here, so two requests built from one builder share the same body
        // array.
        this.body = builder.body;
        this.contentType = builder.contentType;
    }

    /**
     * Builder for constructing {@link ApiRequest} instances.
     */
    public static final class Builder {
        private Method method = Method.GET;
        private String path = "";
        private final Map<String, String> queryParams = new LinkedHashMap<>();
        private byte[] body;
        private String contentType;

        /**
         * Configures a GET request.
         *
         * @param path API path relative to the v2 endpoint; {@code {app_token}} is replaced with the app token
         * @return this builder
         */
        @NonNull
        public Builder get(@NonNull String path) {
            // Switching the method keeps any body already set; the manager ignores body and
            // content type for GET.
            this.method = Method.GET;
            this.path = path;
            return this;
        }

        /**
         * Configures a POST request.
         *
         * @param path API path relative to the v2 endpoint; {@code {app_token}} is replaced with the app token
         * @return this builder
         */
        @NonNull
        public Builder post(@NonNull String path) {
            this.method = Method.POST;
            this.path = path;
            return this;
        }

        /**
         * Adds a query parameter to the request URL.
         *
         * @param key   parameter name
         * @param value parameter value
         * @return this builder
         */
        @NonNull
        public Builder addQueryParam(@NonNull String key, @NonNull String value) {
            // A repeated key replaces the earlier value and keeps its original position; one key
            // carries one value.
            queryParams.put(key, value);
            return this;
        }

        /**
         * Sets a JSON string body. Content-Type is automatically set to {@code application/json}.
         *
         * @param json JSON string
         * @return this builder
         */
        @NonNull
        public Builder jsonBody(@NonNull String json) {
            this.body = json.getBytes(StandardCharsets.UTF_8);
            this.contentType = "application/json";
            return this;
        }

        /**
         * Sets a JSON byte array body. Content-Type is automatically set to {@code application/json}.
         *
         * @param json JSON as UTF-8 bytes
         * @return this builder
         */
        @NonNull
        public Builder jsonBody(@NonNull byte[] json) {
            // Cloned so later changes to the caller's array do not alter the request.
            this.body = json.clone();
            this.contentType = "application/json";
            return this;
        }

        /**
         * Builds the {@link ApiRequest}.
         *
         * @return immutable request descriptor
         */
        @NonNull
        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }
}
