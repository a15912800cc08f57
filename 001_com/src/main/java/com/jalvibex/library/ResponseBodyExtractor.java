/*
 * Gets the ResponseBody held inside a response's body object by reflection. For each body class it
 * remembers either the field to read or the fact that the class has none. When neither the cached
 * field nor a scan applies, it falls back to response.body() itself.
 */
package com.jalvibex.library;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

abstract class ResponseBodyExtractor {

    /**
     * Maps each body class to its first declared field of type ResponseBody.
     */
    private static final Map<Class<?>, Field> fieldCache = new HashMap();
    /**
     * Body classes already scanned without finding such a field, so they are not scanned again.
     */
    private static final Set<Class<?>> noFieldClasses = new HashSet();

    static ResponseBody extractBody(Response response) {
        Object rawBody = response.body();
        if (rawBody == null) {
            return null;
        }

        Class<?> bodyClass = rawBody.getClass();
        Field bodyField = fieldCache.get(bodyClass);

        if (bodyField != null) {
            try {
                return (ResponseBody) bodyField.get(rawBody);
            } catch (Throwable e) {
                JalvibexLog.logError("", "Failed to read ReactNativeBlobUtil body", e);
                return null;
            }
        }

        // Only the class's own declared fields are scanned; fields inherited from superclasses are
        // not checked. The first matching field is cached and read at once.
        if (!noFieldClasses.contains(bodyClass)) {
            try {
                for (Field field : bodyClass.getDeclaredFields()) {
                    if (field.getType() == ResponseBody.class) {
                        field.setAccessible(true);
                        fieldCache.put(bodyClass, field);
                        try {
                            return (ResponseBody) field.get(rawBody);
                        } catch (Throwable e) {
                            JalvibexLog.logError("", "Failed to read ReactNativeBlobUtil body", e);
                            return null;
                        }
                    }
                }
            } catch (Throwable e) {
                JalvibexLog.logError("", "Failed to read ReactNativeBlobUtil body", e);
                return null;
            }

            noFieldClasses.add(bodyClass);
        }

        // Reached when the class has no ResponseBody field, whether it was just scanned or
        // recorded earlier.
        return response.body();
    }
}
