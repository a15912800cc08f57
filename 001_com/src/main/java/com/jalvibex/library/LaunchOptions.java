package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LaunchOptions {
    private final static String sLogTag = "LaunchOptions";

    /**
     * These are the top-level keys of the stored JSON. Renaming one makes existing objects
     * unreadable for that category.
     */
    private final static String GENERAL_CATEGORY_KEY = "General";
    private final static String VIDEO_CATEGORY_KEY = "Video";
    private final static String NETWORK_CATEGORY_KEY = "Network";
    private final static String CUSTOM_CATEGORY_KEY = "Custom";
    private final static String ANR_CATEGORY_KEY = "Anr";

    /**
     * All five category objects share this one map. An option counts as explicitly set when its
     * key is present here, whatever its value. Field initializers run in textual order, so this
     * map must stay declared above the category fields, or they would receive null.
     */
    private final HashMap<String, Object> mSetOptions = new HashMap<String, Object>();

    /**
     * Object for working with video related options.
     */
    public final Video Video = new Video(mSetOptions);

    /**
     * Object for working with general options.
     */
    public final General General = new General(mSetOptions);

    /**
     * Object for working with network related options.
     */
    public final Network Network = new Network(mSetOptions);

    /**
     * Object for working with custom options.
     */
    public final Custom Custom = new Custom(mSetOptions);

    /**
     * Object for working with Anr related options.
     */
    public final Anr Anr = new Anr(mSetOptions);

    /**
     * A new instance holds every default with nothing marked set. toJsonObject then writes each
     * category as an empty object.
     */
    public LaunchOptions() {}

    /**
     * True as soon as one of General, Video or Network is present. An object holding only Custom
     * or Anr gives false. A null argument throws inside the try, is logged, and yields false.
     */
    static boolean canRestoreFrom(JSONObject jsonObject) {
        boolean result = false;

        try {
            boolean hasGeneralKey = jsonObject.has(GENERAL_CATEGORY_KEY);
            if (hasGeneralKey) {
                return true;
            }

            boolean hasVideoKey = jsonObject.has(VIDEO_CATEGORY_KEY);
            if (hasVideoKey) {
                return true;
            }

            boolean hasNetworkKey = jsonObject.has(NETWORK_CATEGORY_KEY);
            if (hasNetworkKey) {
                return true;
            }
        } catch (Exception ex) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    /**
     * Returns null for null input, and for any exception not handled inside a category, such as a
     * category key whose value is not a JSON object. One such category discards the whole result.
     * Errors inside a category's own fill are logged there and only skip that category's remaining
     * options.
     */
    static LaunchOptions fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            LaunchOptions options = new LaunchOptions();

            boolean hasGeneralKey = jsonObject.has(GENERAL_CATEGORY_KEY);
            if (hasGeneralKey) {
                JSONObject generalJson = jsonObject.getJSONObject(GENERAL_CATEGORY_KEY);
                options.General.fillFromJsonObject(generalJson);
            }

            boolean hasVideoKey = jsonObject.has(VIDEO_CATEGORY_KEY);
            if (hasVideoKey) {
                JSONObject videoJson = jsonObject.getJSONObject(VIDEO_CATEGORY_KEY);
                options.Video.fillFromJsonObject(videoJson);
            }

            boolean hasNetworkKey = jsonObject.has(NETWORK_CATEGORY_KEY);
            if (hasNetworkKey) {
                JSONObject networkJson = jsonObject.getJSONObject(NETWORK_CATEGORY_KEY);
                options.Network.fillFromJsonObject(networkJson);
            }

            boolean hasCustomKey = jsonObject.has(CUSTOM_CATEGORY_KEY);
            if (hasCustomKey) {
                JSONObject customJson = jsonObject.getJSONObject(CUSTOM_CATEGORY_KEY);
                options.Custom.fillFromJsonObject(customJson);
            }

            boolean hasAnrKey = jsonObject.has(ANR_CATEGORY_KEY);
            if (hasAnrKey) {
                JSONObject anrJson = jsonObject.getJSONObject(ANR_CATEGORY_KEY);
                options.Anr.fillFromJsonObject(anrJson);
            }

            return options;
        } catch (Exception ex) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }

    /**
     * Builds one flat map from every listed option plus all set and custom values. Category names
     * do not appear in it, so option keys must be unique across categories.
     */
    HashMap<String, Object> toMap() {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        General.fillMap(resultMap);
        Video.fillMap(resultMap);
        Network.fillMap(resultMap);
        Anr.fillMap(resultMap);

        // Set values are copied after the category defaults, so they win. Custom pairs live in
        // this map as well, so a custom key equal to an option key such as "MaxDataSize" replaces
        // that option's value in the result. Custom has no fillMap, so this loop is the only way
        // its pairs reach the result.
        for (Map.Entry<String, Object> entry : mSetOptions.entrySet()) {
            resultMap.put(entry.getKey(), entry.getValue());
        }

        return resultMap;
    }

    /**
     * Every category is written, an empty one as an empty object. Custom is left out when its
     * conversion failed, because putOpt ignores the null it then returns.
     */
    JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(GENERAL_CATEGORY_KEY, General.toJsonObject());
            jsonObject.putOpt(VIDEO_CATEGORY_KEY, Video.toJsonObject());
            jsonObject.putOpt(NETWORK_CATEGORY_KEY, Network.toJsonObject());
            jsonObject.putOpt(CUSTOM_CATEGORY_KEY, Custom.toJsonObject());
            jsonObject.putOpt(ANR_CATEGORY_KEY, Anr.toJsonObject());
        } catch (Exception ex) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    /**
     * Custom key/value options.
     * <p>
     * You can put custom key/value pairs using {@code LaunchOptions.Custom.put(key, value)}.
     * <pre class="prettyprint">
     * {@code
     * class CustomApplication extends Application {
     *     onCreate() {
     *         LaunchOptions options = new LaunchOptions();
     *         // setting options
     *         ...
     *         // set any custom options
     *         options.Custom.put("your-key", "your-value");
     *         Jalvibex.launch(this, "your-api-key", options);
     *     }
     * }
     * </pre>
     * You can configure any number of custom key/value pairs.
     */
    public static class Custom {
        private final HashMap<String, Object> mSetOptions;

        /**
         * Kept apart from the shared map so get and containsKey see only pairs given to put, never
         * category options. put writes both maps so the pairs also reach toMap; a repeated key is
         * overwritten in both, and the last put wins.
         */
        private final HashMap<String, Object> mCustomOptions = new HashMap<String, Object>();

        public Custom(HashMap<String, Object> setOptions) {
            mSetOptions = setOptions;
        }

        /**
         * Puts custom key value pair.
         * @param key pair's key
         * @param value pair's value
         */
        public void put(String key, Object value) {
            mSetOptions.put(key, value);
            mCustomOptions.put(key, value);
        }

        /**
         * Retrieves value of custom key.
         * <p>
         * Note: this method returns only pairs passed by put method.
         * @param key pair's key to retrieve
         * @return value of key or null if put method was not called with such one.
         */
        public Object get(String key) {
            return mCustomOptions.get(key);
        }

        /**
         * Determines whether this Map contains the given key.
         * @param key  pair's key to determine
         * @return true if the map contains the given key.
         */
        public boolean containsKey(Object key) {
            return mCustomOptions.containsKey(key);
        }

        /**
         * Returns null when conversion fails; toJsonObject of the outer class then drops the
         * Custom key through putOpt.
         */
        JSONObject toJsonObject() {
            JSONObject jsonObject = null;

            try {
                jsonObject = JsonUtils.mapToJsonObject(mCustomOptions);
            } catch (Exception ex) {
                JalvibexLog.logError(sLogTag, "Failed to convert to json.", ex);
            }

            return jsonObject;
        }

        /**
         * Each entry goes through put, so it lands in both maps and replaces any existing pair
         * with that key. A failure is logged and not rethrown.
         */
        void fillFromJsonObject(JSONObject jsonObject) {
            try {
                Map<String, Object> dictionary = JsonUtils.toMap(jsonObject);

                for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            } catch (Exception ex) {
                JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            }
        }
    }

    /**
     * Video related options.
     */
    public static class Video extends CategoryOptions {
        /**
         * The second argument is the default. Its type also fixes what the getter casts to and how
         * a string read from JSON is converted.
         */
        private final Option mVideoMode = new Option("VideoMode", VideoMode.V3);
        private final Option mVideoQuality = new Option("VideoQuality", VideoQuality.Default);
        private final Option mFallbackVideoMode = new Option("FallbackVideoMode", VideoMode.V1);
        private final Option mMaxRecordingTime = new Option("MaxRecordingTime", 60);
        private final Option mVideoScale = new Option("VideoScale", 1f);
        private final Option mFrameRate = new Option("FrameRate", FrameRate.High);
        private final Option mScreenshotEnabled = new Option("ScreenshotEnabled", null);
        private final Option mSkipVideoFramesOnScroll = new Option("SkipFramesOnScroll", false);

        Video(HashMap<String, Object> setOptions) {
            super(setOptions);

            Option[] allOptions = new Option[] {
                    mVideoMode, mVideoQuality, mFallbackVideoMode, mMaxRecordingTime, mVideoScale, mFrameRate, mScreenshotEnabled, mSkipVideoFramesOnScroll
            };
            Collections.addAll(mAllOptions, allOptions);
        }

        /**
         * Get information about the current max screencast duration.
         *
         * @return max screencast duration.
         */
        public int getMaxRecordingTime() {
            // The cast unboxes an Integer; any other stored type throws ClassCastException.
            return (int)mMaxRecordingTime.optionValue;
        }

        /**
         * Set video maximum duration time.
         *
         * @param maxRecordingTime Pass the number of seconds you want the screencast to be. Values less than 1 sec are raised to 1 sec.
         */
        public void setMaxRecordingTime(int maxRecordingTime) {
            // The clamped value is what both the getter and the shared map see. Example: 0 or -5
            // become 1, and 30 stays 30.
            maxRecordingTime = Math.max(1, maxRecordingTime);
            mMaxRecordingTime.optionValue = maxRecordingTime;
            mSetOptions.put(mMaxRecordingTime.optionKey, maxRecordingTime);
        }

        /**
         * Drawing mode of the video.
         *
         * @return {@code VideoMode} current video mode
         */
        public VideoMode getVideoMode() {
            return (VideoMode)mVideoMode.optionValue;
        }

        /**
         * Set video drawing mode.
         *
         * @param videoMode video mode to set.
         * @see VideoMode VideoMode for possible values.
         */
        public void setVideoMode(VideoMode videoMode) {
            // Like every setter, this writes the Option for the getters and the shared map, which
            // marks the option as set for toJsonObject and toMap. A null mode is stored and marked
            // set like any other value. isScreenshotEnabled then counts it as not None.
            mVideoMode.optionValue = videoMode;
            mSetOptions.put(mVideoMode.optionKey, videoMode);
        }

        /**
         * Resolution quality of the video.
         *
         * @return {@code VideoQuality} that represents the current video quality
         * @see VideoQuality VideoQuality for possible values.
         */
        public VideoQuality getVideoQuality() {
            return (VideoQuality)mVideoQuality.optionValue;
        }

        /**
         * Set video resolution quality.
         *
         * @param videoQuality video resolution quality to set.
         * @see VideoQuality VideoQuality for possible values.
         */
        public void setVideoQuality(VideoQuality videoQuality) {
            mVideoQuality.optionValue = videoQuality;
            mSetOptions.put(mVideoQuality.optionKey, videoQuality);
        }

        /**
         *  Fallback video mode of the video.
         *
         *  A fallback video mode will be used instead of default video mode when it's impossible to use default
         *  video mode setting in certain situations.
         *
         *  @return fallback video mode of the video.
         */
        public VideoMode getFallbackVideoMode() {
            return (VideoMode)mFallbackVideoMode.optionValue;
        }

        /**
         * Sets the fallback video mode of the video.
         *
         * Sets the fallback video mode to be used instead of the default video mode when it's impossible to use default
         * video mode setting in certain situations.
         *
         * @param fallbackVideoMode the fallback video mode.
         * @see VideoMode VideoMode for possible values.
         */
        public void setFallbackVideoMode(VideoMode fallbackVideoMode) {
            mFallbackVideoMode.optionValue = fallbackVideoMode;
            mSetOptions.put(mFallbackVideoMode.optionKey, fallbackVideoMode);
        }

        /**
         * The scale factor by which video resolution will be multiplied.
         * @return scale factor.
         */
        public float getVideoScale() {
            return (float)mVideoScale.optionValue;
        }

        /**
         * Set video scale. Sets a scale factor to change video resolution.
         * Values less than 0.05 are raised to 0.05.
         *
         * @param videoScale scale factor to set.
         */
        public void setVideoScale(float videoScale) {
            // Example: 0.01 becomes 0.05, and 0.5 stays 0.5. NaN passes through unchanged, since
            // Math.max returns NaN when either argument is NaN.
            videoScale = Math.max(0.05f, videoScale);
            mVideoScale.optionValue = videoScale;
            mSetOptions.put(mVideoScale.optionKey, videoScale);
        }

        /**
         * Represents the frame rate of the video capture.
         *
         * @return frame rate value.
         */
        public FrameRate getFrameRate() {
            return (FrameRate)mFrameRate.optionValue;
        }

        /**
         * Sets the frame rate of the video capture.
         * @param frameRate pass the frame rate to be used.
         */
        public void setFrameRate(FrameRate frameRate) {
            mFrameRate.optionValue = frameRate;
            mSetOptions.put(mFrameRate.optionKey, frameRate);
        }

        /**
         * Determines whether or not a screenshot will represent issue when video isn't captured.
         * When not set, it is enabled unless the video mode is {@code VideoMode.None}.
         *
         * @return YES if a screenshot will represent the issue.
         */
        public boolean isScreenshotEnabled() {
            // An unset value means the flag follows the video mode: enabled unless the mode is
            // VideoMode.None. Once set, the flag wins over the mode.
            return mScreenshotEnabled.optionValue != null
                    ? (boolean)mScreenshotEnabled.optionValue
                    : (mVideoMode.optionValue != VideoMode.None);
        }

        /**
         * Set if should send screenshot if issue when video recording is disabled.
         *
         * @param screenshotEnabled pass YES to enable screenshot.
         */
        public void setScreenshotEnabled(boolean screenshotEnabled) {
            mScreenshotEnabled.optionValue = screenshotEnabled;
            mSetOptions.put(mScreenshotEnabled.optionKey, screenshotEnabled);
        }

        /**
         * Determines whether this library is allowed to skip video frames on scroll. Default is NO.
         *
         * @return YES if the video frame skipping on scroll is enabled.
         */
        public boolean isSkippingVideoFramesOnScrollEnabled() {
            return mSkipVideoFramesOnScroll.optionValue != null
                    ? (boolean)mSkipVideoFramesOnScroll.optionValue
                    : false;
        }

        /**
         * Directly set the videoSkipFrameEnabled option of the lib.
         *
         * @param enabled pass YES to skip video frames on scroll.
         */
        public void setSkippingVideoFramesOnScroll(boolean enabled) {
            mSkipVideoFramesOnScroll.optionValue = enabled;
            mSetOptions.put(mSkipVideoFramesOnScroll.optionKey, enabled);
        }
    }

    /**
     * General options.
     */
    public static class General extends CategoryOptions {

        private final Option mShakeToTrigger = new Option("ShakeToReport", true);
        private final Option mScreenshotToTrigger = new Option("ScreenshotToTrigger", false);
        private final Option mNotificationBarTrigger = new Option("NotificationBarTrigger", true);
        private final Option mCrashReport = new Option("CrashReport", true);
        private final Option mNdkCrashReport = new Option("NdkCrashReport", false);
        private final Option mLogLevel = new Option("LogLevel", JalvibexLogLevel.Verbose);
        private final Option mCaptureLogs = new Option("CaptureLogs", true);
        private final Option mServiceMode = new Option("ServiceMode", false);
        private final Option mMaxDataSize = new Option("MaxDataSize", 50);
        private final Option mWifiOnlyUpload = new Option("WifiOnlyUpload", false);
        private final Option mReportPrioritySelector = new Option("JalvibexReportPrioritySelector", false);
        private final Option mDefaultCrashPriority = new Option("JalvibexDefaultCrashPriority", IssueSeverity.Blocker);
        private final Option mDefaultBugPriority = new Option("JalvibexDefaultBugPriority", IssueSeverity.High);
        private Option mCaptureDeviceAndNetworkNames = new Option("CaptureDeviceAndNetworkNames", true);
        private final Option mViewHierarchyEnabled = new Option("ViewHierarchyEnabled", true);
        private final Option mReportSummaryRequired = new Option("ReportSummaryRequired", false);
        private final Option mReportDescriptionRequired = new Option("ReportDescriptionRequired", false);
        private final Option mReportEmailRequired = new Option("ReportEmailRequired", false);
        private final Option mReportShowLabels = new Option("ReportLabelsEnabled", false);
        private final Option mReportLabelsRequired = new Option("ReportLabelsRequired", false);

        General(HashMap<String, Object> setOptions) {
            super(setOptions);

            Option[] allOptions = new Option[] {
                    mShakeToTrigger, mScreenshotToTrigger, mNotificationBarTrigger, mCrashReport, mNdkCrashReport, mLogLevel,
                    mCaptureLogs, mServiceMode, mMaxDataSize, mWifiOnlyUpload, mReportPrioritySelector,
                    mDefaultCrashPriority, mDefaultBugPriority, mCaptureDeviceAndNetworkNames, mViewHierarchyEnabled,
                    mReportSummaryRequired, mReportDescriptionRequired, mReportEmailRequired,
                    mReportShowLabels, mReportLabelsRequired
            };
            Collections.addAll(mAllOptions, allOptions);
        }

        /**
         * Determine if library should upload only when Wi-Fi is available. Default is NO.
         *
         * @return true if upload via WiFi option is enabled.
         */
        public boolean isWifiOnlyUpload() {
            return (boolean)mWifiOnlyUpload.optionValue;
        }

        /**
         * Directly set the wifiOnlyUpload option of the lib.
         *
         * @param wifiOnlyUpload pass YES if lib should upload only when Wi-Fi is available.
         */
        public void setWifiOnlyUpload(boolean wifiOnlyUpload) {
            mWifiOnlyUpload.optionValue = wifiOnlyUpload;
            mSetOptions.put(mWifiOnlyUpload.optionKey, wifiOnlyUpload);
        }

        /**
         * Determine if report window is shown when device is shaken. Default is YES.
         *
         * @return true if device shaking is enabled.
         */
        public boolean isShakeToTrigger() {
            return (boolean)mShakeToTrigger.optionValue;
        }

        /**
         * Enable or Disable reporting of an bug when device is shaken.
         * <p>
         * The trigger is on a shake to trigger report for library.
         * @param shakeToTrigger pass YES to enable triggering report window for library.
         */
        public void setShakeToTrigger(boolean shakeToTrigger) {
            mShakeToTrigger.optionValue = shakeToTrigger;
            mSetOptions.put(mShakeToTrigger.optionKey, shakeToTrigger);
        }

        /**
         * Determine if report window is shown when screenshot is taken. Default is NO.
         * @return true if screenshot triggering is enabled.
         */
        public boolean isScreenshotToTrigger() {
            return (boolean)mScreenshotToTrigger.optionValue;
        }

        /**
         * Enable or Disable reporting of an bug when screenshot is taken.
         * <p>
         * The trigger is on a screenshot taking to trigger report window for library.
         * @param screenshotToTrigger  pass YES to enable triggering report window for library.
         */
        public void setScreenshotToTrigger(boolean screenshotToTrigger) {
            mScreenshotToTrigger.optionValue = screenshotToTrigger;
            mSetOptions.put(mScreenshotToTrigger.optionKey, screenshotToTrigger);
        }

        /**
         * Determine if reporting from the notification bar is enabled. Default is YES.
         * @return true if reporting bug from notification bar is enabled.
         */
        public boolean isNotificationBarTrigger() {
            return (boolean)mNotificationBarTrigger.optionValue;
        }

        /**
         * Allow or disallow reporting of a bug from the notification bar.
         * @param notificationBarTrigger pass YES to enable reporting of an bug from the notification bar.
         */
        public void setNotificationBarTrigger(boolean notificationBarTrigger) {
            mNotificationBarTrigger.optionValue = notificationBarTrigger;
            mSetOptions.put(mNotificationBarTrigger.optionKey, notificationBarTrigger);
        }

        /**
         * Determine if library captures crashes. Default is YES.
         * @return true if the library should capture crashes.
         */
        public boolean isCrashReport() {
            return (boolean)mCrashReport.optionValue;
        }

        /**
         * Directly set the option to either stop or continue capturing crashes.
         * @param crashReport pass YES if the library should capture crashes.
         */
        public void setCrashReport(boolean crashReport) {
            mCrashReport.optionValue = crashReport;
            mSetOptions.put(mCrashReport.optionKey, crashReport);
        }

        /**
         * Determine if library captures NDK crashes. Default is NO.
         * @return true if the library should capture NDK crashes.
         */
        boolean isNdkCrashReport() {
            return (boolean)mNdkCrashReport.optionValue;
        }

        /**
         * Directly set the option to either stop or continue capturing NDK crashes.
         * @param ndkCrashReport pass YES if the library should capture crashes.
         */
        void setNdkCrashReport(boolean ndkCrashReport) {
            mNdkCrashReport.optionValue = ndkCrashReport;
            mSetOptions.put(mNdkCrashReport.optionKey, ndkCrashReport);
        }

        /**
         * Determine if library will be allowed to cache to SD card.
         * @deprecated this option is obsolete.
         * @return false all the time.
         */
        @Deprecated
        public boolean isUseSdCard() {
            return false;
        }

        /**
         * Allow or disallow a library to use SD card to store data. Has no effect.
         * @deprecated this option is obsolete.
         * @param useSdCard ignored.
         */
        @Deprecated
        public void setUseSdCard(boolean useSdCard) {
        }

        /**
         * Represents an instance of {@code JalvibexLogLevel} that determines which logs to be captured.
         * <p>
         * To set log levels use configure options or its wrapper:
         * <pre class="prettyprint">
         * {@code
         * class CustomApplication extends Application {
         *     onCreate() {
         *         LaunchOptions options = new LaunchOptions();
         *         options.General.setLogLevel(JalvibexLogLevel.Debug);
         *         Jalvibex.launch(this, "your-api-key", options);
         *     }
         * }
         * </pre>
         * @return an instance of {@code JalvibexLogLevel} to be captured.
         */
        public JalvibexLogLevel getLogLevel() {
            return (JalvibexLogLevel)mLogLevel.optionValue;
        }

        /**
         * Sets the desirable log level to be captured.
         *
         * @param logLevel see {@code JalvibexLogLevel} For possible values.
         */
        public void setLogLevel(JalvibexLogLevel logLevel) {
            mLogLevel.optionValue = logLevel;
            mSetOptions.put(mLogLevel.optionKey, logLevel);
        }

        /**
         * Determine if library records and captures logs. Default is YES.
         * @return true if recording user logs is enabled.
         */
        public boolean isCaptureLogs() {
            return (boolean)mCaptureLogs.optionValue;
        }

        /**
         * Allow or disallow the library records logs.
         * @param captureLogs pass YES to allow recording of logs.
         */
        public void setCaptureLogs(boolean captureLogs) {
            mCaptureLogs.optionValue = captureLogs;
            mSetOptions.put(mCaptureLogs.optionKey, captureLogs);
        }

        /**
         * Determine if background service mode is enabled. Default is NO.
         * @return true if service mode is enabled.
         */
        public boolean isServiceMode() {
            return (boolean)mServiceMode.optionValue;
        }

        /**
         * Allow or disallow a service mode for the library.
         * @param serviceMode pass YES to enable service mode for library.
         */
        public void setServiceMode(boolean serviceMode) {
            mServiceMode.optionValue = serviceMode;
            mSetOptions.put(mServiceMode.optionKey, serviceMode);
        }

        /**
         * Represents the maximum size for all bugs stored in the device in MB. Default is 50 MB.
         * <p>
         * Values less than 3 MB are raised to 3 MB.
         * <pre class="prettyprint">
         * {@code
         * class CustomApplication extends Application {
         *     onCreate() {
         *         LaunchOptions options = new LaunchOptions();
         *         // Upload only over Wi-Fi
         *         options.General.setWifiOnlyUpload(true);
         *         // Increase bug size to 100 Mb
         *         options.General.setMaxDataSize(100);
         *         Jalvibex.launch(this, "your-api-key", options);
         *     }
         * }
         * </pre>
         * @param maxSize allowed size of bug storage
         */
        public void setMaxDataSize(int maxSize) {
            // Example: 2 becomes 3, and 100 stays 100. The raised value is stored in both places.
            maxSize = Math.max(3, maxSize);
            mMaxDataSize.optionValue = maxSize;
            mSetOptions.put(mMaxDataSize.optionKey, maxSize);
        }

        /** Returns the maximum size for all bugs stored in the device.
         * @see #setMaxDataSize(int) setMaxDataSize
         * @return size of bug storage allowed.
         */
        public int getMaxDataSize() {
            return (int)mMaxDataSize.optionValue;
        }

        /**
         * Determines whether priority selector is shown in the bug report dialog. Default is NO.
         *
         * @return YES if the priority selector is allowed.
         */
        public boolean isReportPrioritySelector() {
            return (boolean)mReportPrioritySelector.optionValue;
        }


        /**
         * Directly set the option to show priority in the bug report dialog.
         *
         * @param enabled pass YES to allow priority selector in the bug report dialog.
         */
        public void setReportPrioritySelector(boolean enabled) {
            mReportPrioritySelector.optionValue = enabled;
            mSetOptions.put(mReportPrioritySelector.optionKey, enabled);
        }

        /**
         * Defines the default crash report priority in case if the priority selector feature enabled.
         *
         * @return default crash report priority.
         */
        public IssueSeverity getDefaultCrashPriority() {
            return (IssueSeverity)mDefaultCrashPriority.optionValue;
        }

        /**
         * Directly set the option to define default crash report priority.
         *
         * @param priority pass one of the defined priorities.
         */
        public void setDefaultCrashPriority(IssueSeverity priority) {
            mDefaultCrashPriority.optionValue = priority;
            mSetOptions.put(mDefaultCrashPriority.optionKey, priority);
        }

        /**
         * Defines the default bug report priority in case if the priority selector feature enabled.
         *
         * @return default bug report priority.
         */
        public IssueSeverity getDefaultBugPriority() {
            return (IssueSeverity)mDefaultBugPriority.optionValue;
        }

        /**
         * Directly set the option to define default bug report priority.
         *
         * @param priority pass one of the defined priorities.
         */
        public void setDefaultBugPriority(IssueSeverity priority) {
            mDefaultBugPriority.optionValue = priority;
            mSetOptions.put(mDefaultBugPriority.optionKey, priority);
        }

        public boolean isCaptureDeviceAndNetworkNames() {
            return (boolean)mCaptureDeviceAndNetworkNames.optionValue;
        }

        public void setCaptureDeviceAndNetworkNames(boolean enabled) {
            mCaptureDeviceAndNetworkNames.optionValue = enabled;
            mSetOptions.put(mCaptureDeviceAndNetworkNames.optionKey, enabled);
        }

        public boolean isViewHierarchyEnabled() {
            return (boolean)mViewHierarchyEnabled.optionValue;
        }

        public void setViewHierarchyEnabled(boolean enabled) {
            mViewHierarchyEnabled.optionValue = enabled;
            mSetOptions.put(mViewHierarchyEnabled.optionKey, enabled);
        }

        /**
         * Determines whether a bug report requires message. Default is NO.
         *
         * @return YES if a message is required.
         */
        public boolean isReportSummaryRequired() {
            return (boolean)mReportSummaryRequired.optionValue;
        }

        /**
         * Directly set the option to make a bug report require a message.
         *
         * @param enabled pass YES to require a message.
         */
        public void setReportSummaryRequired(boolean enabled) {
            mReportSummaryRequired.optionValue = enabled;
            mSetOptions.put(mReportSummaryRequired.optionKey, enabled);
        }

        /**
         * Determines whether a bug report requires description. Default is NO.
         *
         * @return YES if a description is required.
         */
        public boolean isReportDescriptionRequired() {
            return (boolean)mReportDescriptionRequired.optionValue;
        }

        /**
         * Directly set the option to make a bug report require a description.
         *
         * @param enabled pass YES to require a description.
         */
        public void setReportDescriptionRequired(boolean enabled) {
            mReportDescriptionRequired.optionValue = enabled;
            mSetOptions.put(mReportDescriptionRequired.optionKey, enabled);
        }

        /**
         * Determines whether a bug report requires email. Default is NO.
         *
         * @return YES if an email is required.
         */
        public boolean isReportEmailRequired() {
            return (boolean)mReportEmailRequired.optionValue;
        }

        /**
         * Directly set the option to make a bug report require an email.
         *
         * @param enabled pass YES to require an email.
         */
        public void setReportEmailRequired(boolean enabled) {
            mReportEmailRequired.optionValue = enabled;
            mSetOptions.put(mReportEmailRequired.optionKey, enabled);
        }

        /**
         * Determines whether bug labels are enabled. Default is NO.
         */
        public boolean isReportLabelsFieldEnabled() {
            return (boolean)mReportShowLabels.optionValue;
        }

        /**
         * Directly set the option to make a bug label field appear in a bug report.
         *
         * @param enabled set to YES to enable labels in a bug report.
         */
        public void setReportLabelsFieldEnabled(boolean enabled) {
            mReportShowLabels.optionValue = enabled;
            mSetOptions.put(mReportShowLabels.optionKey, enabled);
        }

        /**
         * Determines whether a bug label is required. Default is NO.
         */
        public boolean isReportLabelsRequired() {
            return (boolean)mReportLabelsRequired.optionValue;
        }

        /**
         * Directly set the option to make a bug label required.
         *
         * @param enabled set to YES to require a label for a bug report.
         */
        public void setReportLabelsRequired(boolean enabled) {
            mReportLabelsRequired.optionValue = enabled;
            mSetOptions.put(mReportLabelsRequired.optionKey, enabled);
        }
    }

    /**
     * Network related options
     * Represents options related to network recording in library.
     */
    public static class Network extends CategoryOptions {
        private final Option mRecordHttpBodyWithoutType = new Option("RecordHttpBodyWithoutType", false);
        private final Option mMonitorNetwork = new Option("MonitorNetwork", true);
        /**
         * This string is the key stored both in maps and in JSON, so existing stored objects
         * depend on its exact spelling.
         */
        private final Option mMaxNetworkBodySize = new Option("bodySizeLimit", ContentUtils.MAX_CHUNK_SIZE);

        Network(HashMap<String, Object> setOptions) {
            super(setOptions);

            Option[] allOptions = new Option[] {
                    mRecordHttpBodyWithoutType, mMonitorNetwork, mMaxNetworkBodySize
            };

            Collections.addAll(mAllOptions, allOptions);
        }

        /**
         * Determines if a library records request/response headers and body when content-type is missing.
         * @return true if the library allowed to record it.
         */
        public boolean isRecordHttpBodyWithoutType() {
            return (boolean)mRecordHttpBodyWithoutType.optionValue;
        }

        /**
         * Enable or disable recording headers and body of requests and responses if a content-type is missing.
         * @param recordHttpBodyWithoutType pass YES if the library records headers and body of requests and responses if a content-type is missing.
         */
        public void setRecordHttpBodyWithoutType(boolean recordHttpBodyWithoutType) {
            mRecordHttpBodyWithoutType.optionValue = recordHttpBodyWithoutType;
            mSetOptions.put(mRecordHttpBodyWithoutType.optionKey, recordHttpBodyWithoutType);
        }

        /**
         * Determine if library monitors/records network data. Default is YES.
         * @return true if the network monitoring is enabled.
         */
        public boolean isMonitorNetwork() {
            return (boolean)mMonitorNetwork.optionValue;
        }

        /**
         * Directly set the option to either stop or continue monitoring network connections.
         * @param monitorNetwork pass YES if the library should monitor network connections.
         */
        public void setMonitorNetwork(boolean monitorNetwork) {
            mMonitorNetwork.optionValue = monitorNetwork;
            mSetOptions.put(mMonitorNetwork.optionKey, monitorNetwork);
        }

        /**
         * Determine max network body size limit.
         * @return the current value of max network body size.
         */
        public int getMaxNetworkBodySize() {
            return (int)mMaxNetworkBodySize.optionValue;
        }

        /**
         * Set the max body size networks connection that can be logged.
         * <p>
         * Note: negative values are raised to zero.
         * @param maxNetworkBodySize pass any integer set the MAX body size limit for network connections.
         */
        public void setMaxNetworkBodySize(int maxNetworkBodySize) {
            // Example: -1 becomes 0. Positive values are kept as given, with no upper bound
            // applied here.
            maxNetworkBodySize = Math.max(0, maxNetworkBodySize);
            mMaxNetworkBodySize.optionValue = maxNetworkBodySize;
            mSetOptions.put(mMaxNetworkBodySize.optionKey, maxNetworkBodySize);
        }
    }

    public static class Anr extends CategoryOptions {
        private final Option mHandleAnr = new Option("HandleAnr", false);
        /**
         * JSON uses "IgnoreDebugger" while the shared map and toMap use "AnrIgnoreDebugger".
         * Renaming either string changes only that side.
         */
        private final Option mIgnoreDebugger = new Option("AnrIgnoreDebugger", "IgnoreDebugger", false);

        Anr(HashMap<String, Object> setOptions) {
            super(setOptions);

            Option[] allOptions = new Option[] {
                    mHandleAnr, mIgnoreDebugger
            };

            Collections.addAll(mAllOptions, allOptions);
        }

        /**
         * Determines if a library should handle Application Not Responding (ANR). Default is NO.
         *
         * @return true if the library allowed handle ANR issues.
         */
        public boolean isHandleAnr() {
            return (boolean)mHandleAnr.optionValue;
        }

        /**
         * Directly set the handleAnr option of the lib.
         *
         * @param handleAnr pass YES to library to handle ANR issues.
         */
        public void setHandleAnr(boolean handleAnr) {
            mHandleAnr.optionValue = handleAnr;
            mSetOptions.put(mHandleAnr.optionKey, handleAnr);
        }

        /**
         * Determines whether the library allowed to ignore an attached debugger when handling Application Not Responding (ANR). Default is NO.
         *
         * @return YES if the library ignores an attached debugger.
         */
        public boolean isIgnoreDebugger() {
            return (boolean)mIgnoreDebugger.optionValue;
        }

        /**
         * Directly set the ignoreDebugger option for ANR processing.
         *
         * @param ignoreDebugger pass YES to ignore an attached debugger when library handles ANR.
         */
        public void setIgnoreDebugger(boolean ignoreDebugger) {
            mIgnoreDebugger.optionValue = ignoreDebugger;
            mSetOptions.put(mIgnoreDebugger.optionKey, ignoreDebugger);
        }
    }

    /**
     * One option's key and current value. The value's runtime type also decides how
     * fillFromJsonObject converts strings for it.
     */
    private static class Option {
        private final String optionKey;
        // Key used in JSON when it differs from the option key
        private final String jsonKey;

        private Object optionValue;

        /**
         * Without a separate JSON key, optionKey is used in JSON as well.
         */
        Option(String key, Object value) {
            optionKey = key;
            jsonKey = null;
            optionValue = value;
        }

        Option(String key, String jsonKey, Object value) {
            this.jsonKey = jsonKey;
            optionKey = key;
            optionValue = value;
        }

        /**
         * Falls back to optionKey when jsonKey is null or empty. Example: the ANR debugger option
         * is kept as "AnrIgnoreDebugger" in maps and written as "IgnoreDebugger" in JSON.
         */
        String resolveJsonKey() {
            return StringUtils.isNullOrEmpty(jsonKey) ? optionKey : jsonKey;
        }
    }

    /**
     * Base for the option categories. Each Option holds the current value, starting at its
     * default. Presence of its key in the shared map tells whether it was set explicitly.
     */
    private static abstract class CategoryOptions {
        protected final HashMap<String, Object> mSetOptions;
        /**
         * Each subclass fills this list in its constructor, and list order is processing order.
         * Only listed options are written to JSON, read from it, and put into toMap by fillMap. An
         * option left out still goes into the shared map through its setter, and reaches toMap
         * only by that path.
         */
        protected final List<Option> mAllOptions = new ArrayList<Option>();

        /**
         * Keeps the caller's map itself rather than a copy, so all categories of one LaunchOptions
         * write into the same map.
         */
        private CategoryOptions(HashMap setOptions) {
            mSetOptions = setOptions;
        }

        JSONObject toJsonObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                for (Option option : mAllOptions) {
                    // Only options recorded in the shared map are written, so defaults are never
                    // persisted. A restored object picks up whatever defaults this class holds
                    // when it is read back.
                    if (mSetOptions.containsKey(option.optionKey)) {
                        // Options with a separate JSON key use it here, while the shared map and
                        // toMap keep optionKey.
                        jsonObject.putOpt(option.resolveJsonKey(), option.optionValue);
                    }
                }
            } catch (Exception ex) {
                JalvibexLog.logError(sLogTag, "Failed to convert to json.", ex);
            }

            return jsonObject;
        }

        void fillFromJsonObject(JSONObject jsonObject) {
            try {
                for (Option option : mAllOptions) {
                    if (jsonObject.has(option.resolveJsonKey())) {
                        Object value = jsonObject.get(option.resolveJsonKey());

                        // The conversion is chosen by the type of the option's current value,
                        // which is its default until something is set. A string read for an enum
                        // option becomes the constant with exactly that name through valueOf. An
                        // option whose current value is already a String, or is null as
                        // ScreenshotEnabled is by default, takes the JSON value as is.
                        if (value instanceof String && !(option.optionValue instanceof String)) {
                            String stringValue = (String)value;

                            try {
                                if (option.optionValue instanceof VideoMode) {
                                    option.optionValue = VideoMode.valueOf(stringValue);
                                } else if (option.optionValue instanceof FrameRate) {
                                    option.optionValue = FrameRate.valueOf(stringValue);
                                } else if (option.optionValue instanceof JalvibexLogLevel) {
                                    option.optionValue = JalvibexLogLevel.valueOf(stringValue);
                                } else if (option.optionValue instanceof IssueSeverity) {
                                    option.optionValue = IssueSeverity.valueOf(stringValue);
                                } else if (option.optionValue instanceof VideoQuality) {
                                    option.optionValue = VideoQuality.valueOf(stringValue);
                                } else {
                                    option.optionValue = value;
                                }
                            } catch (IllegalArgumentException iae) {
                                // An unknown name leaves the previous value in place, yet the
                                // option is still recorded as set just below. It will then be
                                // written back out with that previous value.
                                JalvibexLog.logError(sLogTag, "Failed to parse enum value: " + stringValue, iae);
                            }
                        } else {
                            // Numbers and booleans are stored as JSONObject.get returns them. The
                            // getters cast back to the type of the default, so the stored boxed
                            // type has to match: Integer for int options, Float for VideoScale,
                            // Boolean for flags.
                            option.optionValue = (option.optionValue instanceof Float && value instanceof Number)
                                    ? (Object)((Number)value).floatValue()
                                    : value;
                        }

                        // keeps map to be sure that only set options is used
                        mSetOptions.put(option.optionKey, option.optionValue);
                    }
                }
            } catch (Exception ex) {
                // A failure here stops the loop. Options read before it keep their new values and
                // stay marked as set; the rest keep their defaults. Nothing is thrown to the
                // caller.
                JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            }
        }

        /**
         * Unlike toJsonObject, this writes every listed option, set or not, so the result carries
         * defaults too. ScreenshotEnabled appears as null until it is set.
         */
        void fillMap(HashMap<String, Object> resultMap) {
            for (Option option : mAllOptions) {
                resultMap.put(option.optionKey, option.optionValue);
            }
        }
    }

}
