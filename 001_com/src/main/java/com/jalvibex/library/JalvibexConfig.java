/*
 * Carries the library's launch settings: the nested Builder collects them through chained setters,
 * and build() passes every value positionally to the public constructor, which copies each into a
 * field. All settings except the three trigger flags are final and fixed once built; the trigger
 * flags are volatile, and the shake and notification-bar ones can still be switched on the built
 * object while other threads read them. Settings are read through plain getters, and the methods
 * after the constructor re-expose the same values under other names, sometimes several names for
 * one flag, with a few returning constants instead of stored settings. A setting never given to
 * the Builder arrives as the Java default: false, 0 or null.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

@SuppressWarnings("unused")
public class JalvibexConfig {
    /**
     * Mutable and unsynchronized, so fill it from one thread. Every setter returns this same
     * instance so calls chain, and setting a value twice keeps the last one. build() may be called
     * repeatedly: each call snapshots the current values into a new JalvibexConfig, so later
     * setter calls leave configs already built unchanged.
     */
    public static class Builder {
        private boolean handleAnr;
        private boolean ndkCrashReport;
        /**
         * Public like a few other Builder fields, so callers can assign it directly instead of
         * through setCrashReport; build() reads the field either way, with the same result.
         */
        public boolean crashReport;
        public boolean shakeToTrigger;
        private boolean rememberUserDecisionForScreenCapture;
        private boolean reportSummaryRequired;
        private boolean reportDescriptionRequired;
        private boolean reportEmailRequired;
        private boolean reportLabelsEnabled;
        private boolean reportLabelsRequired;
        public boolean notificationBarTrigger;
        public int bundleSendMaxErrors;
        private int bundleFormMaxErrors;
        public int maxAppInBackgroundSec;
        private boolean monitorNetwork;
        private boolean captureLogs;
        private boolean videoFramesSkippedDuringScroll;
        private boolean captureDeviceAndNetworkNames;
        private boolean recordHttpBodyWithoutType;
        private int maxDataSizeMb;
        public boolean screenshotToTrigger;
        private int maxNetworkBodySize;
        /**
         * Stays null unless set; build() passes null through, so getMinLogcatLogLevel on the built
         * config may return null.
         */
        private JalvibexLogLevel minLogcatLogLevel;
        /**
         * Boxed, so null marks a value never set; the built config resolves that case against a
         * caller-supplied default in resolveScreenshotEnabled.
         */
        private Boolean screenshotEnabled;
        private boolean viewHierarchyEnabled;
        private boolean showReportPrioritySelector;
        private boolean anrIgnoreDebugger;
        private boolean wifiOnlyUpload;

        /**
         * Both priorities stay null unless set, and the matching getters of the built config then
         * return null.
         */
        private IssueSeverity defaultCrashPriority;
        private IssueSeverity defaultBugPriority;

        /**
         * Setters only record values in this Builder; nothing reaches a config until build()
         * copies them.
         */
        public Builder setAnrIgnoreDebugger(boolean anrIgnoreDebugger) {
            this.anrIgnoreDebugger = anrIgnoreDebugger;
            return this;
        }

        public Builder setHandleAnr(boolean handleAnr) {
            this.handleAnr = handleAnr;
            return this;
        }

        public Builder setCaptureDeviceAndNetworkNames(boolean captureDeviceAndNetworkNames) {
            this.captureDeviceAndNetworkNames = captureDeviceAndNetworkNames;
            return this;
        }

        public Builder setMaxNetworkBodySize(int maxNetworkBodySize) {
            this.maxNetworkBodySize = maxNetworkBodySize;
            return this;
        }

        public Builder setRecordHttpBodyWithoutType(boolean recordHttpBodyWithoutType) {
            this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
            return this;
        }

        public Builder setWifiOnlyUpload(boolean wifiOnlyUpload) {
            this.wifiOnlyUpload = wifiOnlyUpload;
            return this;
        }

        /**
         * Passing null returns the setting to the unset state, which resolveScreenshotEnabled
         * answers with the caller's default.
         */
        public Builder setScreenshotEnabled(Boolean screenshotEnabled) {
            this.screenshotEnabled = screenshotEnabled;
            return this;
        }

        public Builder setVideoFramesSkippedDuringScroll(boolean videoFramesSkippedDuringScroll){
            this.videoFramesSkippedDuringScroll = videoFramesSkippedDuringScroll;
            return this;
        }

        public Builder setViewHierarchyEnabled(boolean viewHierarchyEnabled) {
            this.viewHierarchyEnabled = viewHierarchyEnabled;
            return this;
        }

        public Builder setCaptureLogs(boolean captureLogs) {
            this.captureLogs = captureLogs;
            return this;
        }

        public Builder setDefaultCrashPriority(IssueSeverity defaultCrashPriority) {
            this.defaultCrashPriority = defaultCrashPriority;

            return this;
        }

        public Builder setDefaultBugPriority(IssueSeverity defaultBugPriority) {
            this.defaultBugPriority = defaultBugPriority;

            return this;
        }

        public Builder setShowReportPrioritySelector(boolean showReportPrioritySelector) {
            this.showReportPrioritySelector = showReportPrioritySelector;

            return this;
        }

        public Builder setMonitorNetwork(boolean monitorNetwork) {
            this.monitorNetwork = monitorNetwork;
            return this;
        }

        public Builder setBundleSendMaxErrors(int bundleSendMaxErrors) {
            this.bundleSendMaxErrors = bundleSendMaxErrors;
            return this;
        }

        public Builder setMaxAppInBackgroundSec(int maxAppInBackgroundSec) {
            this.maxAppInBackgroundSec = maxAppInBackgroundSec;
            return this;
        }

        public Builder setShakeToTrigger(boolean shakeToTrigger) {
            this.shakeToTrigger = shakeToTrigger;
            return this;
        }

        public Builder setScreenshotToTrigger(boolean screenshotToTrigger) {
            this.screenshotToTrigger = screenshotToTrigger;
            return this;
        }

        public Builder setNotificationBarTrigger(boolean notificationBarTrigger) {
            this.notificationBarTrigger = notificationBarTrigger;
            return this;
        }

        public Builder setCrashReport(boolean crashReport) {
            this.crashReport = crashReport;
            return this;
        }

        public Builder setMinLogcatLogLevel(JalvibexLogLevel minLogcatLogLevel) {
            this.minLogcatLogLevel = minLogcatLogLevel;
            return this;
        }

        public Builder setBundleFormMaxErrors(int bundleFormMaxErrors) {
            this.bundleFormMaxErrors = bundleFormMaxErrors;
            return this;
        }

        public Builder setMaxDataSizeMb(int maxDataSizeMb) {
            this.maxDataSizeMb = maxDataSizeMb;
            return this;
        }

        public Builder setNdkCrashReport(boolean ndkCrashReport) {
            this.ndkCrashReport = ndkCrashReport;
            return this;
        }

        public Builder setRememberUserDecisionForScreenCapture(boolean rememberUserDecisionForScreenCapture) {
            this.rememberUserDecisionForScreenCapture = rememberUserDecisionForScreenCapture;
            return this;
        }

        public Builder setReportSummaryRequired(boolean reportSummaryRequired) {
            this.reportSummaryRequired = reportSummaryRequired;
            return this;
        }

        public Builder setReportDescriptionRequired(boolean reportDescriptionRequired) {
            this.reportDescriptionRequired = reportDescriptionRequired;
            return this;
        }

        public Builder setReportEmailRequired(boolean reportEmailRequired) {
            this.reportEmailRequired = reportEmailRequired;
            return this;
        }

        public Builder setReportLabelsEnabled(boolean reportLabelsEnabled) {
            this.reportLabelsEnabled = reportLabelsEnabled;
            return this;
        }

        public Builder setReportLabelsRequired(boolean reportLabelsRequired) {
            this.reportLabelsRequired = reportLabelsRequired;
            return this;
        }

        public JalvibexConfig build() {
            // Argument order must match the constructor's parameter list exactly; with long runs
            // of adjacent booleans, a swapped pair still compiles and silently exchanges two
            // settings.
            return new JalvibexConfig(bundleSendMaxErrors,
                    maxAppInBackgroundSec,
                    shakeToTrigger,
                    screenshotToTrigger,
                    notificationBarTrigger,
                    crashReport,
                    ndkCrashReport,
                    minLogcatLogLevel,
                    monitorNetwork,
                    maxNetworkBodySize,
                    bundleFormMaxErrors,
                    maxDataSizeMb,
                    wifiOnlyUpload,
                    defaultCrashPriority,
                    defaultBugPriority,
                    showReportPrioritySelector,
                    captureLogs,
                    screenshotEnabled,
                    viewHierarchyEnabled,
                    recordHttpBodyWithoutType,
                    captureDeviceAndNetworkNames,
                    handleAnr,
                    anrIgnoreDebugger,
                    rememberUserDecisionForScreenCapture,
                    reportSummaryRequired,
                    reportDescriptionRequired,
                    reportEmailRequired,
                    reportLabelsEnabled,
                    reportLabelsRequired,
                    videoFramesSkippedDuringScroll);
        }
    }

    /**
     * Final fields are assigned once in the constructor, and Java's final-field rules make them
     * visible to any thread that obtains the config, so they are read without locking.
     */
    private final boolean crashReport;
    private final JalvibexLogLevel minLogcatLogLevel;
    private final int bundleSendMaxErrors;
    private final int bundleFormMaxErrors;
    /**
     * Volatile, so a change made through setShakeToTrigger on one thread is seen by readers on
     * other threads; each read and write stands alone, with no lock tying these flags together.
     */
    private volatile boolean shakeToTrigger;
    private volatile boolean screenshotToTrigger;
    private volatile boolean notificationBarTrigger;
    private final int maxAppInBackgroundSec;
    private final int maxDataSizeMb;
    private final boolean ndkCrashReport;
    private final boolean rememberUserDecisionForScreenCapture;
    private final boolean reportSummaryRequired;
    private final boolean reportDescriptionRequired;
    private final boolean reportEmailRequired;
    private final boolean reportLabelsEnabled;
    private final boolean reportLabelsRequired;

    private final boolean monitorNetwork;
    private final int maxNetworkBodySize;

    private final boolean captureLogs;
    private final boolean captureDeviceAndNetworkNames;
    private final boolean recordHttpBodyWithoutType;
    private final boolean wifiOnlyUpload;

    /**
     * Kept boxed so the unset state from the Builder survives into the built config.
     */
    private final Boolean screenshotEnabled;
    private final boolean viewHierarchyEnabled;

    private final boolean videoFramesSkippedDuringScroll;

    private final IssueSeverity defaultCrashPriority;
    private final IssueSeverity defaultBugPriority;
    private final boolean showReportPrioritySelector;

    private final boolean handleAnr;
    private final boolean anrIgnoreDebugger;

    public boolean isAnrIgnoreDebugger() {
        return anrIgnoreDebugger;
    }

    public boolean isHandleAnr() {
        return handleAnr;
    }

    public boolean isCaptureDeviceAndNetworkNames() {
        return captureDeviceAndNetworkNames;
    }

    public boolean isNdkCrashReport() {
        return ndkCrashReport;
    }

    /**
     * With NDK crash reporting a native crash ends the process at once, before an asynchronous
     * preferences write could land, so writes are committed synchronously.
     */
    public boolean shouldCommitImmediately() {
        return ndkCrashReport;
    }

    public boolean isRecordHttpBodyWithoutType() {
        return recordHttpBodyWithoutType;
    }

    public boolean isWifiOnlyUpload() {
        return wifiOnlyUpload;
    }

    /**
     * Unboxes only when a value was set: null with defaultValue true gives true, while
     * Boolean.FALSE with defaultValue true gives false.
     */
    public boolean resolveScreenshotEnabled(boolean defaultValue) {
        return (screenshotEnabled != null) ? screenshotEnabled : defaultValue;
    }

    /**
     * Package-private; code outside this package reads the same flag through
     * isFrameThrottlingEnabled.
     */
    boolean isVideoFramesSkippedDuringScroll() {
        return videoFramesSkippedDuringScroll;
    }

    public boolean isCaptureLogs() {
        return captureLogs;
    }

    public IssueSeverity getDefaultCrashPriority() {
        return defaultCrashPriority;
    }

    public IssueSeverity getDefaultBugPriority() {
        return defaultBugPriority;
    }

    public boolean isShowReportPrioritySelector() {
        return showReportPrioritySelector;
    }

    /**
     * Changes a config that may be shared, in place: every holder of this instance sees the new
     * value on its next isShakeToTrigger or isHighSensitivity call.
     */
    public void setShakeToTrigger(boolean shakeToTrigger) {
        this.shakeToTrigger = shakeToTrigger;
    }

    /**
     * Same in-place change as setShakeToTrigger; isNotificationBarTrigger and
     * isNotificationEnabled both report the new value afterwards.
     */
    public void setNotificationBarTrigger(boolean notificationBarTrigger) {
        this.notificationBarTrigger = notificationBarTrigger;
    }

    public boolean isMonitorNetwork() { return monitorNetwork; }

    public int getMaxNetworkBodySize() { return maxNetworkBodySize; }

    public int getBundleSendMaxErrors() {
        return bundleSendMaxErrors;
    }

    /**
     * Reads the volatile field, so it reflects the latest setShakeToTrigger call made from any
     * thread.
     */
    public boolean isShakeToTrigger() {
        return shakeToTrigger;
    }

    public boolean isScreenshotToTrigger() {
        return screenshotToTrigger;
    }

    public boolean isNotificationBarTrigger() {
        return notificationBarTrigger;
    }

    public boolean isCrashReport() {
        return crashReport;
    }

    public JalvibexLogLevel getMinLogcatLogLevel() {
        return minLogcatLogLevel;
    }

    public int getBundleFormMaxErrors() {
        return bundleFormMaxErrors;
    }

    public boolean isViewHierarchyEnabled() {
        return viewHierarchyEnabled;
    }

    public boolean isRememberUserDecisionForScreenCapture() {
        return rememberUserDecisionForScreenCapture;
    }

    public boolean isReportSummaryRequired() {
        return reportSummaryRequired;
    }

    public boolean isReportDescriptionRequired() {
        return reportDescriptionRequired;
    }

    public boolean isReportEmailRequired() {
        return reportEmailRequired;
    }

    public boolean isReportLabelsEnabled() {
        return reportLabelsEnabled;
    }

    public boolean isReportLabelsRequired() {
        return reportLabelsRequired;
    }

    /**
     * Public, so a config can also be made without the Builder; the caller then has to supply all
     * thirty values in exactly this order.
     */
    public JalvibexConfig(int bundleSendMaxErrors,
                        int maxAppInBackgroundSec,
                        boolean shakeToTrigger,
                        boolean screenshotToTrigger,
                        boolean notificationBarTrigger,
                        boolean crashReport,
                        boolean ndkCrashReport,
                        JalvibexLogLevel minLogcatLogLevel,
                        boolean monitorNetwork,
                        int maxNetworkBodySize,
                        int bundleFormMaxErrors,
                        int maxDataSizeMb,
                        boolean wifiOnlyUpload,
                        IssueSeverity defaultCrashPriority,
                        IssueSeverity defaultBugPriority,
                        boolean showReportPrioritySelector,
                        boolean captureLogs,
                        Boolean screenshotEnabled,
                        boolean viewHierarchyEnabled,
                        boolean recordHttpBodyWithoutType,
                        boolean captureDeviceAndNetworkNames,
                        boolean handleAnr,
                        boolean anrIgnoreDebugger,
                        boolean rememberUserDecisionForScreenCapture,
                        boolean reportSummaryRequired,
                        boolean reportDescriptionRequired,
                        boolean reportEmailRequired,
                        boolean reportLabelsEnabled,
                        boolean reportLabelsRequired,
                        boolean videoFramesSkippedDuringScroll) {
        // Each argument is stored as given and nothing is checked, so a negative limit or a null
        // enum reaches the getters unchanged.
        this.bundleSendMaxErrors = bundleSendMaxErrors;
        this.maxAppInBackgroundSec = maxAppInBackgroundSec;
        this.shakeToTrigger = shakeToTrigger;
        this.screenshotToTrigger = screenshotToTrigger;
        this.notificationBarTrigger = notificationBarTrigger;
        this.crashReport = crashReport;
        this.ndkCrashReport = ndkCrashReport;
        this.minLogcatLogLevel = minLogcatLogLevel;
        this.monitorNetwork = monitorNetwork;
        this.maxNetworkBodySize = maxNetworkBodySize;
        this.bundleFormMaxErrors = bundleFormMaxErrors;
        this.maxDataSizeMb = maxDataSizeMb;
        this.wifiOnlyUpload = wifiOnlyUpload;
        this.defaultCrashPriority = defaultCrashPriority;
        this.defaultBugPriority = defaultBugPriority;
        this.showReportPrioritySelector = showReportPrioritySelector;
        this.captureLogs = captureLogs;
        this.screenshotEnabled = screenshotEnabled;
        this.viewHierarchyEnabled = viewHierarchyEnabled;
        this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
        this.captureDeviceAndNetworkNames = captureDeviceAndNetworkNames;
        this.handleAnr = handleAnr;
        this.anrIgnoreDebugger = anrIgnoreDebugger;
        this.rememberUserDecisionForScreenCapture = rememberUserDecisionForScreenCapture;
        this.reportSummaryRequired = reportSummaryRequired;
        this.reportDescriptionRequired = reportDescriptionRequired;
        this.reportEmailRequired = reportEmailRequired;
        this.reportLabelsEnabled = reportLabelsEnabled;
        this.reportLabelsRequired = reportLabelsRequired;
        this.videoFramesSkippedDuringScroll = videoFramesSkippedDuringScroll;
    }

    // The core (JalvibexCore, JalvibexInternal) reads these settings under these names.
    public boolean isCrashReportingEnabled() {
        // Same value as isCrashReport; both read the final crashReport field set at construction.
        return isCrashReport();
    }

    /** Pending crash reports are sent at the next launch. */
    public boolean isSendOnLaunch() {
        // A constant rather than a stored setting, so no Builder option changes it.
        return true;
    }

    /** The view tree is captured (with the wrapper's additional data) before a report: ViewHierarchyEnabled. */
    public boolean isPromptEnabled() {
        // One of three names for viewHierarchyEnabled, with isAdditionalDataEnabled and
        // isViewHierarchyEnabled, so all three always agree.
        return isViewHierarchyEnabled();
    }

    /**
     * Returns the bug priority; the crash priority is only reachable through
     * getDefaultCrashPriority.
     */
    public IssueSeverity getDefaultSeverity() {
        return getDefaultBugPriority();
    }

    public boolean isLogCollectionEnabled() {
        return isCaptureLogs();
    }

    /**
     * One flag, three names: this, isNetworkMonitoringEnabled and isNetworkCaptureEnabled all read
     * monitorNetwork, so they always agree.
     */
    public boolean isEventCollectionEnabled() {
        return isMonitorNetwork();
    }

    /**
     * Reads the screenshot trigger flag, not the boxed screenshotEnabled setting; that one is only
     * reachable through resolveScreenshotEnabled.
     */
    public boolean isScreenshotEnabled() {
        return isScreenshotToTrigger();
    }

    /**
     * Reads the volatile notificationBarTrigger, so it follows setNotificationBarTrigger calls
     * made after construction.
     */
    public boolean isNotificationEnabled() {
        return isNotificationBarTrigger();
    }

    /** With shake-to-report on, the shake detector starts at high sensitivity once capture runs. */
    public boolean isHighSensitivity() {
        return isShakeToTrigger();
    }

    /** No launch option turns on periodic session recording (SessionRecorder). */
    public boolean isSessionRecordingEnabled() {
        return false;
    }

    /**
     * Fixed at 0, in line with isSessionRecordingEnabled always returning false.
     */
    public int getSessionInterval() {
        return 0;
    }

    /**
     * Backed by captureDeviceAndNetworkNames, so enabling that Builder option also turns this on.
     */
    public boolean isSensitiveDataAllowed() {
        return isCaptureDeviceAndNetworkNames();
    }

    /**
     * Ignores every stored setting and returns its argument, so the caller's own videoEnabled
     * value decides.
     */
    public boolean isVideoAllowed(boolean videoEnabled) {
        return videoEnabled;
    }

    public boolean isAdditionalDataEnabled() {
        return isViewHierarchyEnabled();
    }

    /**
     * Same value as getMaxNetworkBodySize, 0 when the Builder never set it.
     */
    public int getBodySizeLimit() {
        return getMaxNetworkBodySize();
    }

    /**
     * Also exposed as isUnknownContentTypeAllowed; both read recordHttpBodyWithoutType.
     */
    public boolean allowsUnknownContentType() {
        return isRecordHttpBodyWithoutType();
    }

    public boolean isUploadOnWifiOnly() {
        return isWifiOnlyUpload();
    }

    /**
     * Alias for getBundleSendMaxErrors; getMaxFormBundleErrors below does the same for the form
     * limit.
     */
    public int getMaxSendErrors() {
        return getBundleSendMaxErrors();
    }

    public int getMaxFormBundleErrors() {
        return getBundleFormMaxErrors();
    }

    public boolean isNetworkMonitoringEnabled() {
        return isMonitorNetwork();
    }

    public boolean isNetworkCaptureEnabled() {
        return isMonitorNetwork();
    }

    public boolean isUnknownContentTypeAllowed() {
        return isRecordHttpBodyWithoutType();
    }

    /**
     * Public route to the package-private isVideoFramesSkippedDuringScroll.
     */
    public boolean isFrameThrottlingEnabled() {
        return isVideoFramesSkippedDuringScroll();
    }
}
