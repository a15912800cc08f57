/*
 * Holds an immutable, serializable snapshot of one process: its pid, a timestamp, importance,
 * name, a default flag, and enum-typed start and exit details. Instances come only from the
 * package-private Builder returned by newBuilder. Each of the Builder's setters stores one value
 * and returns the builder for chaining, and build then copies every stored value into the private
 * constructor. Exit reason and subreason may be null, and any value never set keeps its Java
 * default (0, false or null).
 */
package com.jalvibex.library.shared.process;

import androidx.annotation.Nullable;

import java.io.Serializable;

public final class ProcessInfo implements Serializable {
    /**
     * Fixes the serialized form's version, so streams written by this class stay readable while
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public final int pid;
    public final long timestamp;
    public final int importance;
    public final boolean isDefault;
    public final String processName;
    /**
     * Null when the builder never received an exit reason.
     */
    @Nullable
    public final ProcessExitReason exitReason;
    @Nullable
    public final ProcessExitSubreason exitSubReason;
    public final ProcessStartReason startReason;
    public final ProcessStartType startType;

    private ProcessInfo(
            int pid,
            long timestamp,
            int importance,
            boolean isDefault,
            String processName,
            ProcessExitReason exitReason,
            ProcessExitSubreason exitSubreason,
            ProcessStartReason startReason,
            ProcessStartType startType
    ) {
        // This check runs only when assertions are enabled; otherwise a negative pid is stored as
        // given.
        assert pid >= 0;
        this.pid = pid;
        this.timestamp = timestamp;
        this.importance = importance;
        this.isDefault = isDefault;
        this.processName = processName;
        this.exitReason = exitReason;
        this.exitSubReason = exitSubreason;
        this.startReason = startReason;
        this.startType = startType;
    }

    /**
     * Package-private, so only code in this package can create instances.
     */
    static Builder newBuilder() {
        return new Builder();
    }

    static final class Builder {
        private int pid;
        private long timestamp;
        private int importance;
        private boolean isDefault;
        private String processName;
        private ProcessExitReason exitReason;
        private ProcessExitSubreason exitSubReason;
        private ProcessStartReason startReason;
        private ProcessStartType startType;

        /**
         * May be called more than once; each call builds a new object from the current values, so
         * later setter calls do not change objects already built.
         */
        public ProcessInfo build() {
            return new ProcessInfo(
                    this.pid,
                    this.timestamp,
                    this.importance,
                    this.isDefault,
                    this.processName,
                    this.exitReason,
                    this.exitSubReason,
                    this.startReason,
                    this.startType
            );
        }

        public Builder setPid(int pid) {
            this.pid = pid;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setIsDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public Builder setExitReason(ProcessExitReason exitReason) {
            this.exitReason = exitReason;
            return this;
        }

        public Builder setExitSubReason(ProcessExitSubreason exitSubReason) {
            this.exitSubReason = exitSubReason;
            return this;
        }

        public Builder setStartReason(ProcessStartReason startReason) {
            this.startReason = startReason;
            return this;
        }

        public Builder setStartType(ProcessStartType startType) {
            this.startType = startType;
            return this;
        }
    }
}
