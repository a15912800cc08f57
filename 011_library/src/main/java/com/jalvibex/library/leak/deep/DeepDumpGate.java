package com.jalvibex.library.leak.deep;

/**
 * Android-free decision for whether a <em>deep</em> heap dump may proceed.
 * The caller assembles the {@link Inputs} from its own signals.
 */
public final class DeepDumpGate {

    /** Per-version cap on deep dumps. */
    static final int MAX_DUMPS_PER_VERSION = 3;

    /** Minimum calm window between deep dumps for the same version: 4 hours. */
    static final long COOLDOWN_MS = 4L * 60L * 60L * 1000L;

    private DeepDumpGate() {
    }

    /**
     * @return {@code true} only when all safety conditions hold:
     * sampled in; not already dumped this process;
     * frequency caps respected (per-version count and calm window) unless the
     * caller sets bypassFrequencyCaps;
     * not under system low memory; battery ok; not a low-RAM device;
     * and no foreground service active.
     * Null inputs fail closed.
     */
    public static boolean allow(Inputs in) {
        if (in == null) {
            return false;
        }
        if (!in.sampledIn) {
            return false;
        }
        if (in.alreadyDumpedThisProcess) {
            return false;
        }
        // The bypass skips only the count and cooldown checks. The device-health checks below
        // always apply.
        if (!in.bypassFrequencyCaps) {
            // Counts 0, 1 and 2 pass, so at most three deep dumps are allowed per version.
            if (in.versionDumpCount >= MAX_DUMPS_PER_VERSION) {
                return false;
            }
            // 0 means no earlier dump, so the cooldown is skipped. Example: last 1,000,000 and now
            // 10,000,000 gives 9,000,000 < 14,400,000, so the dump is refused. A clock moved back
            // gives a negative gap, which is also refused.
            if (in.lastDumpAtWallMs > 0
                    && (in.nowWallMs - in.lastDumpAtWallMs) < COOLDOWN_MS) {
                return false;
            }
        }
        // All four health signals must be good; any single one refuses the dump.
        return !in.systemLowMemory
                && in.batteryOk
                && !in.lowRamDevice
                && !in.foregroundServiceActive;
    }

    /** Gate inputs as computed by the caller from its own signals. Build via {@link #builder()}. */
    public static final class Inputs {
        final boolean sampledIn;
        final boolean alreadyDumpedThisProcess;
        final long nowWallMs;
        final long lastDumpAtWallMs;
        final int versionDumpCount;
        final boolean systemLowMemory;
        final boolean batteryOk;
        final boolean lowRamDevice;
        final boolean foregroundServiceActive;
        final boolean bypassFrequencyCaps;

        private Inputs(Builder builder) {
            this.sampledIn = builder.sampledIn;
            this.alreadyDumpedThisProcess = builder.alreadyDumpedThisProcess;
            this.nowWallMs = builder.nowWallMs;
            this.lastDumpAtWallMs = builder.lastDumpAtWallMs;
            this.versionDumpCount = builder.versionDumpCount;
            this.systemLowMemory = builder.systemLowMemory;
            this.batteryOk = builder.batteryOk;
            this.lowRamDevice = builder.lowRamDevice;
            this.foregroundServiceActive = builder.foregroundServiceActive;
            this.bypassFrequencyCaps = builder.bypassFrequencyCaps;
        }

        /** Start from safe defaults; override only what each call site knows. */
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            // Safe defaults: sampled in, no previous dump, healthy device,
            // frequency caps enforced. A call site sets only what it measures.
            private boolean sampledIn = true;
            private boolean alreadyDumpedThisProcess = false;
            /**
             * If a caller sets lastDumpAtWallMs but leaves this at 0, the gap is negative and the
             * cooldown refuses the dump.
             */
            private long nowWallMs = 0L;
            private long lastDumpAtWallMs = 0L;
            private int versionDumpCount = 0;
            private boolean systemLowMemory = false;
            private boolean batteryOk = true;
            private boolean lowRamDevice = false;
            private boolean foregroundServiceActive = false;
            private boolean bypassFrequencyCaps = false;

            public Builder sampledIn(boolean value) {
                this.sampledIn = value;
                return this;
            }

            public Builder alreadyDumpedThisProcess(boolean value) {
                this.alreadyDumpedThisProcess = value;
                return this;
            }

            public Builder nowWallMs(long value) {
                this.nowWallMs = value;
                return this;
            }

            public Builder lastDumpAtWallMs(long value) {
                this.lastDumpAtWallMs = value;
                return this;
            }

            public Builder versionDumpCount(int value) {
                this.versionDumpCount = value;
                return this;
            }

            public Builder systemLowMemory(boolean value) {
                this.systemLowMemory = value;
                return this;
            }

            public Builder batteryOk(boolean value) {
                this.batteryOk = value;
                return this;
            }

            public Builder lowRamDevice(boolean value) {
                this.lowRamDevice = value;
                return this;
            }

            public Builder foregroundServiceActive(boolean value) {
                this.foregroundServiceActive = value;
                return this;
            }

            public Builder bypassFrequencyCaps(boolean value) {
                this.bypassFrequencyCaps = value;
                return this;
            }

            public Inputs build() {
                return new Inputs(this);
            }
        }
    }
}
