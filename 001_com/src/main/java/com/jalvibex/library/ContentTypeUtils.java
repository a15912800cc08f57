package com.jalvibex.library;

/**
 * Network body capture defaults of the core (JalvibexCore settings, option "bodySizeLimit").
 */
final class ContentTypeUtils {
    /** Bodies up to this many bytes are kept; the same default as the modular body-size-limit option. */
    static final int DEFAULT_BODY_SIZE_LIMIT = 20480;

    private ContentTypeUtils() {
    }
}
