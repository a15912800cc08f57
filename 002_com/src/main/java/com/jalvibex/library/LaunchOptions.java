package com.jalvibex.library;

import com.jalvibex.library.json.JsonConverter;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.network.NetworkDefaults;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Allows to customize Jalvibex behavior.
 */
public class LaunchOptions {

    private static final String sLogTag =  LaunchOptions.class.getSimpleName();

    /**
     * These strings are the top-level keys of the persisted JSON. Renaming one makes earlier saved
     * JSON restore without that category.
     */
    private static final String GENERAL_CATEGORY_KEY = "General";
    private static final String VIDEO_CATEGORY_KEY = "Video";
    private static final String NETWORK_CATEGORY_KEY = "Network";
    private static final String CUSTOM_CATEGORY_KEY = "Custom";
    private static final String ANR_CATEGORY_KEY = "Anr";

    /**
     * One map shared by every category and by Custom. It holds only options that were set
     * explicitly, through a setter, a JSON restore or Custom.put, keyed by storage key. Keys must
     * therefore be unique across all categories and custom entries.
     */
    private final HashMap<String, Object> mSetOptions = new HashMap<>();

    /**
     * These fields are initialised in declaration order, so mSetOptions must stay declared above
     * them; moving it below would hand each category a null map.
     */
    public final Video Video = new Video(mSetOptions);
    public final General General = new General(mSetOptions);
    public final Network Network = new Network(mSetOptions);
    public final Custom Custom = new Custom(mSetOptions);
    public final Anr Anr = new Anr(mSetOptions);

    /**
     * Builds a flat map of every typed option, defaults included, and then lays the explicitly set
     * entries over it. Custom entries reach the result only through mSetOptions, because Custom
     * has no fillMap. A custom key equal to a typed storage key replaces that typed value here,
     * while the typed getter still returns its own value.
     */
    HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        General.fillMap(map);
        Video.fillMap(map);
        Network.fillMap(map);
        Anr.fillMap(map);

        // This runs after the fillMap calls, so an explicitly set value, custom ones included,
        // wins over whatever a category wrote for the same key.
        for(Map.Entry<String, Object> e : mSetOptions.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }

