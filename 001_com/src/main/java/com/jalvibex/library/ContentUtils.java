/*
 * Static helpers for HTTP handling: deciding whether a content type is textual, parsing media
 * types without throwing, classifying status codes and spotting data URIs.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.ContentType;

import java.util.Locale;

import okhttp3.MediaType;

public abstract class ContentUtils {
    public static final int MAX_CHUNK_SIZE = 20 * 1024; // 20Kb

    static boolean isTextContent(ContentType contentType) {
        if (contentType == null) return false;

        if ("text".equalsIgnoreCase(contentType.Type)) {
            return true;
        }

        // Reached only when Type is not text, and SubType is read without a null check, so it must
        // be set; e.g. application/vnd.api+json matches through "json".
        String subType = contentType.SubType.toLowerCase();

        return subType.contains("json")
                || subType.contains("xml")
                || subType.contains("x-www-form-urlencoded");
    }

    /**
     * Any exception from parsing is swallowed, so callers get null both for input that makes parse
     * throw and for input it rejects by returning null.
     */
    static MediaType parseMediaType(String contentType) {
        try {
            return MediaType.parse(contentType);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Counts 1xx informational codes as success too, so every code from 100 to 299 passes.
     */
    static boolean isSuccessCode(int code) {
        return code >= 100 && code < 300;
    }

    static boolean isRedirectCode(int code) {
        return code >= 300 && code < 400; // REDIRECTION
    }

    static boolean isSuccessOrRedirectCode(int code) {
        return isSuccessCode(code) || isRedirectCode(code);
    }

    static boolean isNotDataUri(String uri) {
        if (uri == null) {
            return true;
        }

        String uriLc = uri.toLowerCase(Locale.UK);

        return !uriLc.startsWith("data:");
    }
}
