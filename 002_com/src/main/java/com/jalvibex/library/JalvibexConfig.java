/*
 * Holds the library's recording, video and logging switches as one value built through
 * JalvibexConfigBuilder. The builder collects settings through chained setters, and build passes
 * them all positionally to the constructor. Every field is final except enabledRuntime and paused,
 * which the config's own setters may change after construction. resolveOverride lets one nullable
 * setting fall back to a default supplied by the caller.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

public class JalvibexConfig {

    /**
     * Plain numbers copied from the builder with no range checks, so 0 comes through whenever the
     * matching builder setter was never called.
     */
    private final int videoWidth, videoHeight, frameRateLimit, bitrate, videoQuality;
    /**
     * Feature switches copied from the builder; each is false unless its builder setter was called
     * with true.
     */
    private final boolean screenshotEnabled, autoStart, verbose, wifiOnly, screenCaptureEnabled,
        recordMicrophone, showNotification, sendCrashReports, screenshotOnShake,
        logNetwork, logDatabase, logPerformance, logCrashes, logHttp, logUi, logLocation, logAnalytics;
    /**
     * The only fields that change after construction; volatile makes a write from one thread
     * visible to reads on any other without locking.
     */
    private volatile boolean enabledRuntime, paused;
    private final JalvibexLogLevel logLevel;
    private final IssueSeverity minSeverity, defaultSeverity;
    /**
     * Boxed so that null can mean no override was set; see resolveOverride.
     */
    private final Boolean resolveOverride;

    /**
     * Parameter order must match the argument list in JalvibexConfigBuilder.build exactly: many
     * neighbouring parameters are booleans, so swapping two of them still compiles but moves a
     * setting into the wrong field.
     */
    public JalvibexConfig(int videoWidth, int videoHeight, boolean enabledRuntime,
                        boolean paused, boolean screenshotEnabled,
                        boolean screenCaptureEnabled, JalvibexLogLevel logLevel, boolean verbose,
                        int frameRateLimit, int bitrate, int videoQuality, boolean wifiOnly,
                        IssueSeverity minSeverity, IssueSeverity defaultSeverity, boolean autoStart,
                        boolean showNotification, Boolean resolveOverride, boolean recordMicrophone,
                        boolean sendCrashReports, boolean screenshotOnShake,
                        boolean logNetwork, boolean logDatabase, boolean logPerformance,
                        boolean logCrashes, boolean logHttp, boolean logUi,
                        boolean logLocation, boolean logAnalytics) {
        // Each parameter is stored as given with no defaults substituted, so a null logLevel or
        // severity stays null and is returned by its getter.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.enabledRuntime = enabledRuntime;
        this.paused = paused;
        this.screenshotEnabled = screenshotEnabled;
        this.screenCaptureEnabled = screenCaptureEnabled;
        this.logLevel = logLevel;
        this.verbose = verbose;
        this.frameRateLimit = frameRateLimit;
        this.bitrate = bitrate;
        this.videoQuality = videoQuality;
        this.wifiOnly = wifiOnly;
        this.minSeverity = minSeverity;
        this.defaultSeverity = defaultSeverity;
        this.autoStart = autoStart;
        this.showNotification = showNotification;
        this.resolveOverride = resolveOverride;
        this.recordMicrophone = recordMicrophone;
        this.sendCrashReports = sendCrashReports;
        this.screenshotOnShake = screenshotOnShake;

        this.logNetwork = logNetwork;
        this.logDatabase = logDatabase;
        this.logPerformance = logPerformance;
        this.logCrashes = logCrashes;
        this.logHttp = logHttp;
        this.logUi = logUi;
        this.logLocation = logLocation;
        this.logAnalytics = logAnalytics;
    }

    public boolean getLogDatabase() {
        return logDatabase;
    }

    public boolean getLogNetwork() {
        return logNetwork;
    }

    public boolean getScreenshotOnShake() { return screenshotOnShake; }

    public boolean getScreenCaptureEnabled() { return screenCaptureEnabled; }

    public boolean getSendCrashReports() { return sendCrashReports; }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    /**
     * Example: with no override set, resolveOverride(true) returns true and resolveOverride(false)
     * returns false; with Boolean.FALSE set, both calls return false. Package-private, so only
     * code in this package reads it.
     */
    boolean resolveOverride(boolean defaultValue) {
        return resolveOverride == null ? defaultValue : resolveOverride;
    }

    public boolean getShowNotification() { return showNotification; }

    public IssueSeverity getMinSeverity() { return minSeverity; }

    public IssueSeverity getDefaultSeverity() { return defaultSeverity; }

    public boolean getAutoStart() {
        return autoStart;
    }

    /**
     * Replaces the starting value from the builder; the volatile field makes the change visible to
     * other threads.
     */
    public void setEnabledRuntime(boolean enabled) {
        enabledRuntime = enabled;
    }

    /**
     * Works like setEnabledRuntime: the builder value is only the starting state, and this write
     * is visible to other threads through the volatile field.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public int getFrameRateLimit() {
        return frameRateLimit;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean getEnabledRuntime() {
        return enabledRuntime;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getScreenshotEnabled() {
        return screenshotEnabled;
    }

    public JalvibexLogLevel getLogLevel() {
        return logLevel;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean getRecordMicrophone() {
        return recordMicrophone;
    }

    public boolean getLogPerformance() { return logPerformance; }

    public boolean getLogCrashes() { return logCrashes; }

    public boolean getLogHttp() { return logHttp; }

    public boolean getLogUi() { return logUi; }

    public boolean getLogLocation() { return logLocation; }

    public boolean getLogAnalytics() { return logAnalytics; }

    /**
     * Mutable collector for a config. Unset fields keep Java defaults (0, false, null), so build
     * never fails on missing values. videoWidth, videoHeight, enabledRuntime, paused and
     * screenshotEnabled are public and can also be assigned directly instead of through their
     * setters.
     */
    public static class JalvibexConfigBuilder {
        public int videoWidth;
        public int videoHeight;
        public boolean enabledRuntime;
        public boolean paused;
        public boolean screenshotEnabled;
        private boolean screenCaptureEnabled;
        /**
         * Stays null unless setLogLevel is called, and build passes the null through to the
         * config.
         */
        private JalvibexLogLevel logLevel;
        private boolean verbose;
        private int frameRateLimit;
        private int bitrate;
        private int videoQuality;
        private boolean wifiOnly;
        /**
         * Both severities stay null unless their setters are called.
         */
        private IssueSeverity minSeverity;
        private IssueSeverity defaultSeverity;
        private boolean autoStart;
        private boolean showNotification;
        /**
         * Stays null unless setResolveOverride is called, which makes resolveOverride on the built
         * config return its default argument.
         */
        private Boolean resolveOverride;
        private boolean recordMicrophone;
        private boolean sendCrashReports;
        private boolean screenshotOnShake;
        private boolean logNetwork;
        private boolean logDatabase;
        private boolean logPerformance;
        private boolean logCrashes;
        private boolean logHttp;
        private boolean logUi;
        private boolean logLocation;
        private boolean logAnalytics;

        /**
         * Every setter stores the value and returns this, so calls can be chained before build.
         */
        public JalvibexConfigBuilder setLogDatabase(boolean logDatabase) {
            this.logDatabase = logDatabase;
            return this;
        }

        public JalvibexConfigBuilder setLogNetwork(boolean logNetwork) {
            this.logNetwork = logNetwork;
            return this;
        }

        public JalvibexConfigBuilder setScreenshotOnShake(boolean screenshotOnShake) {
            this.screenshotOnShake = screenshotOnShake;
            return this;
        }

        public JalvibexConfigBuilder setFrameRateLimit(int frameRateLimit) {
            this.frameRateLimit = frameRateLimit;
            return this;
        }

        public JalvibexConfigBuilder setSendCrashReports(boolean sendCrashReports) {
            this.sendCrashReports = sendCrashReports;
            return this;
        }

        public JalvibexConfigBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        /**
         * Accepts null, which clears an earlier override.
         */
        public JalvibexConfigBuilder setResolveOverride(Boolean resolveOverride) {
            this.resolveOverride = resolveOverride;
            return this;
        }

        public JalvibexConfigBuilder setRecordMicrophone(boolean recordMicrophone) {
            this.recordMicrophone = recordMicrophone;
            return this;
        }

        public JalvibexConfigBuilder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public JalvibexConfigBuilder setMinSeverity(IssueSeverity minSeverity) {
            this.minSeverity = minSeverity;
            return this;
        }

        public JalvibexConfigBuilder setDefaultSeverity(IssueSeverity defaultSeverity) {
            this.defaultSeverity = defaultSeverity;
            return this;
        }

        public JalvibexConfigBuilder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public JalvibexConfigBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public JalvibexConfigBuilder setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        public JalvibexConfigBuilder setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        public JalvibexConfigBuilder setEnabledRuntime(boolean enabledRuntime) {
            this.enabledRuntime = enabledRuntime;
            return this;
        }

        public JalvibexConfigBuilder setPaused(boolean paused) {
            this.paused = paused;
            return this;
        }

        public JalvibexConfigBuilder setScreenshotEnabled(boolean screenshotEnabled) {
            this.screenshotEnabled = screenshotEnabled;
            return this;
        }

        public JalvibexConfigBuilder setLogLevel(JalvibexLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public JalvibexConfigBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public JalvibexConfigBuilder setVideoQuality(int videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public JalvibexConfigBuilder setScreenCaptureEnabled(boolean screenCaptureEnabled) {
            this.screenCaptureEnabled = screenCaptureEnabled;
            return this;
        }

        public JalvibexConfigBuilder setLogPerformance(boolean logPerformance) {
            this.logPerformance = logPerformance;
            return this;
        }

        public JalvibexConfigBuilder setLogCrashes(boolean logCrashes) {
            this.logCrashes = logCrashes;
            return this;
        }

        public JalvibexConfigBuilder setLogHttp(boolean logHttp) {
            this.logHttp = logHttp;
            return this;
        }

        public JalvibexConfigBuilder setLogUi(boolean logUi) {
            this.logUi = logUi;
            return this;
        }

        public JalvibexConfigBuilder setLogLocation(boolean logLocation) {
            this.logLocation = logLocation;
            return this;
        }

        public JalvibexConfigBuilder setLogAnalytics(boolean logAnalytics) {
            this.logAnalytics = logAnalytics;
            return this;
        }

        /**
         * Copies the current values into a new config, so later setter calls on this builder do
         * not change configs already built, and the builder can be reused to build more.
         */
        public JalvibexConfig build(){
            return new JalvibexConfig(videoWidth, videoHeight, enabledRuntime,
                    paused, screenshotEnabled, screenCaptureEnabled, logLevel, verbose,
                    frameRateLimit, bitrate, videoQuality, wifiOnly, minSeverity, defaultSeverity,
                    autoStart, showNotification, resolveOverride, recordMicrophone, sendCrashReports,
                    screenshotOnShake, logNetwork, logDatabase, logPerformance, logCrashes,
                    logHttp, logUi, logLocation, logAnalytics);
        }
    }
}
