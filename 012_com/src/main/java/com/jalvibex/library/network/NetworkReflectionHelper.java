/*
 * Resolves reflective handles to a buffered-source library whose classes live under a package
 * prefix supplied at construction. Each getter builds a class name from that prefix, looks up the
 * class, field or method on the first call and caches it in a field for later calls. Lookups of
 * the same class are shared: all RealBufferedSource methods come from one cached class, and
 * likewise for Buffer and OkBuffer. Lookup failures reach the caller as checked exceptions, except
 * a missing request method, which is remembered and reported as null.
 */
package com.jalvibex.library.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class NetworkReflectionHelper {

    private String mPackageName;

    private Field mBufferedSourceField;
    private Class<?> mRealBufferedSourceClass;

    private Method mSourceRequestMethod;
    private Method mSourceBufferMethod;
    private Method mSourceRequireMethod;
    private boolean mIsSourceRequestMethodAbsent;

    private Class<?> mBufferClass;
    private Method mBufferReadStringMethod;
    private Method mBufferCloneMethod;
    private Method mBufferSizeMethod;
    private Method mBufferInputStreamMethod;

    private Class<?> mOkBufferClass;
    private Method mOkBufferReadBytesMethod;
    private Method mOkBufferCloneMethod;
    private Method mOkBufferSizeMethod;

    public NetworkReflectionHelper(String packageName) {
        mPackageName = packageName;
    }

    /**
     * For a prefix "a.b" the class is "a.b.RealBufferedSource$1", the first anonymous class inside
     * RealBufferedSource; its this$0 field holds the enclosing RealBufferedSource instance, so a
     * caller holding the inner object can reach the source. setAccessible lets a non-public field
     * be read.
     */
    public Field getBufferedSourceField() throws ClassNotFoundException, NoSuchFieldException {
        if (mBufferedSourceField == null) {
            String className = MessageFormat.format("{0}.RealBufferedSource$1", mPackageName);
            mBufferedSourceField = Class.forName(className).getDeclaredField("this$0");
            mBufferedSourceField.setAccessible(true);
        }

        return mBufferedSourceField;
    }

    /**
     * Returns null either because an earlier lookup found no such method or because this one
     * fails; the flag stops repeated failing lookups. A ClassNotFoundException is not remembered,
     * so it is thrown again on each call.
     */
    public Method getSourceRequestMethod() throws ClassNotFoundException {
        if (mIsSourceRequestMethodAbsent) {
            return null;
        }

        try {
            if (mSourceRequestMethod == null) {
                // getMethod matches only a public request(long), declared on the class or
                // inherited.
                mSourceRequestMethod = getRealBufferedSourceClass().getMethod("request", long.class);
            }

            return mSourceRequestMethod;

        } catch (NoSuchMethodException e) {
            mIsSourceRequestMethodAbsent = true;
            return null;
        }
    }

    public Method getSourceBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mSourceBufferMethod == null) {
            mSourceBufferMethod = getRealBufferedSourceClass().getMethod("buffer");
        }
        return mSourceBufferMethod;
    }

    public Method getSourceRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mSourceRequireMethod == null) {
            mSourceRequireMethod = getRealBufferedSourceClass().getMethod("require", long.class);
        }
        return mSourceRequireMethod;
    }

    /**
     * Class.forName with one argument uses this class's own class loader, so the target class must
     * be visible to it.
     */
    private Class<?> getRealBufferedSourceClass() throws ClassNotFoundException {
        if (mRealBufferedSourceClass == null) {
            String className = MessageFormat.format("{0}.RealBufferedSource", mPackageName);
            mRealBufferedSourceClass = Class.forName(className);
        }

        return mRealBufferedSourceClass;
    }

    private Class<?> getBufferClass() throws ClassNotFoundException {
        if (mBufferClass == null) {
            String className = MessageFormat.format("{0}.Buffer", mPackageName);
            mBufferClass = Class.forName(className);
        }

        return mBufferClass;
    }

    public Method getBufferReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferReadStringMethod == null) {
            mBufferReadStringMethod = getBufferClass().getMethod("readString", Charset.class);
        }
        return mBufferReadStringMethod;
    }

    public Method getBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferCloneMethod == null) {
            mBufferCloneMethod = getBufferClass().getMethod("clone");
        }
        return mBufferCloneMethod;
    }

    public Method getBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferSizeMethod == null) {
            mBufferSizeMethod = getBufferClass().getMethod("size");
        }
        return mBufferSizeMethod;
    }

    public Method getBufferInputStreamMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferInputStreamMethod == null) {
            mBufferInputStreamMethod = getBufferClass().getMethod("inputStream");
        }
        return mBufferInputStreamMethod;
    }

    public Method getOkBufferReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferReadBytesMethod == null) {
            // Unlike the other getters, which use getMethod and see only public members, this uses
            // getDeclaredMethod plus setAccessible so it finds readBytes(long) declared on
            // OkBuffer itself even when not public, but not an inherited one.
            mOkBufferReadBytesMethod = getOkBufferClass().getDeclaredMethod("readBytes", long.class);
            mOkBufferReadBytesMethod.setAccessible(true);
        }
        return mOkBufferReadBytesMethod;
    }

    public Method getOkBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferCloneMethod == null) {
            mOkBufferCloneMethod = getOkBufferClass().getMethod("clone");
        }
        return mOkBufferCloneMethod;
    }

    public Method getOkBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferSizeMethod == null) {
            mOkBufferSizeMethod = getOkBufferClass().getMethod("size");
        }
        return mOkBufferSizeMethod;
    }

    private Class<?> getOkBufferClass() throws ClassNotFoundException {
        if (mOkBufferClass == null) {
            String className = MessageFormat.format("{0}.OkBuffer", mPackageName);
            mOkBufferClass = Class.forName(className);
        }

        return mOkBufferClass;
    }
}
