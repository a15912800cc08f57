/*
 * Static helpers for null-tolerant equality, varargs hashing, identity-based names, and filtering
 * a map down to entries whose values are serializable.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract public class ObjectUtils {
    public static boolean objectsEqual(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static int hashAll(Object... values) {
        // Hashes the array contents, so hashAll(a, b) equals Arrays.hashCode(new Object[]{a, b}).
        return Arrays.hashCode(values);
    }

    public static String identityName(Object obj) {
        // The class name, an underscore and the identity hash. obj must be non-null.
        return obj.getClass().getName() + "_" + System.identityHashCode(obj);
    }

    public static boolean isSerializable(Object data) {
        if (data == null) return true;
        if (data.getClass().isPrimitive()) return true;
        return data instanceof Serializable;
    }

    public static HashMap serializableEntries(HashMap input) {
        HashMap filtered = new HashMap();

        // Keys are copied as they are. A null value counts as serializable and is kept.
        for (Object entryObj : input.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (!ObjectUtils.isSerializable(entry.getValue())) continue;

            filtered.put(entry.getKey(), entry.getValue());
        }

        return filtered;
    }
}
