/*
 * Tracks a boolean and the wall-clock time of its last relevant change, with updateType choosing
 * which transitions stamp the time. isActual reports whether the flag is true now or was stamped
 * recently enough, either within actualityPeriod or since a caller's start time.
 */
package com.jalvibex.library.shared.types;

public final class BoolWithTimestamp {
    public enum UpdateTimestampType {OnTrue, OnFalse, Both}

    private final Long actualityPeriod;
    private final UpdateTimestampType updateType;

    private Long lastChangeTimestamp;
    private boolean state;

    public BoolWithTimestamp(long actualityPeriod, UpdateTimestampType updateType) {
        this.actualityPeriod = actualityPeriod;
        this.updateType = updateType;
    }

    public BoolWithTimestamp(UpdateTimestampType updateType) {
        this.updateType = updateType;
        this.actualityPeriod = null;
    }

    private void updateTimestamp(boolean value){
        if (updateType == UpdateTimestampType.Both || value && updateType == UpdateTimestampType.OnTrue
                || !value && updateType == UpdateTimestampType.OnFalse) {
            this.lastChangeTimestamp = System.currentTimeMillis();
        }
    }

    public void setContinuousValue(boolean value) {
        if (this.state == value) return;
        this.state = value;
        updateTimestamp(value);
    }

    /**
     * Stamps the time as if the value had changed but leaves state as is, so a brief pulse
     * registers without altering the held value.
     */
    public void setMomentaryValue(boolean value) {
        if (this.state == value) return;
        updateTimestamp(value);
    }

    public boolean isActual() {
        // Without a period, as set by the one-argument constructor, this form always reports
        // false.
        if (actualityPeriod == null) return false;
        return state || (lastChangeTimestamp != null && System.currentTimeMillis() - lastChangeTimestamp <= actualityPeriod);
    }

    public boolean isActual(long startTimestamp){
        return state || (this.lastChangeTimestamp != null && this.lastChangeTimestamp >= startTimestamp);
    }
}
