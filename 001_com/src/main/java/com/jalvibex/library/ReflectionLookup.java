/*
 * Contract for reflective lookup of methods and fields; lookups report a miss by throwing, and
 * isAvailable lets callers check support first.
 */
package com.jalvibex.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

interface ReflectionLookup {
    Method findMethod(Class clazz, String name, Class... argTypes) throws NoSuchMethodException;

    List listFields(Class root);

    Field findField(Class root, String path) throws NoSuchFieldException;

    boolean isAvailable();
}
