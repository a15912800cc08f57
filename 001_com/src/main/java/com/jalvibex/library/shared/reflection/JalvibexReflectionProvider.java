/*
 * Provides static reflection lookups of fields and methods, each routed through one
 * ReflectionAccessor chosen by SDK level in the static initializer. Lookups come in three styles:
 * throwing variants, "Safe" variants that swallow any Throwable and return null, and "Wrapped"
 * variants that return ReflectionField or ReflectionMethod objects and fall back to an empty
 * wrapper instead of null. Hierarchy searches walk up superclasses, recursively for methods and in
 * a loop for fields. A weak, synchronized cache maps each class to its outer-instance field.
 */
package com.jalvibex.library.shared.reflection;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

@SuppressWarnings({"unchecked", "UnusedReturnValue", "unused"})
public final class JalvibexReflectionProvider {
    // Keys are classes held weakly, so an entry can vanish once its class is unreachable. Every
    // access synchronizes on the map itself because WeakHashMap is not thread-safe.
    private final static WeakHashMap outerFieldCache = new WeakHashMap<>();
    private static ReflectionAccessor accessor;

    static {
        // On P and later the modern accessor is tried first, and the legacy one replaces it if
        // isAvailable returns false. Older SDKs go straight to legacy, so accessor is non-null on
        // every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            accessor = new ModernReflectionAccessor();
            if (!accessor.isAvailable()) {
                accessor = new LegacyReflectionAccessor();
            }
        } else {
            accessor = new LegacyReflectionAccessor();
        }
    }

    @NonNull
    public static Field getDeclaredField(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException {
        return accessor.getDeclaredField(clazz, name);
    }

    @NonNull
    public static Field getDeclaredField(@NonNull String className, @NonNull String name)
            throws NoSuchFieldException, ClassNotFoundException {
        // Class.forName loads and initializes the named class; if the class is missing,
        // ClassNotFoundException reaches the caller.
        final Class<?> clazz = Class.forName(className);
        return accessor.getDeclaredField(clazz, name);
    }

    @NonNull
    public static List<Field> getDeclaredFields(@NonNull Class<?> clazz) {
        return accessor.getDeclaredFields(clazz);
    }

    @Nullable
    public static Field getDeclaredFieldSafe(@NonNull Class<?> clazz, @NonNull String name) {
        // Catching Throwable means null stands for any failure, including errors and unchecked
        // exceptions, not only a missing field.
        try {
            return getDeclaredField(clazz, name);
        } catch (Throwable ignored) { }
        return null;
    }

    @Nullable
    public static Field getDeclaredFieldSafe(@NonNull String className, @NonNull String name) {
        try {
            return getDeclaredField(Class.forName(className), name);
        } catch (Throwable ignored) {}
        return null;
    }


    @NonNull
    public static <T> ReflectionField<T> getDeclaredFieldWrapped(
            @NonNull Class<?> clazz,
            @NonNull String name,
            @Nullable Object boundObject,
            boolean isFailureResistant)
    {
        // wrap may return null; the shared empty wrapper is substituted so callers never need a
        // null check, and the method variant below does the same.
        ReflectionField<T> reflectionField = ReflectionFieldWrapper
                .wrap(clazz, name, boundObject, isFailureResistant);
        if (reflectionField != null) {
            return reflectionField;
        }
        return ReflectionFieldWrapper.empty();
    }

    @NonNull
    public static <T> ReflectionMethod<T> getDeclaredMethodWrapped(
            @NonNull Class<?> clazz,
            @NonNull String name,
            @Nullable Object boundObject,
            boolean isFailureResistant,
            Class<?>... argsType)
    {
        ReflectionMethod<T> reflectionMethod = ReflectionMethodWrapper
                .wrap(clazz, name, boundObject, isFailureResistant, argsType);
        if (reflectionMethod != null) {
            return reflectionMethod;
        }
        return ReflectionMethodWrapper.empty();
    }

    @NonNull
    public static <T> ReflectionField<T> getDeclaredFieldWrapped(@NonNull String className, @NonNull String name, @Nullable Object boundObject, boolean isFailureResistant) {
        try {
            // Any failure, including a class that fails to load or initialize, produces the empty
            // wrapper.
            return getDeclaredFieldWrapped(Class.forName(className), name, boundObject, isFailureResistant);
        } catch (Throwable ignored) {}
        return ReflectionFieldWrapper.empty();
    }

    @NonNull
    public static <T> ReflectionField<T> getDeclaredFieldWrapped(@NonNull String className, @NonNull String name, boolean isFailureResistant) {
        // Same lookup with no bound object.
        return getDeclaredFieldWrapped(className, name, null, isFailureResistant);
    }

    @NonNull
    public static List<Method> getDeclaredMethods(@NonNull Class<?> clazz) {
        return accessor.getDeclaredMethods(clazz);
    }

    @NonNull
    public static Method getDeclaredMethod(@NonNull Class<?> clazz, @NonNull String name, @NonNull Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return accessor.getDeclaredMethod(clazz, name, parameterTypes);
    }

    @NonNull
    public static Method getDeclaredMethod(@NonNull String className, @NonNull String name, @NonNull Class<?>... parameterTypes)
            throws NoSuchMethodException, ClassNotFoundException {
        final Class<?> clazz = Class.forName(className);
        return accessor.getDeclaredMethod(clazz, name, parameterTypes);
    }

    @Nullable
    public static Method getDeclaredMethodSafe(@NonNull Class<?> clazz, @NonNull String name, @NonNull Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod(clazz, name, parameterTypes);
        } catch (Throwable ignored) { }
        return null;
    }

    @Nullable
    public static Method getDeclaredMethodSafe(@NonNull String className, @NonNull String name, @NonNull Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod(Class.forName(className), name, parameterTypes);
        } catch (Throwable ignored) { }
        return null;
    }

    public static Method findInheritedMethod(
            @Nullable Class<?> clazz,
            @Nullable String name,
            @Nullable Class<?> [] paramTypes,
            boolean strictMatch) throws NoSuchMethodException
    {
        // A null package makes the search judge visibility from the starting class's package.
        return findMethodInHierarchy(null, clazz, name, paramTypes, strictMatch);
    }

    // Each call checks one class and, on a miss, recurses into its superclass. When the chain
    // passes Object, clazz becomes null and NoSuchMethodException("No class") ends the search,
    // which is how a method that cannot be found is reported.
    static Method findMethodInHierarchy(
            Package lastKnownPackage,
            Class clazz,
            String name,
            Class[] paramTypes,
            boolean strictMatch) throws NoSuchMethodException {
        if (clazz == null) {
            throw new NoSuchMethodException("No class");
        }

        if (name == null) {
            throw new NoSuchMethodException("No method name");
        }

        Method result = null;

        // With strictMatch an exact signature lookup is tried first; a null paramTypes means
        // the no-argument overload.
        if (strictMatch) {
            if (paramTypes != null) {
                result = JalvibexReflectionProvider.getDeclaredMethodSafe(clazz, name, paramTypes);
            } else {
                result = JalvibexReflectionProvider.getDeclaredMethodSafe(clazz, name);
            }
        }

        if (result != null) {
            return result;
        }

        // The package is fixed at the first level and passed down, so for every ancestor,
        // visibility is judged from the starting class's package, not from that ancestor's own
        // package.
        if (lastKnownPackage == null) {
            lastKnownPackage = clazz.getPackage();
        }

        final List<Method> methods = JalvibexReflectionProvider.getDeclaredMethods(clazz);
        final int methodsSize = methods.size();
        // Once result is set, the remaining iterations do nothing, so the first match in the
        // accessor's order wins.
        for (int i = 0; i < methodsSize; i++) {
            if (result == null) {
                final Method method = methods.get(i);
                // A candidate must have the same name, be visible from lastKnownPackage, and pass
                // the parameter check under the same strictMatch setting.
                if (method.getName().equals(name) &&
                        ReflectionMatchHelper.isVisibleFrom(lastKnownPackage, method) &&
                        ReflectionMatchHelper.parametersMatch(method.getParameterTypes(), paramTypes, strictMatch)) {
                    result = method;
                }
            }
        }

        if (result != null) {
            return result;
        }

        return findMethodInHierarchy(
                lastKnownPackage,
                clazz.getSuperclass(),
                name,
                paramTypes,
                strictMatch);
    }

    // Returns true for ReflectiveOperationException subclasses such as ClassNotFoundException or
    // NoSuchFieldException, and false for null or for unchecked exceptions.
    public static boolean isReflectionException(@Nullable Throwable exception) {
        return exception instanceof ReflectiveOperationException;
    }

    private static Field findFieldByClassName(String className, String name) {
        try {
            final Class<?> clazz = Class.forName(className);
            return findFieldInHierarchy(clazz, name);
        } catch (Throwable ignored) {}
        return null;
    }

    // A NoSuchFieldException moves the search to the superclass, while a found field ends the
    // loop. The method returns null once the superclass chain runs out, and other exceptions
    // propagate to the caller.
    private static Field findFieldInHierarchy(Class clazz, String name) {
        Field result = null;

        while (clazz != null) {
            try {
                result = getDeclaredField(clazz, name);
            } catch (NoSuchFieldException notFound) {
                clazz = clazz.getSuperclass();
            }
            if (result != null) break;
        }

        return result;
    }

    @NonNull
    public static Field findDeclaredFieldInClassHierarchy(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException {
        // A miss anywhere in the hierarchy becomes a NoSuchFieldException with no message.
        final Field result = findFieldInHierarchy(clazz, name);
        if (result != null) {
            return result;
        }
        throw new NoSuchFieldException();
    }

    @Nullable
    public static Field findDeclaredFieldInClassHierarchySafe(@NonNull Class<?> clazz, @NonNull String name) {
        return findFieldInHierarchy(clazz, name);
    }

    @Nullable
    public static Field findDeclaredFieldInClassHierarchySafe(@NonNull String className, @NonNull String name) {
        return findFieldByClassName(className, name);
    }

    @NonNull
    public static <T> ReflectionField<T> findDeclaredFieldInClassHierarchyWrapped(
            @NonNull Class<?> clazz,
            @NonNull String name,
            boolean isFailureResistant) {
        // The field may come from any superclass, and it is wrapped without a bound object.
        final Field field = findFieldInHierarchy(clazz, name);
        if (field != null) {
            ReflectionField<T> reflectionField = ReflectionFieldWrapper
                    .wrap(field, null, isFailureResistant);
            if (reflectionField != null) {
                return reflectionField;
            }
        }
        return ReflectionFieldWrapper.empty();
    }

    // Reads and writes use separate synchronized blocks, so two threads can both miss the cache
    // and both store an equal field; the second put simply replaces the first. Only fields that
    // are found get cached, so a class without the field is looked up again on every call.
    @Nullable
    public static Field getOuterClassInstanceField(@NonNull Object instance) {
        Field outerField = null;
        final Class<?> clazz = instance.getClass();

        synchronized (outerFieldCache) {
            outerField = (Field) outerFieldCache.get(clazz);
        }
        if (outerField != null) {
            return outerField;
        }

        // "this$0" is the synthetic field javac gives inner classes for the enclosing instance.
        // Only the instance's own class is searched, not its superclasses.
        outerField = JalvibexReflectionProvider.getDeclaredFieldSafe(instance.getClass(), "this$0");

        if (outerField != null) {
            // The field is made accessible before caching, so cached fields can be read directly.
            outerField.setAccessible(true);
            synchronized (outerFieldCache) {
                outerFieldCache.put(clazz, outerField);
            }
        }

        return outerField;
    }
}
