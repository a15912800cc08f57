package com.jalvibex.library.interception.network;

import android.net.http.HeaderBlock;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Header and body helpers for the HttpEngine capture.
 */
final class HttpPayloadUtils {
    private HttpPayloadUtils() {
    }

    /**
     * Repeated headers are joined with newlines.
     */
    @RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @Nullable
    static Map<String, String> toHeaderMap(@Nullable HeaderBlock headers) {
        if (headers == null) {
            return null;
        }
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> header : headers.getAsMap().entrySet()) {
            result.put(header.getKey(), String.join("\n", header.getValue()));
        }
        return result;
    }

    /**
     * Text types: text/*, JSON, XML, form data and JavaScript.
     */
    static boolean isTextContentType(@Nullable String contentType) {
        if (contentType == null) {
            return false;
        }
        final String type = contentType.toLowerCase(Locale.ROOT);
        return type.startsWith("text/") || type.contains("json") || type.contains("xml")
                || type.contains("x-www-form-urlencoded") || type.contains("javascript");
    }

    /**
     * The charset parameter of the content type, or UTF-8.
     */
    @NonNull
    static Charset charsetFromContentType(@Nullable String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                final String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (Throwable ignored) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    @NonNull
    static String joinBodyChunks(@NonNull List<byte[]> chunks, @NonNull Charset charset) {
        if (chunks.size() == 1) {
            return new String(chunks.get(0), charset);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return new String(out.toByteArray(), charset);
    }
}
