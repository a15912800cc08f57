/*
 * Declares a class holding a handle, a kind and a MethodType. Its only constructor sets handle and
 * kind to zero, and type is always null.
 */
package com.jalvibex.library.shared.reflection;

import java.lang.invoke.MethodType;

@SuppressWarnings({"unused"})
public class ReflectionBypassHelper$MethodHandle {
    protected final long handle;
    protected final int kind;
    private final MethodType type = null;

    public ReflectionBypassHelper$MethodHandle() {
        kind = 0;
        handle = 0L;
    }
}