        return map;
    }

    /**
     * Each category becomes a nested object under its category key. putOpt skips null values, so a
     * category whose conversion returned null is left out rather than written as null. On an
     * exception the partly filled object is still returned.
     */
    JSONObject toJsonObject() {

        JSONObject res = new JSONObject();

        try {
            // Categories are written one by one. If one throws, the categories written before it
            // stay in the result and the rest are missing.
            res.putOpt(GENERAL_CATEGORY_KEY, General.toJsonObject());
            res.putOpt(VIDEO_CATEGORY_KEY, Video.toJsonObject());
            res.putOpt(NETWORK_CATEGORY_KEY, Network.toJsonObject());
            res.putOpt(CUSTOM_CATEGORY_KEY, Custom.toJsonObject());
            res.putOpt(ANR_CATEGORY_KEY, Anr.toJsonObject());

        } catch (Exception e) {
            Logger.e(sLogTag, "Failed to convert to json.", e);
        }

        return res;
    }

    /**
     * A null input gives null. A missing category keeps its defaults and stays unmarked as set. If
     * a present category is not a JSON object, getJSONObject throws and the whole result is null,
     * not a partial instance.
     */
    static LaunchOptions fromJsonObject(JSONObject jobj) {

        if (jobj == null) {
            return null;
        }

        try {

            LaunchOptions res = new LaunchOptions();

            if (jobj.has(GENERAL_CATEGORY_KEY)) {

                JSONObject generalOptions = jobj.getJSONObject(GENERAL_CATEGORY_KEY);
                res.General.fillFromJsonObject(generalOptions);
            }

            if (jobj.has(VIDEO_CATEGORY_KEY)) {

                JSONObject videoOptions = jobj.getJSONObject(VIDEO_CATEGORY_KEY);
                res.Video.fillFromJsonObject(videoOptions);
            }

            if (jobj.has(NETWORK_CATEGORY_KEY)) {

                JSONObject networkOptions = jobj.getJSONObject(NETWORK_CATEGORY_KEY);
                res.Network.fillFromJsonObject(networkOptions);
            }

            if (jobj.has(CUSTOM_CATEGORY_KEY)) {

                JSONObject customOptions = jobj.getJSONObject(CUSTOM_CATEGORY_KEY);
                res.Custom.fillFromJsonObject(customOptions);
            }

            if (jobj.has(ANR_CATEGORY_KEY)) {

                JSONObject anrOptions = jobj.getJSONObject(ANR_CATEGORY_KEY);
                res.Anr.fillFromJsonObject(anrOptions);
            }

            return res;

        } catch (Exception e) {
            // Any failure here discards the whole instance. Callers get null, the same as for a
            // null input.
            Logger.e(sLogTag, "Failed to parse json for: " + jobj.toString(), e);
            return null;
        }
    }

    /**
     * Only General, Video and Network count. JSON holding just Custom or Anr is reported as not
     * restorable. A null argument throws inside the try and yields false.
     */
    static boolean canRestoreFrom(JSONObject jobj) {

        try {

            return jobj.has(GENERAL_CATEGORY_KEY) ||
                    jobj.has(VIDEO_CATEGORY_KEY) ||
                    jobj.has(NETWORK_CATEGORY_KEY);
        }
        catch (Exception e) {
            Logger.e(sLogTag, "Failed to convert to json.", e);
            return false;
        }
    }

    /**
     * A single option: its storage key, an optional alternative JSON key and its current value.
     */
    private static class OptionValue<T> {
        private final String key;
        private final String altKey;
        private T value;

        /**
         * key is used in mSetOptions and toMap; altKey, when not null or empty, replaces it only
         * as the JSON field name.
         */
        OptionValue(final String key, T value) {
            this.key = key;
            this.altKey = null;
            this.value = value;
        }

        OptionValue(final String key, final String altKey, T value) {
            this.altKey = altKey;
            this.key = key;
            this.value = value;
        }

        /**
         * @return the key used in JSON: the alternative key if present, the storage key otherwise.
         */
        String resolveKey() {
            // An empty altKey counts as absent, the same as null.
            return StringUtils.isNullOrEmpty(altKey) ? key : altKey;
        }
    }

    /**
     * Base for typed categories. Every option a subclass declares has to be added to mAllOptions
     * in its constructor. An option left out is never written to JSON, restored from it, or put
     * into toMap.
     */
    private static class OptionsBase {
        protected final HashMap<String, Object> mSetOptions;
        protected final List<OptionValue<?>> mAllOptions = new ArrayList<OptionValue<?>>();

        private OptionsBase(HashMap<String, Object> setOptions) {
            mSetOptions = setOptions;
        }

        /**
         * Writes only options present in mSetOptions, so defaults are never persisted, and a
         * restored instance picks up the defaults of the running code for anything that was not
         * set. Options are written under their resolved JSON key. A null value, for example a log
         * level set to null, is skipped by putOpt.
         */
        JSONObject toJsonObject() {
            JSONObject res = new JSONObject();

            try {
                for (OptionValue<?> option : mAllOptions) {
                    if (mSetOptions.containsKey(option.key)) {
                        res.putOpt(option.resolveKey(), option.value);
                    }
                }

            } catch (Exception e) {
                Logger.e(sLogTag, "Failed to convert to json.", e);
            }

            return res;
        }

        /**
         * Copies every option found in the JSON, looked up by its resolved key, and marks it as
         * set under its storage key. If an exception occurs mid-loop, the options handled before
         * it keep their new values and the rest keep their old ones.
         */
        void fillFromJsonObject(JSONObject jobj) {

            try {
                for (OptionValue option : mAllOptions) {
                    if (jobj.has(option.resolveKey())) {

                        Object jsonValue = jobj.get(option.resolveKey());
                        // Enum options are stored in JSON by their names
                        if (jsonValue instanceof String && !(option.value instanceof String)) {
                            String jsonStrValue = (String)jsonValue;
                            try {
                                if (option.value instanceof VideoMode) {
                                    option.value = VideoMode.valueOf(jsonStrValue);
                                } else if (option.value instanceof FrameRate) {
                                    option.value = FrameRate.valueOf(jsonStrValue);
                                } else if (option.value instanceof JalvibexLogLevel) {
                                    option.value = JalvibexLogLevel.valueOf(jsonStrValue);
                                } else if (option.value instanceof IssueSeverity) {
                                    option.value = IssueSeverity.valueOf(jsonStrValue);
                                } else {
                                    option.value = jsonValue;
                                }
                            } catch (IllegalArgumentException e) {
                                Logger.e(sLogTag, "Failed to parse enum value: " + jsonStrValue, e);
                            }
                        } else if (option.value instanceof Float && jsonValue instanceof Number) {
                            option.value = ((Number) jsonValue).floatValue();
                        } else {
                            option.value = jsonValue;
                        }

                        // Uses the storage key, not the JSON key, so the entry matches the
                        // containsKey check in toJsonObject and the keys used by the setters.
                        mSetOptions.put(option.key, option.value);
                    }
                }

            } catch (Exception e) {
                Logger.e(sLogTag, "Failed to parse json for: " + jobj.toString(), e);
            }
        }

        /**
         * Writes every option, defaults included, under its storage key. An alternative JSON key
         * never appears in this map.
         */
        void fillMap(HashMap<String, Object> map) {
            for (OptionValue<?> option : mAllOptions) {
                map.put(option.key, option.value);
            }
        }
    }

    /**
     * Allows to set custom options not exposed in a typed way.
     */
    public static class Custom {

        private final HashMap<String, Object> mSetOptions;
        private final HashMap<String, Object> mCustomOptions = new HashMap<String, Object>();

        public Custom(HashMap<String, Object> setOptions) {
            mSetOptions = setOptions;
        }

        /**
         * Sets an option.
         *
         * @param key key to an option.
         * @param value new value of the option.
         */
        public void put(String key, Object value) {
            // Writing to the shared map is what makes a custom entry appear in
            // LaunchOptions.toMap. The local map alone would leave it out.
            mSetOptions.put(key, value);
            mCustomOptions.put(key, value);
        }

        /**
         * Gets a value of an option.
         *
         * @param key key to an option.
         *
         * @return option value.
         */
        public Object get(String key) {
            return mCustomOptions.get(key);
        }

        /**
         * Checks if the option is set.
         *
         * @param key key to an option.
         *
         * @return true if set.
         */
        public boolean containsKey(Object key) {
            return mCustomOptions.containsKey(key);
        }

        /**
         * Returns null on failure, which the outer toJsonObject skips through putOpt, so the
         * Custom category then disappears from the output.
         */
        JSONObject toJsonObject() {
            try {
                return JsonConverter.toJsonObject(mCustomOptions);
            } catch (Exception e) {
                Logger.e(sLogTag, "Failed to convert to json.", e);
                return null;
            }
        }

        /**
         * Goes through put so restored entries land in both maps, exactly as if they had been set
         * by hand.
         */
        void fillFromJsonObject(JSONObject jobj) {
            try {
                Map<String, Object> map = JsonConverter.toMap(jobj);
                for (Map.Entry<String, Object> e: map.entrySet()) {
                    put(e.getKey(), e.getValue());
                }

            } catch (Exception e) {
                Logger.e(sLogTag, "Failed to parse json for: " + jobj.toString(), e);
            }
        }
    }

    /**
     * General Jalvibex options
     */
    public static class General extends OptionsBase {

        private final OptionValue<Boolean> mShakeToTrigger = new OptionValue<>("ShakeToReport", true);
        private final OptionValue<Boolean> mNotificationBarTrigger = new OptionValue<>("NotificationBarTrigger", true);
        private final OptionValue<Boolean> mCrashReport = new OptionValue<>("CrashReport", true);
        private final OptionValue<Boolean> mNdkCrashReport = new OptionValue<>("NdkCrashReport", false);
        private final OptionValue<JalvibexLogLevel> mLogLevel = new OptionValue<>("LogLevel", JalvibexLogLevel.Verbose);
        private final OptionValue<Boolean> mCaptureLogs = new OptionValue<>("CaptureLogs", true);
        private final OptionValue<Boolean> mServiceMode = new OptionValue<>("ServiceMode", false);
        private final OptionValue<Integer> mMaxDataSize = new OptionValue<>("MaxDataSize", 50);
        private final OptionValue<Boolean> mWifiOnlyUpload = new OptionValue<>("WifiOnlyUpload", false);
        private final OptionValue<Boolean> mReportPrioritySelector = new OptionValue<>("JalvibexReportPrioritySelector", false);
        private final OptionValue<IssueSeverity> mDefaultCrashPriority = new OptionValue<>("JalvibexDefaultCrashPriority", IssueSeverity.Blocker);
        private final OptionValue<IssueSeverity> mDefaultBugPriority = new OptionValue<>("JalvibexDefaultBugPriority", IssueSeverity.High);
        private OptionValue<Boolean> mCaptureDeviceAndNetworkNames = new OptionValue<>("CaptureDeviceAndNetworkNames", true);
        private final OptionValue<Boolean> mViewHierarchyEnabled = new OptionValue<>("ViewHierarchyEnabled", true);
        private final OptionValue<Boolean> mReportSummaryRequired = new OptionValue<>("ReportSummaryRequired", false);
        private final OptionValue<Boolean> mReportDescriptionRequired = new OptionValue<>("ReportDescriptionRequired", false);
        private final OptionValue<Boolean> mReportEmailRequired = new OptionValue<>("ReportEmailRequired", false);
        private final OptionValue<Boolean> mReportShowLabels = new OptionValue<>("ReportLabelsEnabled", false);
        private final OptionValue<Boolean> mReportLabelsRequired = new OptionValue<>("ReportLabelsRequired", false);

        /**
         * The order of this list is the order in which options are written to JSON, read back and
         * put into the map.
         */
        General(HashMap<String, Object> setOptions) {
            super(setOptions);

            Collections.addAll(
                mAllOptions,
                mShakeToTrigger, mNotificationBarTrigger, mCrashReport, mNdkCrashReport, mLogLevel, mCaptureLogs,
                mServiceMode, mMaxDataSize, mWifiOnlyUpload, mReportPrioritySelector, mDefaultCrashPriority,
                mDefaultBugPriority, mCaptureDeviceAndNetworkNames, mViewHierarchyEnabled,
                mReportSummaryRequired, mReportDescriptionRequired, mReportEmailRequired,
                mReportShowLabels, mReportLabelsRequired);
        }

        /**
         * Defines if Jalvibex should auto-upload videos to Jalvibex service only over a WiFi network.
         *
         * @return true if auto-upload should be performed only on wifi.
         */
        public boolean isWifiOnlyUpload() {
            return mWifiOnlyUpload.value;
        }

        /**
         * Defines if Jalvibex should auto-upload videos to Jalvibex service only over a WiFi network.
         *
         * @param wifiOnlyUpload true if upload should be performed only on wifi.
         */
        public void setWifiOnlyUpload(boolean wifiOnlyUpload) {
            // Every setter follows this pattern. It updates the value and records it in
            // mSetOptions, which is what makes the option count as explicitly set and get
            // persisted by toJsonObject.
            mWifiOnlyUpload.value = wifiOnlyUpload;
            mSetOptions.put(mWifiOnlyUpload.key, wifiOnlyUpload);
        }

        /**
         * Defines if a capture menu should be called when a device is shaken.
         * Default is true.
         *
         * @return true if a capture menu should be called when a device is shaken.
         */
        public boolean isShakeToTrigger() {
            return mShakeToTrigger.value;
        }

        /**
         * Defines if a capture menu should be called when a device is shaken.
         * Default is true.
         *
         * @param shakeToTrigger true if a capture menu should be called when a device is shaken.
         */
        public void setShakeToTrigger(boolean shakeToTrigger) {
            mShakeToTrigger.value = shakeToTrigger;
            mSetOptions.put(mShakeToTrigger.key, shakeToTrigger);
        }

        /**
         * Defines if a notification should appear on notification bar for each recorded report.
         * Default is true.
         *
         * @return true if a notification should appear on notification bar.
         */
        public boolean isNotificationBarTrigger() {
            return mNotificationBarTrigger.value;
        }

        /**
         * Defines if a notification should appear on notification bar for each recorded report..
         * Default is true.
         *
         * @param notificationBarTrigger true if a notification should appear on notification bar.
         */
        public void setNotificationBarTrigger(boolean notificationBarTrigger) {
            mNotificationBarTrigger.value = notificationBarTrigger;
            mSetOptions.put(mNotificationBarTrigger.key, notificationBarTrigger);
        }

        /**
         * Defines if Jalvibex should report crashes and unhandled exceptions.
         * Default is true.
         *
         * @return true if Jalvibex should report crashes and unhandled exceptions.
         */
        public boolean isCrashReport() {
            return mCrashReport.value;
        }

        /**
         * Defines if Jalvibex should report crashes and unhandled exceptions.
         * Default is true.
         *
         * @param crashReport true if Jalvibex should report crashes and unhandled exceptions.
         */
        public void setCrashReport(boolean crashReport) {
            mCrashReport.value = crashReport;
            mSetOptions.put(mCrashReport.key, crashReport);
        }

        /**
         * Defines if a native signal handler should be deployed to capture crashes originating in a native code.
         * By default a native signal handler is not registered.
         *
         * @return true if Jalvibex should report crashes and unhandled exceptions originating in a native code.
         */
        boolean isNdkCrashReport() {
            return mNdkCrashReport.value;
        }

        /**
         * Defines if a native signal handler should be deployed to capture crashes originating in a native code.
         * By default a native signal handler is not registered.
         *
         * @param ndkCrashReport true if Jalvibex should report crashes and unhandled exceptions originating in a native code.
         */
        void setNdkCrashReport(boolean ndkCrashReport) {
            mNdkCrashReport.value = ndkCrashReport;
            mSetOptions.put(mNdkCrashReport.key, ndkCrashReport);
        }

        /**
         * Defined if video files recorded from this device should be saved on an external storage.
         * Deprecated, has no effect.
         *
         * @return always false.
         */
        @Deprecated
        public boolean isUseSdCard() {
            return false;
        }

        /**
         * Defined if video files recorded from this device should be saved on an external storage.
         * Deprecated, has no effect.
         *
         * @param useSdCard ignored.
         */
        @Deprecated
        public void setUseSdCard(boolean useSdCard) {
        }

        /**
         * Defines what syslog messages captured during video recording should be written to video file.
         * Default is {@link JalvibexLogLevel#Verbose}
         *
         * @return log level.
         */
        public JalvibexLogLevel getLogLevel() {
            return mLogLevel.value;
        }

        /**
         * Defines what syslog messages captured during video recording should be written to video file.
         * Default is {@link JalvibexLogLevel#Verbose}
         *
         * @param logLevel Log level.
         */
        public void setLogLevel(JalvibexLogLevel logLevel) {
            // A null log level is accepted. getLogLevel then returns null, and toJsonObject leaves
            // the key out because putOpt skips nulls, even though the option is marked as set.
            mLogLevel.value = logLevel;
            mSetOptions.put(mLogLevel.key, logLevel);
        }

        /**
         * Defines if Jalvibex should record a syslog during video recordings.
         * Default is true.
         *
         * @return true if Jalvibex should record a syslog.
         */
        public boolean isCaptureLogs() {
            return mCaptureLogs.value;
        }

        /**
         * Defines if Jalvibex should record a syslog during video recordings.
         * Default is true.
         *
         * @param captureLogs true if Jalvibex should record a syslog.
         */
        public void setCaptureLogs(boolean captureLogs) {
            mCaptureLogs.value = captureLogs;
            mSetOptions.put(mCaptureLogs.key, captureLogs);
        }

        /**
         * Defines if Jalvibex should run as a separate process.
         * Default is false.
         *
         * @return true if Jalvibex should run as a separate process.
         */
        public boolean isServiceMode() {
            return mServiceMode.value;
        }

        /**
         * Defines if Jalvibex should run as a separate process.
         * Default is false.
         *
         * @param serviceMode true if Jalvibex should run as a separate process.
         */
        public void setServiceMode(boolean serviceMode) {
            mServiceMode.value = serviceMode;
            mSetOptions.put(mServiceMode.key, serviceMode);
        }

        /**
         * Defines a maximum allowed size (Mb) of the local video files storage.
         * Default is 50 Mb. The value should be 3 Mb as a minimum.
         *
         * @return maximum allowed size (Mb) of the local video files storage.
         */
        public int getMaxDataSize() {
            return mMaxDataSize.value;
        }

        /**
         * Defines a maximum allowed size (Mb) of the local video files storage.
         * Default is 50 Mb. The value should be 3 Mb as a minimum.
         *
         * @param maxDataSize maximum allowed size (Mb) of the local video files storage.
         */
        public void setMaxDataSize(int maxDataSize) {

            // Clamps to at least 3: 0 or -10 become 3, while 100 stays 100. Values restored
            // through fillFromJsonObject do not pass through this clamp.
            maxDataSize = Math.max(3, maxDataSize);

            mMaxDataSize.value = maxDataSize;
            mSetOptions.put(mMaxDataSize.key, maxDataSize);
        }

        /**
         * Defines if Jalvibex should show report priority selector prior to sending a report.
         * @see IssueSeverity
         *
         * @return true if Jalvibex should show report priority selector.
         */
        public boolean isReportPrioritySelector() {
            return mReportPrioritySelector.value;
        }

        /**
         * Defines if Jalvibex should show report priority selector prior to sending a report.
         * @see IssueSeverity
         *
         * @param reportPrioritySelector true if Jalvibex should show report priority selector.
         */
        public void setReportPrioritySelector(boolean reportPrioritySelector) {
            mReportPrioritySelector.value = reportPrioritySelector;
            mSetOptions.put(mReportPrioritySelector.key, reportPrioritySelector);
        }

        /**
         * Defines default report priority for the crash reports.
         * @see IssueSeverity
         *
         * @return default report priority.
         */
        public IssueSeverity getDefaultCrashPriority() {
            return mDefaultCrashPriority.value;
        }

        /**
         * Defines default report priority for the crash reports.
         * @see IssueSeverity
         *
         * @param defaultCrashPriority default report priority.
         */
        public void setDefaultCrashPriority(IssueSeverity defaultCrashPriority) {
            mDefaultCrashPriority.value = defaultCrashPriority;
            mSetOptions.put(mDefaultCrashPriority.key, defaultCrashPriority);
        }

        /**
         * Defines default report priority for the manually submitted reports.
         * @see IssueSeverity
         *
         * @return default report priority.
         */
        public IssueSeverity getDefaultBugPriority() {
            return mDefaultBugPriority.value;
        }

        /**
         * Defines default report priority for the manually submitted reports.
         * @see IssueSeverity
         *
         * @param defaultBugPriority default report priority.
         */
        public void setDefaultBugPriority(IssueSeverity defaultBugPriority) {
            mDefaultBugPriority.value = defaultBugPriority;
            mSetOptions.put(mDefaultBugPriority.key, defaultBugPriority);
        }

        /**
         * Defines if Jalvibex should capture device and network names.
         * Default is true.
         *
         * @return true if Jalvibex should capture device and network names.
         */
        public boolean isCaptureDeviceAndNetworkNames() {
            return mCaptureDeviceAndNetworkNames.value;
        }

        /**
         * Defines if Jalvibex should capture device and network names.
         * Default is true.
         *
         * @param capture true if Jalvibex should capture device and network names.
         */
        public void setCaptureDeviceAndNetworkNames(boolean capture) {
            mCaptureDeviceAndNetworkNames.value = capture;
            mSetOptions.put(mCaptureDeviceAndNetworkNames.key, capture);
        }

        /**
         * Defines if Jalvibex should capture device view hierarchy.
         * Default is true.
         *
         * @return true if Jalvibex should capture device view hierarchy.
         */
        public boolean isViewHierarchyEnabled() {
            return mViewHierarchyEnabled.value;
        }

        /**
         * Defines if Jalvibex should capture device view hierarchy.
         * Default is true.
         *
         * @param viewHierarchyEnabled true if Jalvibex should capture device view hierarchy.
         */
        public void setViewHierarchyEnabled(boolean viewHierarchyEnabled) {
            mViewHierarchyEnabled.value = viewHierarchyEnabled;
            mSetOptions.put(mViewHierarchyEnabled.key, viewHierarchyEnabled);
        }

        /**
         * Defines if report summary field is required.
         * Default is false.
         *
         * @return true if Jalvibex report summary is required.
         */
        public boolean isReportSummaryRequired() {
            return mReportSummaryRequired.value;
        }

        /**
         * Defines if report summary field is required.
         * Default is false.
         *
         * @param reportSummaryRequired true if Jalvibex report summary is required.
         */
        public void setReportSummaryRequired(boolean reportSummaryRequired) {
            mReportSummaryRequired.value = reportSummaryRequired;
            mSetOptions.put(mReportSummaryRequired.key, reportSummaryRequired);
        }

        /**
         * Defines if report description field is required.
         * Default is false.
         *
         * @return true if Jalvibex report description is required.
         */
        public boolean isReportDescriptionRequired() {
            return mReportDescriptionRequired.value;
        }

        /**
         * Defines if report description field is required.
         * Default is false.
         *
         * @param reportDescriptionRequired true if Jalvibex report description is required.
         */
        public void setReportDescriptionRequired(boolean reportDescriptionRequired) {
            mReportDescriptionRequired.value = reportDescriptionRequired;
            mSetOptions.put(mReportDescriptionRequired.key, reportDescriptionRequired);
        }

        /**
         * Defines if report email field is required.
         * Default is false.
         *
         * @return true if Jalvibex report email is required.
         */
        public boolean isReportEmailRequired() {
            return mReportEmailRequired.value;
        }

        /**
         * Defines if report email field is required.
         * Default is false.
         *
         * @param reportEmailRequired true if Jalvibex report email is required.
         */
        public void setReportEmailRequired(boolean reportEmailRequired) {
            mReportEmailRequired.value = reportEmailRequired;
            mSetOptions.put(mReportEmailRequired.key, reportEmailRequired);
        }

        /**
         * Defines whether Jalvibex should show tags field in the report form.
         * Default is false.
         *
         * @return true if Jalvibex should show tags field in the report form.
         */
        public boolean isReportLabelsFieldEnabled() {
            return mReportShowLabels.value;
        }

        /**
         * Defines whether Jalvibex should show tags field in the report form.
         * Default is false.
         *
         * @param reportShowLabels true if Jalvibex should show tags field in the report form.
         */
        public void setReportLabelsFieldEnabled(boolean reportShowLabels) {
            mReportShowLabels.value = reportShowLabels;
            mSetOptions.put(mReportShowLabels.key, reportShowLabels);
        }

        /**
         * Defines whether report labels field is mandatory.
         * Default is false.
         *
         * @return true if report labels field is mandatory.
         */
        public boolean isReportLabelsRequired() {
            return mReportLabelsRequired.value;
        }

        /**
         * Defines whether report labels field is mandatory.
         * Default is false.
         *
         * @param reportLabelsRequired true if report labels field is mandatory.
         */
        public void setReportLabelsRequired(boolean reportLabelsRequired) {
            mReportLabelsRequired.value = reportLabelsRequired;
            mSetOptions.put(mReportLabelsRequired.key, reportLabelsRequired);
        }
    }

    /**
     * Video recording options.
     */
    public static class Video extends OptionsBase {

        /**
         * Options in the Video category. Their JSON field names equal their storage keys, since
         * none has an alternative key.
         */
        private final OptionValue<VideoMode> mVideoMode = new OptionValue<>("VideoMode", VideoMode.V1);
        private final OptionValue<VideoMode> mFallbackVideoMode = new OptionValue<>("FallbackVideoMode", VideoMode.V1);
        private final OptionValue<Integer> mMaxRecordingTime = new OptionValue<>("MaxRecordingTime", 60);
        private final OptionValue<Float> mVideoScale = new OptionValue<>("VideoScale", 1.0f);
        private final OptionValue<FrameRate> mFrameRate = new OptionValue<>("FrameRate", FrameRate.High);
        /**
         * Null means "not set". isScreenshotEnabled then derives the answer from the video mode.
         * Once the setter runs there is no way back to the derived behaviour, because the setter
         * takes a primitive.
         */
        private final OptionValue<Boolean> mScreenshotEnabled = new OptionValue<>("ScreenshotEnabled", null);

        /**
         * All six options must be listed here to be serialized, restored and mapped.
         */
        Video(HashMap<String, Object> setOptions) {
            super(setOptions);

            Collections.addAll(
                mAllOptions,
                mVideoMode, mFallbackVideoMode, mMaxRecordingTime, mVideoScale, mFrameRate, mScreenshotEnabled);
        }

        /**
         * Defines number of seconds to retain video recording.
         * Default is 60. The value should be 1 second as minimum.
         *
         * @return number of seconds to retain video recording.
         */
        public int getMaxRecordingTime() {
            return mMaxRecordingTime.value;
        }

        /**
         * Defines number of seconds to retain video recording.
         * Default is 60. The value should be 1 second as minimum.
         *
         * @param maxRecordingTime number of seconds to retain video recording.
         */
        public void setMaxRecordingTime(int maxRecordingTime) {

            // Clamps to at least 1 second: 0 or -5 become 1, while 60 stays 60. Restored JSON
            // values bypass this.
            maxRecordingTime = Math.max(1, maxRecordingTime);

            mMaxRecordingTime.value = maxRecordingTime;
            mSetOptions.put(mMaxRecordingTime.key, maxRecordingTime);
        }

        /**
         * Defines a Video recording mode.
         * @see VideoMode
         *
         * @return a Video recording mode.
         */
        public VideoMode getVideoMode() {
            return mVideoMode.value;
        }

        /**
         * Defines a Video recording mode.
         * @see VideoMode
         *
         * @param videoMode a Video recording mode.
         */
        public void setVideoMode(VideoMode videoMode) {
            mVideoMode.value = videoMode;
            mSetOptions.put(mVideoMode.key, videoMode);
        }

        /**
         * Defines a fallback Video recording mode.
         * Applied when specified Video recording mode is not available on the device.
         * @see VideoMode
         *
         * @return a fallback Video recording mode.
         */
        public VideoMode getFallbackVideoMode() {
            return mFallbackVideoMode.value;
        }

        /**
         * Defines a fallback Video recording mode.
         * Applied when specified Video recording mode is not available on the device.
         * @see VideoMode
         *
         * @param fallbackVideoMode a fallback Video recording mode.
         */
        public void setFallbackVideoMode(VideoMode fallbackVideoMode) {
            mFallbackVideoMode.value = fallbackVideoMode;
            mSetOptions.put(mFallbackVideoMode.key, fallbackVideoMode);
        }

        /**
         * Defines the scale factor for recorded frames.
         * Default is 1.0 (no scale).
         * Use smaller values to reduce the resulting video file size.
         *
         * @return a factor for resizing recorded frames.
         */
        public float getVideoScale() {
            return mVideoScale.value;
        }

        /**
         * Defines the scale factor for recorded frames.
         * Default is 1.0 (no scale).
         * Use smaller values to reduce the resulting video file size.
         *
         * @param videoScale a factor for resizing recorded frames.
         */
        public void setVideoScale(float videoScale) {

            // Floors the scale at 0.05: 0.01 becomes 0.05, while 0.5 and 1.0 are kept. There is no
            // upper bound, so values above 1.0 are stored as given.
            videoScale = Math.max(0.05f, videoScale);

            mVideoScale.value = videoScale;
            mSetOptions.put(mVideoScale.key, videoScale);
        }

        /**
         * Defines the recorded frame rate.
         * @see FrameRate
         *
         * @return the recorded frame rate.
         */
        public FrameRate getFrameRate() {
            return mFrameRate.value;
        }

        /**
         * Defines the recorded frame rate.
         * @see FrameRate
         *
         * @param frameRate the recorded frame rate.
         */
        public void setFrameRate(FrameRate frameRate) {
            mFrameRate.value = frameRate;
            mSetOptions.put(mFrameRate.key, frameRate);
        }

        /**
         * Unless set explicitly, screenshots are enabled whenever video mode is not {@link VideoMode#None}.
         */
        public boolean isScreenshotEnabled() {

            // An explicit value, whether set by hand or restored from JSON, takes precedence over
            // the video-mode rule below.
            if (mScreenshotEnabled.value != null) {
                return mScreenshotEnabled.value;
            }

            // With nothing explicit, the result follows the current video mode: V1 gives true,
            // None gives false. It is evaluated on each call, so a later setVideoMode changes the
            // answer.
            return mVideoMode.value != VideoMode.None;
        }

        /**
         * Sets an explicit value that overrides the video-mode rule from then on, and marks it for
         * persistence.
         */
        public void setScreenshotEnabled(boolean screenshotEnabled) {
            mScreenshotEnabled.value = screenshotEnabled;
            mSetOptions.put(mScreenshotEnabled.key, screenshotEnabled);
        }
    }

    /**
     * Network options.
     */
    public static class Network extends OptionsBase {

        private final OptionValue<Boolean> mRecordHttpBodyWithoutType = new OptionValue<>("RecordHttpBodyWithoutType", false);
        private final OptionValue<Boolean> mMonitorNetwork = new OptionValue<>("MonitorNetwork", true);
        /**
         * The storage and JSON key for this option is "bodySizeLimit", not a name matching the
         * accessors. Changing it breaks restoring earlier saved JSON.
         */
        private final OptionValue<Integer> mMaxNetworkBodySize = new OptionValue<>("bodySizeLimit", NetworkDefaults.DEFAULT_BODY_SIZE_LIMIT);

        /**
         * All three options must be listed here to be serialized, restored and mapped.
         */
        Network(HashMap<String, Object> setOptions) {
            super(setOptions);

            Collections.addAll(
                mAllOptions,
                mRecordHttpBodyWithoutType, mMonitorNetwork, mMaxNetworkBodySize);
        }

        /**
         * Defines whether HTTP body payload (POST request) should be recorded even if request content type header is missing.
         *
         * By default Jalvibex does not record HTTP body if content type is missing.
         *
         * @return true if HTTP body should be recorded without content-type specified.
         */
        public boolean isRecordHttpBodyWithoutType() {
            return mRecordHttpBodyWithoutType.value;
        }

        /**
         * Defines whether HTTP body payload (POST request) should be recorded even if request content type header is missing.
         *
         * By default Jalvibex does not record HTTP body if content type is missing.
         *
         * @param record true if HTTP body should be recorded without content-type specified.
         */
        public void setRecordHttpBodyWithoutType(boolean record) {
            mRecordHttpBodyWithoutType.value = record;
            mSetOptions.put(mRecordHttpBodyWithoutType.key, record);
        }

        /**
         * Defines whether Jalvibex should record network info.
         * Default is true.
         *
         * @return true if Jalvibex should record network info.
         */
        public boolean isMonitorNetwork() {
            return mMonitorNetwork.value;
        }

        /**
         * Defines whether Jalvibex should record network info.
         * Default is true.
         *
         * @param monitorNetwork true if Jalvibex should record network info.
         */
        public void setMonitorNetwork(boolean monitorNetwork) {
            mMonitorNetwork.value = monitorNetwork;
            mSetOptions.put(mMonitorNetwork.key, monitorNetwork);
        }

        /**
         * Get maximum body size in bytes.
         *
         * @return maximum body size in bytes.
         */
        public int getMaxNetworkBodySize() {
            return mMaxNetworkBodySize.value;
        }

        /**
         * Maximum body size in bytes.
         *
         * Negative values are treated as zero.
         *
         * @param maxNetworkBodySize maximum body size in bytes.
         */
        public void setMaxNetworkBodySize(int maxNetworkBodySize) {

            // Negative sizes become 0, so -1 gives 0. Positive values are not capped here.
            maxNetworkBodySize = Math.max(0, maxNetworkBodySize);

            mMaxNetworkBodySize.value = maxNetworkBodySize;
            mSetOptions.put(mMaxNetworkBodySize.key, maxNetworkBodySize);
        }
    }

    /**
     * ANR options, persisted under the "Anr" category key. canRestoreFrom ignores this category.
     */
    public static class Anr extends OptionsBase {

        private final OptionValue<Boolean> mHandleAnr = new OptionValue<>("HandleAnr", false);
        /**
         * Stored under "AnrIgnoreDebugger" in the shared map and in toMap, which keeps it distinct
         * from other keys. Inside the Anr JSON object it is read and written as "IgnoreDebugger".
         */
        private final OptionValue<Boolean> mIgnoreDebugger = new OptionValue<>("AnrIgnoreDebugger", "IgnoreDebugger", false);

        /**
         * Both options must be listed here to be serialized, restored and mapped.
         */
        Anr(HashMap<String, Object> setOptions) {
            super(setOptions);

            Collections.addAll(
                    mAllOptions,
                    mHandleAnr, mIgnoreDebugger);
        }

        /**
         * Defines whether Jalvibex should handle ANRs.
         *
         * @return true if ANRs should be handled
         */
        public boolean isHandleAnr() {
            return mHandleAnr.value;
        }

        /**
         * Defines whether Jalvibex should handle ANRs.
         *
         * @param handleAnr true if ANRs should be handled
         */
        public void setHandleAnr(boolean handleAnr) {
            mHandleAnr.value = handleAnr;
            mSetOptions.put(mHandleAnr.key, handleAnr);
        }

        /**
         * Defines whether Jalvibex should capture ANRs even when debugger is attached
         *
         *
         * @return true if ANRs should be always recorded in spite of an attached debugger.
         */
        public boolean isIgnoreDebugger() {
            return mIgnoreDebugger.value;
        }

        /**
         * Defines whether Jalvibex should capture ANRs even when debugger is attached
         *
         * @param ignoreDebugger true if ANRs should be always recorded in spite of an attached debugger.
         */
        public void setIgnoreDebugger(boolean ignoreDebugger) {
            mIgnoreDebugger.value = ignoreDebugger;
            // Records the storage key rather than the JSON key. toJsonObject checks the storage
            // key and only then writes under "IgnoreDebugger".
            mSetOptions.put(mIgnoreDebugger.key, ignoreDebugger);
        }
    }

}
