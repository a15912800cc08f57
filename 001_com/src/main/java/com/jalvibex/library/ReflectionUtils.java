/*
 * Static reflection helpers that route field and method lookups through one ReflectionLookup
 * chosen when the class loads. The finders have two forms: one that throws and one that swallows
 * any Throwable and returns null. findMethodBySignature walks up the superclass chain by calling
 * itself. getOuterInstanceField caches the enclosing-instance field for each class in a
 * WeakHashMap.
 */
package com.jalvibex.library;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

public abstract class ReflectionUtils {

    private static ReflectionLookup provider;

    static {
        // On P and later, NativeReflectionProvider is used when its isAvailable check passes;
        // otherwise ReflectionAccess is used. Below P, ReflectionAccess is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ReflectionLookup lookup = new NativeReflectionProvider();
            if (!lookup.isAvailable()) {
                lookup = new ReflectionAccess();
            }

            provider = lookup;
        } else {
            provider = new ReflectionAccess();
        }
    }

    /**
     * Keys are classes. Weak keys let entries vanish once a class is no longer strongly reachable,
     * and access is guarded by the synchronized getOuterInstanceField.
     */
    private static final WeakHashMap fieldCache = new WeakHashMap();

    public static Field lookupField(Class clazz, String name) throws NoSuchFieldException {
        return provider.findField(clazz, name);
    }

    /**
     * Catches Throwable, not just NoSuchFieldException, so errors such as linkage failures also
     * become null.
     */
    public static Field findField(Class clazz, String name) {
        try {
            return lookupField(clazz, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Field findFieldByClassName(String className, String fieldName) {
        try {
            Class clazz = Class.forName(className);
            return lookupField(clazz, fieldName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Never returns null: a failed create is replaced by ReflectionFieldGetter.empty().
     */
    public static Lookup findInvoker(Class clazz, String propertyName, Object servicesObj, boolean optional) {
        Lookup invoker = ReflectionFieldGetter.create(clazz, propertyName, servicesObj, optional);
        return invoker != null ? invoker : ReflectionFieldGetter.empty();
    }

    /**
     * Returns the provider's listFields result. findMethodBySignature casts each entry to Method.
     */
    public static List getDeclaredMethods(Class clazz) {
        return provider.listFields(clazz);
    }

    public static Method getMethodOrThrow(Class clazz, String methodName, Class... parameterTypes) throws NoSuchMethodException {
        return provider.findMethod(clazz, methodName, parameterTypes);
    }

    public static Method findMethod(Class clazz, String methodName, Class... parameterTypes) {
        try {
            return getMethodOrThrow(clazz, methodName, parameterTypes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the methods listed for clazz for one whose name matches, that ReflectionMatchers
     * accepts as reachable from expectedPackage, and whose parameter types match. When none match,
     * it repeats on the superclass, passing clazz's own package as the expected package. When the
     * walk reaches past the root class, clazz becomes null and NoSuchMethodException("No class")
     * is thrown.
     */
    public static Method findMethodBySignature(Package expectedPackage, Class clazz, String methodName, Class[] parameterTypes, boolean includePrivate) throws NoSuchMethodException {
        Method found;

        if (clazz == null) {
            throw new NoSuchMethodException("No class");
        }

        if (methodName != null) {
            found = null;

            List candidates = getDeclaredMethods(clazz);

            // The loop stops at the first match, so list order decides between overloads that both
            // match.
            for (int i = 0, count = candidates.size(); i < count && found == null; i++) {
                Method candidate = (Method) candidates.get(i);
                if (candidate.getName().equals(methodName)
                        && ReflectionMatchers.isMemberAccessible(expectedPackage, candidate)
                        && ReflectionMatchers.parametersMatch(candidate.getParameterTypes(), parameterTypes, includePrivate)) {
                    found = candidate;
                }
            }

            if (found != null) {
                return found;
            }
        } else {
            throw new NoSuchMethodException("No method name");
        }

        return findMethodBySignature(
                clazz.getPackage(),
                clazz.getSuperclass(),
                methodName,
                parameterTypes,
                includePrivate);
    }

    /**
     * Tries each class from clazz upward and returns the first field found, or null once the
     * superclass chain ends. Only NoSuchFieldException moves the search up; any other exception
     * from lookupField propagates.
     */
    private static Field searchFieldHierarchy(Class clazz, String name) {
        Field result = null;

        while (clazz != null) {
            try {
                result = lookupField(clazz, name);
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    public static Field getFieldOrThrow(Class clazz, String name) throws NoSuchFieldException {
        Field field = searchFieldHierarchy(clazz, name);
        if (field != null) {
            return field;
        }

        throw new NoSuchFieldException();
    }

    /**
     * Looks up "this$0", the field javac gives an inner class for its enclosing instance, makes it
     * accessible and caches it per class. A class without the field gets null and is not cached,
     * so it is searched again on every call. A null instance throws NullPointerException.
     */
    public static synchronized Field getOuterInstanceField(Object instance) {
        Class clazz = instance.getClass();
        Field field = (Field) fieldCache.get(clazz);
        if (field != null) {
            return field;
        }

        field = findField(instance.getClass(), "this$0");
        if (field != null) {
            field.setAccessible(true);
            fieldCache.put(clazz, field);
        }

        return field;
    }

    public static boolean isReflectiveError(Throwable t) {
        return t instanceof ReflectiveOperationException;
    }
}
