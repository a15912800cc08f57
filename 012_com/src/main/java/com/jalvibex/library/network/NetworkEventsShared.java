/*
 * Shared constants and checks for network capture: which content types have readable bodies,
 * lenient media-type parsing, and HTTP status classification.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.ContentType;

import okhttp3.MediaType;

public class NetworkEventsShared {

    public static final long KEEP_EVENT_INFOS_PERIOD_MS = 21600000; // 6 hours
    public static final int MAX_BODY_LENGTH = 5 * 1024; // 5 KB
    static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    static final String CHARSET_HEADER_NAME = "Charset";

    /**
     * Null gives false; any "text" type passes whatever its subtype; otherwise the subtype must
     * contain "json" or "xml", so "application/ld+json" passes and "image/png" does not.
     */
    static boolean isSupportedMediaType(ContentType contentType) {
        if (contentType == null) {
            return false;
        }
        if ("text".equalsIgnoreCase(contentType.Type)) {
            return true;
        }

        String subType = contentType.SubType.toLowerCase();
        if (subType.contains("json") || subType.contains("xml")) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when parsing throws, so callers only need a null check.
     */
    static MediaType parseMediaTypeSilently(String contentType) {
        try {
            return MediaType.parse(contentType);

        } catch (Exception e) {
            // ignore exception, we cannot do anything with it anyway
        }

        return null;
    }

    static boolean isResponseSuccessful(int responseCode) {
        return (responseCode >= 200 && responseCode < 300);
    }

    static boolean isResponseRedirect(int responseCode) {
        return (responseCode >= 300 && responseCode < 400);
    }

    /**
     * Accepts 200 through 399; for example 304 is normal, 404 and 500 are not.
     */
    static boolean isResponseNormal(int responseCode) {
        return isResponseSuccessful(responseCode) || isResponseRedirect(responseCode);
    }
}
