package com.jalvibex.library.util;

/**
 * The object helpers (shared.util.ObjectUtils) with the instance key of the older capture code.
 */
public abstract class ObjectUtils extends com.jalvibex.library.shared.util.ObjectUtils {
    /**
     * A key naming this very instance (class name and identity hash).
     */
    public static String getInstanceKey(Object object) {
        return identityName(object);
    }
}
