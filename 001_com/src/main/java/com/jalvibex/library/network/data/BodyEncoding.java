package com.jalvibex.library.network.data;

import java.util.Locale;

/**
 * Content-Encoding of a body. Anything other than gzip or deflate counts as None.
 */
public enum BodyEncoding {
    None,
    Gzip,
    Deflate;

    public static BodyEncoding parse(String contentEncoding) {
        if (contentEncoding == null) {
            return None;
        }

        String value = contentEncoding.trim().toLowerCase(Locale.ENGLISH);
        if (value.equals("gzip") || value.equals("x-gzip")) {
            return Gzip;
        }
        if (value.equals("deflate")) {
            return Deflate;
        }

        return None;
    }

    public static boolean hasEncoding(BodyEncoding encoding) {
        return encoding != null && encoding != None;
    }
}
