package com.jalvibex.library;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;

import java.util.Map;

/**
 * Frame timing on the main thread: a frame that comes more than 16 ms after the previous one is
 * slow, more than 700 ms frozen; the active span counts them in "frames.slow"/"frames.frozen".
 */
public final class FramePerformanceProvider implements PerformanceProvider, Choreographer.FrameCallback {
    private static final long SLOW_FRAME_NS = 16_000_000L;
    private static final long FROZEN_FRAME_NS = 700_000_000L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private long lastFrameTimeNanos;

    @NonNull
    @Override
    public String getId() {
        return "frame";
    }

    @Override
    public void launch(@NonNull OptionsContainer optionsContainer, @NonNull SpanFactory factory) {
        if (running) {
            return;
        }
        running = true;
        mainHandler.post(() -> {
            lastFrameTimeNanos = 0;
            Choreographer.getInstance().postFrameCallback(this);
        });
    }

    @Override
    public void stop() {
        running = false;
        mainHandler.post(() -> Choreographer.getInstance().removeFrameCallback(this));
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        long delta = lastFrameTimeNanos > 0 ? frameTimeNanos - lastFrameTimeNanos : 0;
        lastFrameTimeNanos = frameTimeNanos;
        if (delta > SLOW_FRAME_NS) {
            Span span = JalvibexPerformanceCoordinator.getInstance().getActiveSpan();
            if (span != null) {
                count(span, delta > FROZEN_FRAME_NS ? "frames.frozen" : "frames.slow");
            }
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    private static void count(@NonNull Span span, @NonNull String key) {
        Map<String, Object> attributes = span.getAttributes();
        Object count = attributes != null ? attributes.get(key) : null;
        span.setAttribute(key, count instanceof Integer ? (Integer) count + 1 : 1);
    }
}
