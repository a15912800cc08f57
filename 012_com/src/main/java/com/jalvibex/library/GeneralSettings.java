/*
 * Holds an immutable set of SDK-wide settings assembled through the nested Builder. Callers chain
 * with-methods, then build() copies the builder's fields into a new GeneralSettings whose getters
 * only read them back. Any builder field left unset keeps its Java default, so the integers come
 * out 0, the flags false and the log level null.
 */
package com.jalvibex.library;

import com.jalvibex.library.events.JalvibexLogLevel;

public class GeneralSettings {
    private final boolean mMonitorNetwork;
    private final int mBundleSendMaxErrors;
    private final int mBundleFormMaxErrors;
    private final int mMaxAppInBackgroundSec;
    private final boolean mShakeToTrigger;
    private final boolean mNotificationBarTrigger;
    private final boolean mCrashReport;
    private final boolean mUseSdCard;
    /**
     * May be null when the builder was never given withMinLogcatLogLevel; the getter returns it as
     * is.
     */
    private final JalvibexLogLevel mMinLogcatLogLevel;

    /**
     * Parameters are positional and three of them are ints, so build() must pass them in exactly
     * this order. Swapping bundleSendMaxErrors, maxAppInBackgroundSec or bundleFormMaxErrors would
     * still compile but would silently mix their values.
     */
    public GeneralSettings(int bundleSendMaxErrors,
                           int maxAppInBackgroundSec,
                           boolean shakeToTrigger,
                           boolean notificationBarTrigger,
                           boolean crashReport,
                           boolean useSdCard,
                           JalvibexLogLevel minLogcatLogLevel,
                           boolean monitorNetwork,
                           int bundleFormMaxErrors) {
        mBundleSendMaxErrors = bundleSendMaxErrors;
        mMaxAppInBackgroundSec = maxAppInBackgroundSec;
        mShakeToTrigger = shakeToTrigger;
        mNotificationBarTrigger = notificationBarTrigger;
        mCrashReport = crashReport;
        mUseSdCard = useSdCard;
        mMinLogcatLogLevel = minLogcatLogLevel;
        mMonitorNetwork = monitorNetwork;
        mBundleFormMaxErrors = bundleFormMaxErrors;
    }

    public boolean isMonitorNetwork() {
        return mMonitorNetwork;
    }

    public int getBundleSendMaxErrors() {
        return mBundleSendMaxErrors;
    }

    public int getMaxAppInBackgroundSec() {
        return mMaxAppInBackgroundSec;
    }

    public boolean isShakeToTrigger() {
        return mShakeToTrigger;
    }

    public boolean isNotificationBarTrigger() {
        return mNotificationBarTrigger;
    }

    public boolean isCrashReport() {
        return mCrashReport;
    }

    public boolean isUseSdCard() {
        return mUseSdCard;
    }

    public JalvibexLogLevel getMinLogcatLogLevel() {
        return mMinLogcatLogLevel;
    }

    public int getBundleFormMaxErrors() { return mBundleFormMaxErrors; }

    /**
     * Mutable collector for the settings; each with-method stores one value and returns this for
     * chaining. A builder can produce several instances because build() resets nothing.
     */
    public static class Builder {
        private boolean mMonitorNetwork;
        /**
         * Several fields here are public and can be assigned directly instead of through the
         * with-methods; build() reads whatever value they hold when it is called.
         */
        public int mBundleSendMaxErrors;
        private int mBundleFormMaxErrors;
        public int mMaxAppInBackgroundSec;
        public boolean ShakeToTrigger;
        public boolean NotificationBarTrigger;
        public boolean CrashReport;
        public boolean UseSdCard;
        private JalvibexLogLevel mMinLogcatLogLevel;

        public Builder withMonitorNetwork(boolean value) {
            mMonitorNetwork = value;
            return this;
        }

        public Builder withBundleSendMaxErrors(int value) {
            mBundleSendMaxErrors = value;
            return this;
        }

        public Builder withMaxAppInBackgroundSec(int value) {
            mMaxAppInBackgroundSec = value;
            return this;
        }

        public Builder withShakeToTrigger(boolean value) {
            ShakeToTrigger = value;
            return this;
        }

        public Builder withNotificationBarTrigger(boolean value) {
            NotificationBarTrigger = value;
            return this;
        }

        public Builder withCrashReport(boolean value) {
            CrashReport = value;
            return this;
        }

        public Builder withUseSdCard(boolean value) {
            UseSdCard = value;
            return this;
        }

        public Builder withMinLogcatLogLevel(JalvibexLogLevel value) {
            mMinLogcatLogLevel = value;
            return this;
        }

        public Builder withBundleFormMaxErrors(int value) {
            mBundleFormMaxErrors = value;
            return this;
        }

        /**
         * Maps the builder fields onto the constructor's positional parameters; ints that were
         * never set stay 0 and the log level stays null.
         */
        public GeneralSettings build() {
            return new GeneralSettings(mBundleSendMaxErrors, mMaxAppInBackgroundSec,
                ShakeToTrigger, NotificationBarTrigger, CrashReport, UseSdCard,
                    mMinLogcatLogLevel, mMonitorNetwork, mBundleFormMaxErrors);
        }
    }
}
