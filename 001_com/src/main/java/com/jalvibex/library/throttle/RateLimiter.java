package com.jalvibex.library.throttle;

import android.os.SystemClock;

/**
 * Holds for a fixed time after each trigger: setActive records a trigger (for the states mode
 * selects) and isActive tells whether the last one is at most durationMs old.
 */
public final class RateLimiter {
    public enum Mode {
        OnTrue,
        OnFalse,
        Both
    }

    private final long durationMs;
    private final Mode mode;
    private long lastTriggerMs = -1;

    public RateLimiter(long durationMs, Mode mode) {
        this.durationMs = durationMs;
        this.mode = mode;
    }

    public synchronized void setActive(boolean active) {
        if (mode == Mode.Both || (active && mode == Mode.OnTrue) || (!active && mode == Mode.OnFalse)) {
            lastTriggerMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized boolean isActive() {
        return lastTriggerMs >= 0 && SystemClock.elapsedRealtime() - lastTriggerMs <= durationMs;
    }
}
