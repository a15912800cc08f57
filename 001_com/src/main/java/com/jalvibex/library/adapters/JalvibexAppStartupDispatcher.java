package com.jalvibex.library.adapters;

import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.adapters.internal.StartupEventBuffer;
import com.jalvibex.library.contracts.performance.StartupEventConsumer;
import com.jalvibex.library.contracts.performance.StartupEventType;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On-device App Startup dispatcher. Records startup events into a
 * {@link StartupEventBuffer} and drains them into a {@link StartupEventConsumer}.
 *
 * <p>Internal failures are caught and logged; they never propagate to the
 * instrumented call site.</p>
 *
 * <p>After a successful write the opportunistic drain trigger is run at most
 * once until the next {@link #drain} re-arms it.</p>
 */
@Keep
public final class JalvibexAppStartupDispatcher {

    /**
     * One buffer serves every entry point for the whole process. Only reset() clears it; drain()
     * empties it into a consumer.
     */
    private static final StartupEventBuffer buffer = new StartupEventBuffer();

    /** "Drain pass scheduled" guard. CAS prevents redundant drain triggers. */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /** Set via {@link #setOpportunisticDrainTrigger}. */
    private static volatile Runnable drainTrigger = null;

    @Keep
    public static void onMethodStart(@NonNull String siteId) {
        recordEvent(StartupEventType.METHOD_START, siteId);
    }

    @Keep
    public static void onMethodEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.METHOD_END, siteId);
    }

    @Keep
    public static void onCallStart(@NonNull String siteId) {
        recordEvent(StartupEventType.CALL_START, siteId);
    }

    @Keep
    public static void onCallEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.CALL_END, siteId);
    }

    @Keep
    public static void onLoopStart(@NonNull String siteId) {
        recordEvent(StartupEventType.LOOP_START, siteId);
    }

    @Keep
    public static void onLoopEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.LOOP_END, siteId);
    }

    @Keep
    public static void onProviderStart(@NonNull String siteId) {
        recordEvent(StartupEventType.PROVIDER_START, siteId);
    }

    @Keep
    public static void onProviderEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.PROVIDER_END, siteId);
    }

    @Keep
    public static void onApplicationStart(@NonNull String siteId) {
        recordEvent(StartupEventType.APPLICATION_START, siteId);
    }

    @Keep
    public static void onApplicationEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.APPLICATION_END, siteId);
    }

    @Keep
    public static void onActivityStart(@NonNull String siteId) {
        recordEvent(StartupEventType.ACTIVITY_START, siteId);
    }

    @Keep
    public static void onActivityEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.ACTIVITY_END, siteId);
    }

    /**
     * These overloads store the caller's timestamp instead of reading the clock. It only lines up
     * with other events if taken from SystemClock.elapsedRealtimeNanos().
     */
    @Keep
    public static void onActivityStart(@NonNull String siteId, long overrideTimestampNs) {
        recordEventAt(StartupEventType.ACTIVITY_START, siteId, overrideTimestampNs);
    }

    @Keep
    public static void onActivityEnd(@NonNull String siteId, long overrideTimestampNs) {
        recordEventAt(StartupEventType.ACTIVITY_END, siteId, overrideTimestampNs);
    }

    @Keep
    public static void onAnnotatedStart(@NonNull String siteId) {
        recordEvent(StartupEventType.ANNOTATED_START, siteId);
    }

    @Keep
    public static void onAnnotatedEnd(@NonNull String siteId) {
        recordEvent(StartupEventType.ANNOTATED_END, siteId);
    }

    /**
     * Drain buffered events into the given consumer and re-arm the opportunistic
     * drain trigger. Returns the number of drained events, or 0 on failure.
     */
    public static int drain(@Nullable StartupEventConsumer consumer) {
        if (consumer == null) return 0;
        // A fresh sink is built for each drain pass and wraps this call's consumer.
        ConsumerEventSink sink = new ConsumerEventSink(consumer);
        try {
            // The return value is the count reported by the buffer. Events whose type id has no
            // match are still skipped by the sink.
            return buffer.drainInto(sink);
        } catch (Throwable t) {
            logError("Drain failed", t);
            return 0;
        } finally {
            // Re-arms the trigger even when draining threw. A null consumer returns before the
            // try, so it leaves the guard as it was.
            draining.set(false);
        }
    }

    /** Install the opportunistic drain trigger. Stored as a {@link Runnable}. */
    public static void setOpportunisticDrainTrigger(@Nullable Runnable runnable) {
        drainTrigger = runnable;
    }

    /**
     * Clears the trigger first, so a write racing with reset finds no trigger to run.
     */
    public static void reset() {
        drainTrigger = null;
        draining.set(false);
        buffer.reset();
    }

    public static long getDroppedEventCount() {
        return buffer.getDroppedCount();
    }

    public static int getBufferedEventCount() {
        return buffer.getSize();
    }

    private static void recordEvent(@NonNull StartupEventType type, @NonNull String siteId) {
        // Monotonic clock that keeps counting through deep sleep. Wall-clock changes do not skew
        // startup timings.
        long now = SystemClock.elapsedRealtimeNanos();
        recordEventAt(type, siteId, now);
    }

    private static void recordEventAt(@NonNull StartupEventType type, @NonNull String siteId, long timestampNs) {
        // Stores the Java thread id, not the native one. JalvibexThreadAdapter can map it if that
        // thread registered.
        long tid = Thread.currentThread().getId();
        boolean wrote;
        try {
            // False means the event was not stored. Then no trigger runs and the guard is
            // untouched.
            wrote = buffer.write(timestampNs, type.getId(), siteId, tid);
        } catch (Throwable t) {
            logError("Buffer write failed", t);
            return;
        }
        if (!wrote) {
            return;
        }
        // Opportunistic drain trigger: run only if no drain is already pending.
        if (!draining.compareAndSet(false, true)) {
            return;
        }
        // Reads the volatile field once, so a concurrent setOpportunisticDrainTrigger(null) cannot
        // cause a null call.
        Runnable trigger = drainTrigger;
        if (trigger != null) {
            try {
                // Runs on the instrumented thread, inside the write call. After a normal return
                // the guard stays set until drain() or reset().
                trigger.run();
            } catch (Throwable t) {
                logError("Opportunistic drain trigger threw", t);
                // Re-arm so a later write can try again.
                draining.set(false);
            }
        } else {
            // With no trigger installed, the guard is cleared at once. A trigger installed later
            // can then fire on the next write.
            draining.set(false);
        }
    }

    private static void logError(@NonNull String message, @NonNull Throwable throwable) {
        // Logging is wrapped as well, so even a logger failure cannot reach instrumented code.
        try {
            JalvibexLogger.e("JalvibexAppStartupDispatcher", message, throwable);
        } catch (Throwable ignored) {
            // Swallow.
        }
    }

    /**
     * Adapter that converts buffer-internal raw fields into
     * {@link StartupEventConsumer#onEvent} calls. Constructed once per drain
     * pass.
     */
    private static final class ConsumerEventSink implements StartupEventBuffer.EventSink {
        private final StartupEventConsumer consumer;

        ConsumerEventSink(@NonNull StartupEventConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onEvent(long timestampNs, int eventTypeId, @NonNull String siteId, long threadId) {
            // Ids with no matching StartupEventType are dropped without reaching the consumer.
            StartupEventType type = StartupEventType.fromId(eventTypeId);
            if (type == null) {
                return;
            }
            try {
                consumer.onEvent(timestampNs, type, siteId, threadId);
            } catch (Throwable t) {
                // Never let a consumer exception propagate.
                logError("Consumer threw during drain", t);
            }
        }
    }
}
