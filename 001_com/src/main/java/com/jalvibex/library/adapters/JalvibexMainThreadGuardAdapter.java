package com.jalvibex.library.adapters;

import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Runtime bridge for main-thread blocking checks.
 *
 * <p>When called on the main thread each check dispatches the matching operation
 * through {@link JalvibexOperationDispatcher} and then notifies the
 * {@link ViolationListener}, if one is installed.</p>
 *
 * <h3>Category encoding</h3>
 * Categories are plain integer codes, declared as {@code public static final int}.
 */
@Keep
public final class JalvibexMainThreadGuardAdapter {

    // -----------------------------------------------------------------------------------
    // Category codes.
    // -----------------------------------------------------------------------------------

    /** Disk / file read operations. */
    public static final int CATEGORY_DISK_READ    = 0;
    /** Disk / file write operations. */
    public static final int CATEGORY_DISK_WRITE   = 1;
    /** Network operations. */
    public static final int CATEGORY_NETWORK      = 2;
    /** Database operations. */
    public static final int CATEGORY_DATABASE     = 3;
    /** SharedPreferences operations. */
    public static final int CATEGORY_SHARED_PREFS = 4;
    /** Blocking thread primitives. */
    public static final int CATEGORY_BLOCKING     = 5;

    // -----------------------------------------------------------------------------------
    // Listener contract.
    // -----------------------------------------------------------------------------------

    /**
     * Callback interface for reporting main-thread violations.
     */
    public interface ViolationListener {
        /**
         * Called when a check detects a main-thread call to a blocking API.
         *
         * @param category one of the {@code CATEGORY_*} constants defined in this class.
         * @param t        a {@link Throwable} created inside the adapter; its stack trace
         *                 leads back to the call site. Never {@code null}.
         */
        void onMainThreadViolation(int category, Throwable t);
    }

    // -----------------------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------------------

    /**
     * Process-wide violation listener, set via {@link #setListener(ViolationListener)}.
     * Volatile for safe cross-thread reads.
     */
    private static volatile ViolationListener listener;

    // -----------------------------------------------------------------------------------
    // Listener installation
    // -----------------------------------------------------------------------------------

    /**
     * Install or replace the process-wide violation listener. Pass {@code null} to remove
     * the listener.
     *
     * <p>Thread-safety: volatile write; safe to call from any thread at any time.</p>
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void setListener(@Nullable ViolationListener newListener) {
        listener = newListener;
    }

    // -----------------------------------------------------------------------------------
    // Check methods — one per category.
    //
    // Each method:
    //   1. Checks whether we are on the main thread (Looper.getMainLooper() identity).
    //   2. If on main thread, dispatches through JalvibexOperationDispatcher (observer path).
    //   3. Fires the listener inside a try/catch Throwable so a listener crash never
    //      propagates back into the call site.
    // -----------------------------------------------------------------------------------

    /**
     * Reports a disk-read API invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkDiskRead() {
        // Off the main thread nothing is dispatched or reported. The other check methods follow
        // the same rule.
        if (isOnMainThread()) {
            reportViolation(CATEGORY_DISK_READ);
        }
    }

    /**
     * Reports a disk-write API invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkDiskWrite() {
        if (isOnMainThread()) {
            reportViolation(CATEGORY_DISK_WRITE);
        }
    }

    /**
     * Reports a network API invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkNetwork() {
        if (isOnMainThread()) {
            reportViolation(CATEGORY_NETWORK);
        }
    }

    /**
     * Reports a blocking thread primitive invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkBlocking() {
        if (isOnMainThread()) {
            reportViolation(CATEGORY_BLOCKING);
        }
    }

    /**
     * Reports a SharedPreferences operation invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkSharedPrefs() {
        if (isOnMainThread()) {
            reportViolation(CATEGORY_SHARED_PREFS);
        }
    }

    /**
     * Reports a database operation invoked on the main thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void checkDatabase() {
        if (isOnMainThread()) {
            reportViolation(CATEGORY_DATABASE);
        }
    }

    // -----------------------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------------------

    /**
     * Dispatches the violation to operation observers, then hands a fresh
     * {@link Throwable} to the listener so it can inspect the caller's stack trace.
     */
    private static void reportViolation(int category) {
        // Observer path first, then the listener.
        dispatchOperation(category);

        // Reads the volatile field once, so a concurrent setListener(null) cannot cause a null
        // call.
        ViolationListener l = listener;
        if (l != null) {
            try {
                // A new Throwable on each report. Its top frames are reportViolation and the check
                // method, followed by the instrumented call site.
                l.onMainThreadViolation(category, new Throwable());
            } catch (Throwable ignored) {
                // Swallow listener crashes — they must never propagate into call sites.
            }
        }
    }

    /**
     * Maps a category code to the corresponding {@link JalvibexOperationDispatcher} start/end pair,
     * called back to back. If the start call fails, the end call is skipped.
     */
    private static void dispatchOperation(int category) {
        switch (category) {
            case CATEGORY_DISK_READ:
                // Start and end are sent back to back, so observers get a zero-length marker, not
                // a timing. A start failure skips the end.
                try { JalvibexOperationDispatcher.onFileReadOperationStart("read", null); JalvibexOperationDispatcher.onFileReadOperationEnd("read", null); } catch (Throwable t) { /* swallow */ }
                break;
            case CATEGORY_DISK_WRITE:
                try { JalvibexOperationDispatcher.onFileWriteOperationStart("write", null); JalvibexOperationDispatcher.onFileWriteOperationEnd("write", null); } catch (Throwable t) { /* swallow */ }
                break;
            case CATEGORY_NETWORK:
                // Every network check is labelled "connect", whatever API was actually called.
                try { JalvibexOperationDispatcher.onNetworkOperationStart("connect", null); JalvibexOperationDispatcher.onNetworkOperationEnd("connect", null); } catch (Throwable t) { /* swallow */ }
                break;
            case CATEGORY_DATABASE:
                try { JalvibexOperationDispatcher.onDatabaseOperationStart("query", null); JalvibexOperationDispatcher.onDatabaseOperationEnd("query", null); } catch (Throwable t) { /* swallow */ }
                break;
            case CATEGORY_SHARED_PREFS:
                // Every prefs check is labelled "commit", whatever operation was actually called.
                try { JalvibexOperationDispatcher.onPrefsOperationStart("commit", null); JalvibexOperationDispatcher.onPrefsOperationEnd("commit", null); } catch (Throwable t) { /* swallow */ }
                break;
            // Blocking checks reach only the listener, never the operation observers.
            case CATEGORY_BLOCKING:
                // No dispatcher mapping for blocking primitives.
                break;
            default:
                // Unknown category — ignore.
                break;
        }
    }

    private static boolean isOnMainThread() {
        // Compares thread identity, so it works on threads that have no Looper of their own.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
