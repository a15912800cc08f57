/*
 * Wraps ByteString.encodeUtf8, turning a Java string into its UTF-8 okio ByteString.
 */
package com.jalvibex.library.leak.internal;

import okio.ByteString;

/**
 * Helpers for "ByteString" instances.
 *
 */
abstract class ByteStrings {

    static ByteString encode(String str) {
        return ByteString.encodeUtf8(str);
    }
}
