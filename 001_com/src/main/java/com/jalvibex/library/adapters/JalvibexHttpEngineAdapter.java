package com.jalvibex.library.adapters;

import android.net.http.UploadDataProvider;
import android.net.http.UrlRequest;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.interception.network.NetworkHttpEngineCallbackWrapper;

/**
 * Runtime bridge for HttpEngine request interception on Android 34+.
 *
 * <p>{@link #wrapCallback} asks the installed consumer to wrap the request callback and,
 * when the result is a {@link NetworkHttpEngineCallbackWrapper}, keeps it in per-thread
 * state. Subsequent {@link #onSetHttpMethod}, {@link #onAddHeader} and
 * {@link #wrapUploadDataProvider} calls on the same thread feed that wrapper, and
 * {@link #onStart()} emits the request-started event and clears the state.</p>
 *
 * <p>All entry points swallow their own failures and fall back to the original
 * arguments.</p>
 */
@Keep
@RequiresApi(34)
public final class JalvibexHttpEngineAdapter {

    /**
     * Per-thread state. Method, header, upload and start hooks only see the wrapper if they run on
     * the thread that called wrapCallback. On any other thread they are no-ops.
     */
    private static final ThreadLocal<NetworkHttpEngineCallbackWrapper> WRAPPER_HOLDER = new ThreadLocal<>();

    private static volatile NetworkEventConsumer consumer;

    /**
     * Install or replace the process-wide HttpEngine interception consumer.
     * Pass {@code null} to disable wrapping.
     */
    public static void setConsumer(@Nullable NetworkEventConsumer networkConsumer) {
        // Volatile write. Only callbacks wrapped after this call are affected.
        consumer = networkConsumer;
    }

    /**
     * Wraps the request callback through the installed consumer. Returns the original
     * callback when no consumer is installed, the consumer returns {@code null}, or
     * wrapping fails.
     */
    @NonNull
    public static UrlRequest.Callback wrapCallback(@NonNull UrlRequest.Callback callback, @NonNull String url) {
        try {
            WRAPPER_HOLDER.remove();
            NetworkEventConsumer liveConsumer = consumer;
            if (liveConsumer == null) return callback;
            UrlRequest.Callback wrapped = liveConsumer.wrapHttpEngineCallback(callback, url);
            if (wrapped instanceof NetworkHttpEngineCallbackWrapper) {
                // Only this wrapper type is kept for the later hooks. For any other result, the
                // holder on this thread stays empty.
                WRAPPER_HOLDER.set((NetworkHttpEngineCallbackWrapper) wrapped);
            }
            // A null result from the consumer falls back to the original callback.
            return wrapped != null ? wrapped : callback;
        } catch (Throwable t) {
            return callback;
        }
    }

    /**
     * Records the HTTP method on this thread's active wrapper. No-op when there is
     * no active wrapper on this thread.
     */
    public static void onSetHttpMethod(@NonNull String method) {
        try {
            NetworkHttpEngineCallbackWrapper wrapper = WRAPPER_HOLDER.get();
            // Writes the field directly; a later call on the same thread overwrites it.
            if (wrapper != null) wrapper.method = method;
        } catch (Throwable ignored) {}
    }

    /**
     * Adds a request header to this thread's active wrapper. No-op when there is
     * no active wrapper on this thread.
     */
    public static void onAddHeader(@NonNull String name, @NonNull String value) {
        try {
            NetworkHttpEngineCallbackWrapper wrapper = WRAPPER_HOLDER.get();
            if (wrapper != null) wrapper.addRequestHeader(name, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Wraps the upload data provider through this thread's active wrapper. Returns the
     * original provider when there is no active wrapper or wrapping fails.
     */
    @NonNull
    public static UploadDataProvider wrapUploadDataProvider(@NonNull UploadDataProvider original) {
        try {
            NetworkHttpEngineCallbackWrapper wrapper = WRAPPER_HOLDER.get();
            if (wrapper == null) return original;
            // The returned provider replaces the original, so upload data passes through the
            // wrapper.
            return wrapper.wrapUploadDataProvider(original);
        } catch (Throwable t) {
            return original;
        }
    }

    /**
     * Emits the request-started event for this thread's active wrapper and clears
     * the per-thread state.
     */
    public static void onStart() {
        try {
            NetworkHttpEngineCallbackWrapper wrapper = WRAPPER_HOLDER.get();
            if (wrapper != null) {
                // Emits before clearing. If emitting throws, remove() is skipped and the wrapper
                // stays on this thread.
                wrapper.emitRequestStarted();
                WRAPPER_HOLDER.remove();
            }
        } catch (Throwable ignored) {}
    }
}
