/*
 * Reflection lookup over a class's own declared members only, so inherited members are not found.
 */
package com.jalvibex.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ReflectionAccess implements ReflectionLookup {
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Method findMethod(Class owner, String name, Class... args) throws NoSuchMethodException {
        // Any throwable from getDeclaredMethod, such as a security or linkage error, is replaced
        // by a NoSuchMethodException that carries no message.
        try {
            return owner.getDeclaredMethod(name, args);
        } catch (Throwable ignored) {
        }
        throw new NoSuchMethodException();
    }

    @Override
    public List listFields(Class owner) {
        // Returns the declared methods as a fixed-size list, or an empty list on any throwable.
        try {
            return Arrays.asList(owner.getDeclaredMethods());
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    @Override
    public Field findField(Class owner, String name) throws NoSuchFieldException {
        // Unlike findMethod, exceptions here propagate unchanged.
        return owner.getDeclaredField( name );
    }
}
