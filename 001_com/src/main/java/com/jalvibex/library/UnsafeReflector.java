/*
 * Lists or finds methods and fields by reading a class's native member arrays directly. Each
 * lookup takes a method handle to a member of StateHolder as a template. For each array entry it
 * writes the entry's address over the handle's member pointer through Unsafe, then converts the
 * handle back with MethodHandles.reflectAs. listMethods, findInstanceField and findStaticField
 * each walk one array. findMethod filters listMethods by name and exact parameter types. The
 * offset and size fields fix where each array and entry sits.
 */
package com.jalvibex.library;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import sun.misc.Unsafe;

// Walks the runtime's native member arrays of a class by pointing a method handle at each entry.
// The walk is switched off, so every lookup returns its empty result.
abstract class UnsafeReflector {
    /**
     * A compile-time constant, so the enabled paths below are never reached. While it is false,
     * findMethod throws IllegalStateException.
     */
    private static final boolean enabled = false;

    private static Unsafe unsafe;

    // Offset of the native member pointer inside a MethodHandle
    private static long handleOffset;

    /**
     * These three offsets are read from the Class object to get the address of its method,
     * instance-field or static-field array.
     */
    private static long methodArrayOffset;

    private static long fieldArrayOffset;

    private static long staticFieldArrayOffset;

    /**
     * Entry i sits at array address + i * entry size + entry base. Example: with size 32 and base
     * 8, entry 2 is at address + 72.
     */
    private static long methodEntrySize;

    private static long methodEntryBase;

    private static long fieldEntrySize;

    private static long fieldEntryBase;

    public static boolean isEnabled() {
        return enabled;
    }

    public static List<Method> listMethods(Class<?> clazz) {
        if (!enabled) {
            return List.of();
        }

        if (clazz.isPrimitive() || clazz.isArray()) {
            return List.of();
        }

        MethodHandle anyMethodHandle;
        try {
            // The handle for StateHolder method "a" is only a template. Its target is overwritten
            // for every entry, so each result reflects an array entry, not "a".
            java.lang.reflect.Method anyMethod = StateHolder.class.getDeclaredMethod("a");
            anyMethod.setAccessible(true);
            anyMethodHandle = MethodHandles.lookup().unreflect(anyMethod);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return List.of();
        }

        Unsafe unsafe = UnsafeReflector.unsafe;

        long methodArrayAddress = unsafe.getLong(clazz, methodArrayOffset);
        if (methodArrayAddress == 0) {
            return List.of();
        }

        // The first 4 bytes is actually the number of entries
        int arraySize = unsafe.getInt(methodArrayAddress);
        List<Method> methods = new ArrayList<>(arraySize);
        for (int i = 0; i < arraySize; i++) {
            long methodAddress = methodArrayAddress + (long) i * methodEntrySize + methodEntryBase;
            UnsafeReflector.unsafe.putLong(anyMethodHandle, handleOffset, methodAddress);
            // Converted as Executable because entries may be constructors; only Method instances
            // are kept.
            Executable method = MethodHandles.reflectAs(Executable.class, anyMethodHandle);
            if (method instanceof Method) methods.add((Method) method);
        }

        return methods;
    }

    /**
     * Parameter types must be the identical classes, so supertypes and boxed or primitive
     * counterparts do not match. The first match in array order is returned.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameters) throws NoSuchMethodException {
        if (!enabled) {
            throw new IllegalStateException("Not initialized");
        }

        for (Method method : listMethods(clazz)) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] methodParameters = method.getParameterTypes();
            if (methodParameters.length != parameters.length) {
                continue;
            }
            boolean match = true;
            for (int j = 0; j < parameters.length; j++) {
                if (parameters[j] != methodParameters[j]) {
                    match = false;
                }
            }
            if (match) {
                return method;
            }
        }

        throw new NoSuchMethodException("Cannot find matching method");
    }

    public static Field findInstanceField(Class<?> clazz, String name) {
        if (!enabled) {
            return null;
        }

        if (clazz.isPrimitive() || clazz.isArray()) {
            return null;
        }

        MethodHandle anyMethodHandle;
        try {
            // A getter handle for StateHolder field "a" serves as the field template. The loop
            // keeps only non-static fields with the given name.
            java.lang.reflect.Field anyField = StateHolder.class.getDeclaredField("a");
            anyField.setAccessible(true);
            anyMethodHandle = MethodHandles.lookup().unreflectGetter(anyField);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            return null;
        }

        Unsafe unsafe = UnsafeReflector.unsafe;

        long fieldArrayAddress = unsafe.getLong(clazz, fieldArrayOffset);
        if (fieldArrayAddress == 0) /* invalid address, just in case */ {
            return null;
        }

        // The first 4 bytes is actually the number of entries
        int arraySize = unsafe.getInt(fieldArrayAddress);
        for (int i = 0; i < arraySize; i++) {
            long fieldAddress = fieldArrayAddress + (long) i * fieldEntrySize + fieldEntryBase;
            UnsafeReflector.unsafe.putLong(anyMethodHandle, handleOffset, fieldAddress);
            Field field = MethodHandles.reflectAs(Field.class, anyMethodHandle);
            if (!Modifier.isStatic(field.getModifiers()) && field.getName().equals(name)) {
                return field;
            }
        }

        return null;
    }

    public static Field findStaticField(Class<?> clazz, String name) {
        if (!enabled) {
            return null;
        }

        if (clazz.isPrimitive() || clazz.isArray()) {
            return null;
        }

        MethodHandle anyMethodHandle;
        try {
            // Uses StateHolder field "b" as the template and the static-field array. Only static
            // fields with the given name match.
            java.lang.reflect.Field anyField = StateHolder.class.getDeclaredField("b");
            anyField.setAccessible(true);
            anyMethodHandle = MethodHandles.lookup().unreflectGetter(anyField);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            return null;
        }

        Unsafe unsafe = UnsafeReflector.unsafe;

        long fieldArrayAddress = unsafe.getLong(clazz, staticFieldArrayOffset);
        if (fieldArrayAddress == 0) /* invalid address, just in case */ {
            return null;
        }

        // The first 4 bytes is actually the number of entries
        int arraySize = unsafe.getInt(fieldArrayAddress);
        for (int i = 0; i < arraySize; i++) {
            long fieldAddress = fieldArrayAddress + (long) i * fieldEntrySize + fieldEntryBase;
            UnsafeReflector.unsafe.putLong(anyMethodHandle, handleOffset, fieldAddress);
            Field field = MethodHandles.reflectAs(Field.class, anyMethodHandle);
            if (Modifier.isStatic(field.getModifiers()) && field.getName().equals(name)) {
                return field;
            }
        }

        return null;
    }
}
