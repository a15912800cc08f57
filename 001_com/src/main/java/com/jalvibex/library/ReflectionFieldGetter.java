/*
 * Resolves a dot-separated chain of field names against a class once, then follows that chain by
 * reflection on an object. The root object can be passed on each call or held weakly from
 * creation. If a read throws, a non-retryable getter returns null from then on, while a retryable
 * one tries again on each call. EMPTY always returns null and reports itself as empty.
 */
package com.jalvibex.library;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class ReflectionFieldGetter implements Lookup {

    private static final class NullFieldGetter implements Lookup {
        @Override
        public Object get(Object root) {
            return null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    public static final Lookup EMPTY = new NullFieldGetter();

    private final WeakReference rootRef;
    private final Field[] fieldPath;
    /**
     * Set only by non-retryable getters after a read throws; never reset.
     */
    private boolean failed = false;
    private final boolean retryable;

    private ReflectionFieldGetter(Field[] fieldPath, Object rootObject, boolean retryable) {
        this.fieldPath = fieldPath;
        this.retryable = retryable;

        if (rootObject != null) {
            this.rootRef = new WeakReference(rootObject);
        } else {
            this.rootRef = null;
        }
    }

    /**
     * Returns null rather than a getter when any name in the path cannot be found.
     */
    static ReflectionFieldGetter create(Class rootClass, String fieldPath, Object rootObject, boolean retryable) {
        Field[] fields = resolveFieldPath(rootClass, fieldPath);

        if (fields == null) {
            return null;
        }

        return new ReflectionFieldGetter(fields, rootObject, retryable);
    }

    public static Lookup empty() {
        return EMPTY;
    }

    /**
     * Walks the path left to right, looking up each name on the declared type of the previous
     * field. For example, "a.b" finds a on rootClass and then b on a's declared type, so a field
     * declared as a supertype cannot reach fields that exist only on a subclass. An empty path
     * gives an empty array, and get then returns the root itself.
     */
    private static Field[] resolveFieldPath(Class rootClass, String fieldPath) {
        Field[] fields = null;
        List<Field> tmp = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(fieldPath, ".");

        Class clazz = rootClass;
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken();
            Field field = ReflectionUtils.findField(clazz, name);

            if (field == null) {
                Logger.logInfo("ReflectionFieldImpl", "Failed to get field: " + name + " from field path: " + fieldPath);
                return null;
            } else {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                tmp.add(field);

                clazz = field.getType();
            }
        }

        fields = tmp.toArray(new Field[0]);

        return fields;
    }

    @Override
    public Object get(Object root) {
        if (!retryable && failed) {
            return null;
        }
        // An explicit root takes priority; the weak root is used only when none is passed, and
        // gives null once it has been collected.
        if (root == null && rootRef != null) {
            root = rootRef.get();
        }

        if (root != null && fieldPath != null) {
            Object value = root;
            for (Field fld : fieldPath) {
                try {
                    if (!fld.isAccessible()) {
                        fld.setAccessible(true);
                    }
                    // A throwing step sets value to null, and later steps then read from null, so
                    // the chain's result is normally null.
                    value = fld.get(value);
                } catch (Throwable ignored) {
                    value = null;
                    if (!retryable) {
                        failed = true;
                    }
                }
            }

            return value;
        }

        return null;
    }
}
