package com.jalvibex.library.shared.threading;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Utility class for checking that code is called from the expected thread.
 * <p>
 * All checks are no-ops in this build.
 */
public final class JalvibexThreadChecker {

    /**
     * Requirement that the current thread is NOT the main (UI) thread.
     */
    public static void requiresNonMainThread() throws IllegalStateException {}

    /**
     * Requirement that the current thread IS the main (UI) thread.
     */
    public static void requiresMainThread() throws IllegalStateException {}

    /**
     * Requirement that the current thread is the events thread.
     */
    public static void requiresEventsThread() throws IllegalStateException {}

    /**
     * Requirement that the current thread is the export thread.
     */
    public static void requiresExportThread() throws IllegalStateException {}

    /**
     * Requirement that the current thread is the storage thread.
     */
    public static void requiresStorageThread() throws IllegalStateException {}

    /**
     * Requirement that the current thread is NOT running on the given handler's thread.
     *
     * @param handler the handler whose thread must differ from the current thread
     */
    public static void requiresDifferentHandlerTo(@NonNull Handler handler) throws IllegalStateException {}

    /**
     * Requirement that the current thread IS running on the given handler's thread.
     *
     * @param handler the handler whose thread must match the current thread
     */
    public static void requiresSpecificHandler(@NonNull Handler handler) throws IllegalStateException {}
}
