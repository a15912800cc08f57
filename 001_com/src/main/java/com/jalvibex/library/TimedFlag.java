/*
 * Boolean flag that records when it last changed in a direction selected by TriggerMode. isHeld
 * then reports true while the flag is active or for timeoutMs after that trigger. isHeldSince
 * compares the trigger time with a given instant instead. Without a timeout, isHeld is always
 * false.
 */
package com.jalvibex.library;

public class TimedFlag {
    private final Long timeoutMs;
    private Long lastTriggerTime;
    private final TriggerMode mode;
    private boolean active;

    public TimedFlag(long timeoutMs, TriggerMode mode) {
        this.timeoutMs = timeoutMs;
        this.mode = mode;

    }

    /**
     * With no timeout, isHeld always returns false, and only isHeldSince is meaningful.
     */
    public TimedFlag(TriggerMode mode) {
        this.mode = mode;
        this.timeoutMs = null;
    }

    private void recordTrigger(boolean newState) {
        if (mode == TriggerMode.Both
                || (newState && mode == TriggerMode.OnTrue)
                || (!newState && mode == TriggerMode.OnFalse)) {
            lastTriggerTime = Long.valueOf(System.currentTimeMillis());
        }
    }

    public void setActive(boolean active) {
        // Repeating the current value is a no-op, so it does not refresh the trigger time.
        if (this.active == active) return;

        this.active = active;
        recordTrigger(active);

    }

    /**
     * Records a trigger but leaves active as it was, so each call with a value that differs from
     * active refreshes the time again.
     */
    public void updateState(boolean newState) {
        if (this.active == newState) return;

        recordTrigger(newState);
    }

    public boolean isHeld() {
        if (timeoutMs == null) {
            return false;
        }

        // For example, with timeoutMs 500 and a trigger at 1000 while inactive, the flag is held
        // through 1500 inclusive.
        return this.active || (lastTriggerTime != null
                && System.currentTimeMillis() - lastTriggerTime <= timeoutMs);

    }

    public boolean isHeldSince(long t) {
        return this.active || (lastTriggerTime != null && lastTriggerTime >= t);
    }

    public enum TriggerMode {
        OnTrue,
        OnFalse,
        Both
    }
}
