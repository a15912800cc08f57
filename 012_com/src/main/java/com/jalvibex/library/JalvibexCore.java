/*
 * Holds the SDK's process-wide state in one lazily created instance: the launch options map, the
 * config built from it, the video configuration, the preferences store, the capture storage, the
 * trace logger and two single-thread executors. initialize must run before most getters return
 * anything useful: it copies the caller's options, builds settings, opens the preferences store,
 * sets up device identity and derives the video config and the reason video is not recorded.
 * Options are read through typed getters that lock the options map and return the given default
 * when a key is missing or holds a value of the wrong type. Attributes and the user email set
 * before the store exists are kept in memory and replayed by flushPendingAttributes. Disk level,
 * secure mode and capture state changes are reported as system traces through the event recorder,
 * and many getters near the end are aliases that return the same few objects under other names.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that provides access to all high-level components of the Jalvibex SDK.
 */
@SuppressWarnings("ConstantConditions")
public class JalvibexCore {

    /**
     * The minimum API level where Jalvibex video mode v3 is allowed to be used.
     */
    public static int MIN_V3_SDK_LEVEL = 24;

    private static final String LOG_TAG = "B";
    /**
     * Created on the first getInstance call and never replaced afterwards, so every caller shares
     * one core for the life of the process.
     */
    private static JalvibexCore instance;

    /**
     * Current Jalvibex SDK state
     */
    public final JalvibexState state;

    /**
     * Flag indicating whether Jalvibex is launched in service (headless) mode.
     */
    private volatile boolean serviceMode;

    /**
     * Created by the first initialize call and reused by later calls; isReady reports false until
     * it and resourceStore both exist.
     */
    private volatile CaptureStorage recorder;
    /**
     * Rebuilt from the options on every initialize; it is null before the first call, and
     * isRecordingAllowed, isAdditionalDataEnabled, onLaunchedFromServiceChanged and
     * createEnvironment dereference it without a check.
     */
    private volatile JalvibexConfig settings;
    /**
     * Written only by traceListener when a "network" event arrives; getNetworkStatus maps the raw
     * string to a NetworkStatus.
     */
    private volatile String networkType;
    /**
     * Null until updateDiskMemoryLevel first runs; any level that DiskMemoryLevel.isNormal rejects
     * makes getVideoMode return None.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;
    /**
     * Supplied from outside through setLifecycleInfo; isCapturePaused treats a missing value as
     * not paused.
     */
    private volatile ActivityWatcher lifecycleInfo;
    private final JalvibexAppearance appearance;
    private final NotificationHelper notificationHelper;
    private volatile ViewTracker captureListener;
    private final EventRecorder traceLogger;
    private final CrashManager crashManager;
    private final ViewTreeCapture eventCollector;
    /**
     * Both executors have a core pool of one thread, so the tasks given to either run one at a
     * time in the order they become due.
     */
    private final ScheduledThreadPoolExecutor executor;
    private final ScheduledThreadPoolExecutor secondaryExecutor;
    private final SecureViewManager secureViewManager;
    private final FeedbackController feedbackController = new FeedbackController();
    private final FeedbackModel feedbackModel = new FeedbackModel();
    /**
     * Cleared on each initialize; the trace logger reads it through a lambda at use time, so it
     * sees whatever value is current then.
     */
    private volatile String sessionId;
    /**
     * Built by initVideoRecording; until then isVideoEnabled falls back to the option alone and
     * getVideoMode returns None.
     */
    private volatile VideoConfig videoConfig;

    /**
     * True when the library has been successfully loaded, false otherwise.
     */
    private volatile boolean mainLibLoaded;

    /**
     * True when the NDK intercept library has been successfully loaded, false otherwise.
     */
    private volatile boolean ndkInterceptLoaded;

    /**
     * Defines the reason why the video is not being recorded, if any.
     */
    private volatile NoVideoReason noVideoReason;

    /**
     * Contains a set of options to be applied to the Jalvibex SDK runtime.
     */
    private final HashMap options;

    /**
     * Created once on the first initialize; many methods branch on it being null so they still
     * work, with in-memory fallbacks, before initialize.
     */
    private volatile JalvibexPreferences resourceStore;
    /**
     * Attributes set before resourceStore exists; a null value removes the key, and
     * flushPendingAttributes writes the rest to the store.
     */
    private final HashMap pendingAttributes;
    /**
     * Recreated over the store on every initialize and emptied by onGenerationChanged when the
     * storage starts a new generation.
     */
    private volatile PersistentCompositeVideoInfo compositeVideoInfo;
    /**
     * Cached result of looking up appToken in the stored token list; refreshed by initialize and
     * set by registerAppToken.
     */
    private volatile boolean appTokenRegistered;
    private String pendingUserEmail;
    /**
     * Holds the wrapper type once computed; the holder itself marks it as computed, so a null type
     * is cached too.
     */
    private ValueHolder wrapperTypeCache;
    private SystemInfoCollector systemInfoCollector;
    /**
     * Timestamp of the last traced event.
     */
    private volatile long lastEventTimestamp;
    /**
     * Toggled through setSecureMode; it counts toward both isSecureModeOn and isCapturePaused.
     */
    private volatile boolean secureMode;
    private volatile String appToken;
    private volatile LaunchOptions launchOptions;
    private volatile String buildUuid;
    /**
     * When it carries a DiskMemoryLevel, that level replaces the measured one in
     * updateDiskMemoryLevel.
     */
    private volatile JalvibexEnvironmentTestSettings testSettings;
    /**
     * initialize forces this to true when ServiceMode is on; other changes come through
     * setAppInBackground.
     */
    private volatile boolean appInBackground;

    /**
     * Builds only the parts that need no options or Application; anything reading options,
     * preferences or storage waits for initialize.
     */
    private JalvibexCore() {
        state = new JalvibexState();
        pendingAttributes = new HashMap();
        pendingUserEmail = null;
        options = new HashMap();
        buildUuid = null;
        appearance = new JalvibexAppearance();
        notificationHelper = new NotificationHelper();
        appInBackground = false;
        sessionId = null;

        // Receives trace key/value pairs and keeps only the "network" value, as a String, for
        // getNetworkStatus; every other key is ignored.
        traceListener = new EventSink() {
            @Override
            public void accept(String key, Object value) {
                if ("network".equals(key)) {
                    networkType = (String) value;
                }
            }
        };

        // The lambda reads sessionId at each use rather than capturing it now, so ids set after
        // construction are picked up.
        traceLogger = new EventRecorder(b -> getSessionId());
        crashManager = new CrashManager();
        executor = new ScheduledThreadPoolExecutor(1);
        secondaryExecutor = new ScheduledThreadPoolExecutor(1);
        // The secure view manager is given the same JalvibexState object that this core exposes as
        // state.
        secureViewManager = new SecureViewManager(state);

        // The view tree capture is a shared singleton, not owned by this core.
        eventCollector = ViewTreeCapture.getInstance();
    }

    /**
     * The method is synchronized on the class, so the first caller creates the instance and every
     * later caller gets that same object.
     */
    public static synchronized JalvibexCore getInstance() {
        if (instance == null) {
            synchronized (JalvibexCore.class) {
                if (instance == null) {
                    instance = new JalvibexCore();
                }
            }
        }
        return instance;
    }

    /**
     * Each trigger flag is forced off in service mode; other values come from the options with the
     * defaults shown, e.g. no "MaxDataSize" key gives 50 and no "JalvibexDefaultCrashPriority" key
     * gives Blocker.
     */
    private void buildSettings() {
        settings = new JalvibexConfig.Builder()
                .setShakeToTrigger(isShakeToReportEnabled(serviceMode))
                .setScreenshotToTrigger(isScreenshotToTriggerEnabled(serviceMode))
                .setNotificationBarTrigger(isNotificationBarTriggerEnabled(serviceMode))
                .setCrashReport(getBooleanOption("CrashReport", true))
                .setNdkCrashReport(getBooleanOption("NdkCrashReport", false))
                .setMinLogcatLogLevel(getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose))
                .setMonitorNetwork(getBooleanOption("MonitorNetwork", true))
                .setMaxNetworkBodySize(getIntOption("bodySizeLimit", ContentTypeUtils.DEFAULT_BODY_SIZE_LIMIT))
                .setMaxDataSizeMb(getIntegerOption("MaxDataSize", 50))
                .setWifiOnlyUpload(getBooleanObject("WifiOnlyUpload", false))
                .setShowReportPrioritySelector(getBooleanObject("JalvibexReportPrioritySelector", false))
                .setDefaultBugPriority(getSeverityOption("JalvibexDefaultBugPriority", IssueSeverity.High))
                .setDefaultCrashPriority(getSeverityOption("JalvibexDefaultCrashPriority", IssueSeverity.Blocker))
                .setCaptureLogs(getBooleanObject("CaptureLogs", true))
                .setScreenshotEnabled(getBooleanObject("ScreenshotEnabled", null))
                .setViewHierarchyEnabled(getBooleanObject("ViewHierarchyEnabled", true))
                .setRecordHttpBodyWithoutType(getBooleanOption("RecordHttpBodyWithoutType", false))
                .setCaptureDeviceAndNetworkNames(getBooleanOption("CaptureDeviceAndNetworkNames", true))
                .setHandleAnr(getBooleanOption("HandleAnr", false))
                .setAnrIgnoreDebugger(getBooleanOption("AnrIgnoreDebugger", false))
                .setRememberUserDecisionForScreenCapture(getBooleanObject("RememberUserDecisionForScreenCapture", false))
                .setReportSummaryRequired(getBooleanObject("ReportSummaryRequired", false))
                .setReportDescriptionRequired(getBooleanObject("ReportDescriptionRequired", false))
                .setReportEmailRequired(getBooleanObject("ReportEmailRequired", false))
                .setReportLabelsEnabled(getBooleanObject("ReportLabelsEnabled", false))
                .setReportLabelsRequired(getBooleanObject("ReportLabelsRequired", false))
                .setVideoFramesSkippedDuringScroll(getBooleanObject("SkipFramesOnScroll", false))
                .build();
    }

    /**
     * Resolves the video mode from the options, builds videoConfig, then derives noVideoReason and
     * the frame layout from it.
     */
    private void initVideoRecording() {
        // Clamped by getMaxRecordingTime to 1..600 seconds; it caps the final video length.
        int maxRecordingTime = getMaxRecordingTime();
        Boolean videoEnabledOption = getBooleanObject("VideoEnabled", true);

        // A disabled VideoEnabled option overrides whatever VideoMode says; with no VideoMode key
        // the V3 default is used.
        InternalVideoMode videoMode = InternalVideoMode.getByVideoMode(getVideoModeOption("VideoMode", VideoMode.V3));
        if (videoEnabledOption != null && !videoEnabledOption) {
            videoMode = InternalVideoMode.None;
        }

        // When no internal mode maps to the option the code uses V1.
        if (videoMode == null) {
            videoMode = InternalVideoMode.V1;
        }

        VideoQuality quality = getVideoQualityOption("VideoQuality", VideoQuality.Default);

        // With NDK crash reporting on, the key frame interval drops from 5 to 1, so every frame is
        // a key frame.
        boolean ndkCrashReport = getBooleanOption("NdkCrashReport", false);
        int bufferCount = ndkCrashReport ? 1 : 10;
        int keyFrameInterval = ndkCrashReport ? 1 : 5;

        // Frame rate is fixed at 30 here while its type comes from the FrameRate option, default
        // High; the video scale defaults to 1.0 and the fallback mode to the one mapped from
        // VideoMode.None.
        videoConfig = new VideoConfig.Builder()
                .setFrameRate(30)
                .setFrameRateType(getFrameRateOption("FrameRate", FrameRate.High))
                .setKeyFrameFrequency(keyFrameInterval)
                .setMaxFinalVideoDurationSec(maxRecordingTime)
                // Fragments of 10 s, as the older core's video settings had them; the recording is
                // cut to maxRecordingTime in whole fragments.
                .setMaxFragmentDurationSec(10)
                // Fragment files (with or without video) are named videoFragment_<ms>.mp4.
                .setFileExtension("mp4")
                .setMaxPeriodBetweenFramesMs(1000)
                .setCodec(VideoConfig.Codec.H264)
                .setVideoMode(videoMode)
                .setVideoQuality(quality)
                .setFallbackVideoMode(InternalVideoMode.getByVideoMode(getVideoModeOption("FallbackVideoMode", VideoMode.None)))
                .setScaleFactor(getFloatOption("VideoScale", 1.0f))
                .build();

        // This must run after videoConfig is assigned, since isVideoEnabled and getVideoMode both
        // read it.
        initializeNoVideoReason();

        // The quality is handed to the device info provider before the video size is read from it,
        // and that size is laid out at offset 0, 0.
        DeviceInfoProvider.getInstance().setVideoQuality(quality);
        Size videoSize = DeviceInfoProvider.getInstance().getVideoSize();
        videoConfig.setFrameLayout(videoSize, 0, 0);
    }

    /**
     * Before videoConfig exists only the option counts; afterwards both the option and the
     * configured mode having video must hold, e.g. VideoEnabled true with mode None gives false.
     */
    private boolean isVideoEnabled() {
        final boolean videoEnabledOption = getBooleanOption("VideoEnabled", true);
        return videoConfig == null ? videoEnabledOption :
                (videoEnabledOption && videoConfig.getVideoMode().hasVideo());
    }

    /**
     * Goes through getVideoMode, so an unloaded main library, an abnormal disk level or an
     * unsupported API level all count as an unsupported device.
     */
    private boolean isUnsupportedDeviceForVideo() {
        return getVideoMode() == InternalVideoMode.None;
    }

    /**
     * The checks run in a fixed priority: disabled first, then unsupported, then service mode,
     * else recording simply has not started yet.
     */
    private void initializeNoVideoReason() {
        if (!isVideoEnabled()) {
            Logger.log(LOG_TAG, "initializeNoVideoReason: !isVideoEnabled()", true);
            setNoVideoReason(NoVideoReason.SdkDisabled);
        } else if (isUnsupportedDeviceForVideo()) {
            Logger.log(LOG_TAG, "initializeNoVideoReason: unsupportedDeviceForVideo()", true);
            setNoVideoReason(NoVideoReason.UnsupportedDevice);
        } else if (serviceMode) {
            Logger.log(LOG_TAG, "initializeNoVideoReason: mServiceMode", true);
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else {
            Logger.log(LOG_TAG, "initializeNoVideoReason: RecordingNotStarted", true);
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    /**
     * Reads resourceStore directly, so it needs the store created first; a missing token list
     * counts as not registered.
     */
    private boolean isAppTokenRegistered(String appToken) {
        List<String> appTokens = resourceStore.getAppTokens();
        return appTokens != null && appTokens.contains(appToken);
    }

    /**
     * Defaults to enabled, but service mode forces it off regardless of the option.
     */
    private boolean isNotificationBarTriggerEnabled(boolean serviceMode) {
        return !serviceMode && getBooleanOption("NotificationBarTrigger", true);
    }

    private boolean isShakeToReportEnabled(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ShakeToReport", true);
    }

    /**
     * Unlike the other two triggers this defaults to off when the option is absent.
     */
    private boolean isScreenshotToTriggerEnabled(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ScreenshotToTrigger", false);
    }

    /**
     * Read under the options lock; anything stored under "wrapper_info" that is not a Map is
     * treated as absent.
     */
    private Map getWrapperInfo() {
        synchronized (options) {
            Object wrapperInfo = options.get("wrapper_info");
            return wrapperInfo instanceof Map ? ((Map) wrapperInfo) : null;
        }
    }

    /**
     * Called after the value is already put into attributes, so the total check includes it;
     * returning false makes setAttribute skip the save and the stored JSON stays as it was.
     */
    private boolean isAttributeWithinLimits(final JSONObject attributes, final String key, final Object value) {
        // The single-value limit is 1024 bytes as measured by JsonUtils.sizeOf, e.g. a 2000-byte
        // string is rejected with a warning.
        if (JsonUtils.sizeOf(value) > 1024) {
            getTraceLogger().logMessageWithLevel(
                    String.format(
                            Locale.US,
                            "Failed to set attribute \"%s\" because it exceeds the limit of %d bytes per attribute. For large chunks of data, please consider using file attachments instead",
                            key,
                            1024
                    ),
                    JalvibexLogLevel.Warning
            );

            return false;
        }

        // The whole attribute object, new value included, must stay within 25600 bytes.
        if (JsonUtils.sizeOf(attributes) > 25600) {
            getTraceLogger().logMessageWithLevel(
                    String.format(
                            Locale.US,
                            "Failed to add attribute because the total size of all attributes exceeds the limit of %d bytes. For large chunks of data, please consider using file attachments instead",
                            25600
                    ),
                    JalvibexLogLevel.Warning
            );

            return false;
        }
        return true;
    }

    /**
     * Returns the "type" entry of wrapper_info when it is a String; a missing map, a non-map value
     * or a non-string type all give null.
     */
    private String getWrapperType() {
        synchronized (options) {
            if (!options.containsKey("wrapper_info")) {
                return null;
            }
            Object wrapperInfo = options.get("wrapper_info");
            if (wrapperInfo instanceof Map) {
                Object type = ((Map) wrapperInfo).get("type");
                return type instanceof String ? (String) type : null;
            }
        }
        return null;
    }

    /**
     * Static so it can read any map; a null map, a missing key or a non-Boolean value all give
     * def, e.g. the string "true" is not accepted and yields def.
     */
    static public Boolean getBooleanValue(Map options, String key, Boolean def) {

        if (options == null) {
            return def;
        }
        if (!options.containsKey(key)) {
            return def;
        }
        return options.get(key) instanceof Boolean ? (Boolean) options.get(key) : def;
    }

    /**
     * Replaces all options with a copy of the caller's map, so keys from an earlier initialize do
     * not survive, then rebuilds everything derived from them.
     */
    public void initialize(Application application, HashMap options, String appToken) {
        // The options map is cleared and refilled under its own lock, the same lock every typed
        // option getter takes.
        synchronized (this.options) {
            this.options.clear();
            if (options != null) {
                this.options.putAll(options);
            }
        }

        this.appToken = appToken;

        // ServiceMode defaults to false and getBooleanValue never returns null for a non-null
        // default, so unboxing here is safe from null.
        serviceMode = getBooleanObject("ServiceMode", false);

        if (serviceMode) {
            setAppInBackground(true);
        }

        // In V4 mode the frame size reported by the Unity adapter overrides the device size.
        if (getVideoModeOption("VideoMode", null) == VideoMode.V4) {
            DeviceInfoProvider.getInstance().setOverrideSize(
                    new Size(
                            JalvibexUnityAdapter.getFrameWidth(),
                            JalvibexUnityAdapter.getFrameHeight()));
        } else {
            DeviceInfoProvider.getInstance().setOverrideSize(null);
        }

        // Settings must be built after the options copy and service mode are set, because the
        // trigger flags depend on serviceMode.
        buildSettings();

        // The store is created only once and must exist before the identity setup and
        // isAppTokenRegistered below, which read it.
        if (resourceStore == null) {
            resourceStore = JalvibexPreferences.create(application);
        }

        // The device ids the server knows this device by: made once, and made anew when the app
        // now runs on another device (a restored backup).
        if (DeviceIdentitySetup.isIdentityChanged(this)) {
            DeviceIdentitySetup.resetIdentity(this);
        } else {
            DeviceIdentitySetup.ensureIdentity(this);
        }

        // Reset the session id on initialization.
        sessionId = null;

        // Compares the current token with the tokens saved by registerAppToken in earlier runs.
        appTokenRegistered = isAppTokenRegistered(appToken);

        // Reused across repeated initialize calls; only the first call's Application is used for
        // it.
        if (recorder == null) {
            recorder = new CaptureStorage(application, resourceStore);
        }

        // Made anew on every initialize, backed by the same preferences store.
        compositeVideoInfo = new PersistentCompositeVideoInfo(resourceStore);


        // Runs last among the setup steps because it reads the fresh options and, through
        // getVideoMode, mainLibLoaded and the disk level.
        initVideoRecording();

        // Turns on debug logging in Logger only when the "debug" option is a Boolean true.
        Boolean debugLogging = getBooleanObject("debug", false);
        Logger.debugEnabled = debugLogging;
    }

    public String getSessionId() {
        return sessionId;
    }


    /**
     * Drops both the pending email and pending attributes without writing them anywhere.
     */
    public void clearPendingAttributes() {
        pendingUserEmail = null;
        pendingAttributes.clear();
    }

    /**
     * Replays values collected before the store existed; once the store is set, setUserEmail and
     * setAttribute write through to it instead of back into the pending fields.
     */
    public void flushPendingAttributes() {
        // An empty or null pending email is skipped rather than written.
        if (!StringUtils.isEmpty(pendingUserEmail)) {
            setUserEmail(pendingUserEmail);
            pendingUserEmail = null;
        }

        // Each pending attribute goes through setAttribute, so the JSON conversion and size limits
        // apply now; an oversized one is dropped with a warning.
        for (Object o : pendingAttributes.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            setAttribute((String) pair.getKey(), pair.getValue());
        }
        pendingAttributes.clear();
    }

    /**
     * Non-positive values become 60 and the result is clamped to 1..600, e.g. 0 gives 60, 900
     * gives 600 and 30 stays 30.
     */
    public int getMaxRecordingTime() {
        int maxRecordingTime = getIntOption("MaxRecordingTime", 60);
        if (maxRecordingTime <= 0) {
            maxRecordingTime = 60;
        }

        return NumericUtils.clamp(maxRecordingTime, 1, 600);
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    /**
     * True only after initialize has created both the storage and the preferences store.
     */
    public boolean isReady() {
        return recorder != null && resourceStore != null;
    }

    public void setLaunchOptions(LaunchOptions options) {
        this.launchOptions = options;
    }

    /**
     * Before settings exist the default body size limit from ContentTypeUtils is used.
     */
    public int getBodySizeLimit() {
        return settings == null ? ContentTypeUtils.DEFAULT_BODY_SIZE_LIMIT : settings.getBodySizeLimit();
    }

    String getAppToken() {
        return appToken;
    }

    public JalvibexAppearance getAppearance() {
        return appearance;
    }

    public boolean isMainLibLoaded() {
        return mainLibLoaded;
    }

    /**
     * Must be called before initialize for video to be judged supported, since getVideoMode
     * returns None while the main library flag is false.
     */
    public void setLibrariesLoaded(boolean mainLibLoaded, boolean ndkInterceptLibLoaded) {
        this.mainLibLoaded = mainLibLoaded;
        this.ndkInterceptLoaded = ndkInterceptLibLoaded;
    }

    public boolean isAppTokenRegistered() {
        return appTokenRegistered;
    }

    /**
     * Adds the current token to the stored list once, writes the list back even when the token was
     * already there, and marks it registered.
     */
    public void registerAppToken() {
        if (resourceStore == null || appToken == null) {
            return;
        }

        List<String> tokens = resourceStore.getAppTokens();
        if (tokens == null) {
            tokens = new ArrayList<>();
        }

        if (!tokens.contains(appToken)) {
            tokens.add(appToken);
        }

        resourceStore.setAppTokens(tokens);
        appTokenRegistered = true;
    }

    /** The report queue; it reads the recorder (getRecorder) itself. */
    public SendBundleManager getUploader() {
        return SendBundleManager.getInstance();
    }

    /**
     * Computes the disk level on first use, then adds its trace to the caller's map under
     * "disk_memory_level"; if it still cannot be determined, nothing is added.
     */
    public void addDiskMemoryLevelTrace(HashMap tracesState) {
        if (diskMemoryLevel == null) {
            updateDiskMemoryLevel(false);
        }

        if (diskMemoryLevel != null) {
            TraceEvent trace = new TraceEvent(System.currentTimeMillis());
            trace.value = diskMemoryLevel.toString();
            tracesState.put("disk_memory_level", trace);
        }
    }

    public void setLastEventTimestamp(long timestampMs) {
        lastEventTimestamp = timestampMs;
    }

    public long getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        return diskMemoryLevel;
    }

    /**
     * Refreshes the disk level and traces changes; once a low level is seen, a reading of Normal
     * is ignored unless canReturnToNormal is true.
     */
    public void updateDiskMemoryLevel(boolean canReturnToNormal) {
        DiskMemoryLevel diskMemoryLevel;
        // If the device query throws, the last known level is kept instead.
        try {
            diskMemoryLevel = DeviceInfoProvider.getInstance().getDiskMemoryLevel();
        } catch (Exception ex) {
            diskMemoryLevel = this.diskMemoryLevel;
        }

        // A test-settings level takes precedence over both the measured and the kept value.
        if (testSettings != null && testSettings.DiskMemoryLevel != null) {
            diskMemoryLevel = testSettings.DiskMemoryLevel;
        }

        // For example, with the stored level Low and a new reading of Normal, a call with false
        // returns here and the level stays Low.
        if (!canReturnToNormal
                && !DiskMemoryLevel.isNormal(this.diskMemoryLevel)
                && diskMemoryLevel == DiskMemoryLevel.Normal) {
            return;
        }

        // A trace is added only when the level actually changes, and Low and Critical also log a
        // warning.
        if (this.diskMemoryLevel != diskMemoryLevel) {
            TraceEvent trace = new TraceEvent(System.currentTimeMillis());
            trace.value = diskMemoryLevel.toString();
            getTraceLogger().addSystemTrace("disk_memory_level", trace);

            if (diskMemoryLevel == DiskMemoryLevel.Low) {
                Log.w(
                        JalvibexInternal.LOG_TAG,
                        "Running low on disk memory, disabling video and logs.");
            } else if (diskMemoryLevel == DiskMemoryLevel.Critical) {
                Log.w(JalvibexInternal.LOG_TAG, "We completely run out of disk space.");
            }
        }

        // Stored after the trace so the comparison above uses the old value.
        this.diskMemoryLevel = diskMemoryLevel;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise updates noVideoReason, then serviceMode,
     * then the trigger flags in settings.
     */
    public void onLaunchedFromServiceChanged(final boolean value) {
        if (serviceMode == value) {
            return;
        }

        // Entering service mode overrides the reason only when the current reason is not a stable
        // one such as SdkDisabled.
        if (value && !getNoVideoReason().isStable()) {
            setNoVideoReason(NoVideoReason.LaunchedFromService);
            Logger.log(LOG_TAG, "onLaunchedFromServiceChanged(): NoVideoReason.LaunchedFromService", true);
        } else if (!value && getNoVideoReason() == NoVideoReason.LaunchedFromService) {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
            Logger.log(LOG_TAG, "onLaunchedFromServiceChanged(): NoVideoReason.RecordingNotStarted", true);
        }

        serviceMode = value;

        // Only the notification bar and shake triggers are updated here; the screenshot trigger
        // keeps the value it had when settings were built.
        settings.setNotificationBarTrigger(isNotificationBarTriggerEnabled(serviceMode));
        settings.setShakeToTrigger(isShakeToReportEnabled(serviceMode));
    }

    public ViewTreeCapture getEventCollector() {
        return eventCollector;
    }

    public SystemInfoCollector getSystemInfoCollector() {
        return systemInfoCollector;
    }

    void setSystemInfoCollector(SystemInfoCollector systemInfoCollector) {
        this.systemInfoCollector = systemInfoCollector;
    }

    /**
     * Returns a reference to the current active capture listener.
     * @return The current active capture listener.
     */
    public ViewTracker getCaptureListener() {
        return captureListener;
    }

    /**
     * Sets the capture listener to the provided value.
     * @param captureListener The new capture listener to be set.
     */
    void setCaptureListener(ViewTracker captureListener) {
        this.captureListener = captureListener;
    }

    public SecureViewManager getSecureViewManager() {
        return secureViewManager;
    }

    private WebViewHooks webViewRegistry;

    /** The WebView hooks (WebViewHooks): WebViews found on screen or given to addSecureWebView register here. */
    public synchronized WebViewHooks getWebViewRegistry() {
        if (webViewRegistry == null) {
            webViewRegistry = new WebViewHooks();
        }
        return webViewRegistry;
    }

    /**
     * Returns true if capturing is suspended because of privacy-sensitive activities.
     * @return True if capturing is suspended, otherwise false.
     */
    public boolean isSecureModeOn() {
        // Unlike isCapturePaused this does not check lifecycleInfo for null and does not count
        // screen capture recording.
        return secureMode || lifecycleInfo.isPaused();
    }

    /**
     * Returns true if capturing is suspended, either because of privacy-sensitive activities,
     * secure mode, or screen capture mode, otherwise false.
     * @return True if capturing is suspended, otherwise false.
     */
    public boolean isCapturePaused() {
        // Without a lifecycle provider capture is reported as running, even when secure mode is
        // on.
        if (lifecycleInfo == null) {
            return false;
        }

        // Any one of secure mode, a paused lifecycle or an active screen capture is enough to
        // pause capture.
        return secureMode || lifecycleInfo.isPaused() || ScreenCaptureManager.getInstance().isAnyRecording();
    }

    /**
     * Always traces the capture state, but dispatches a Paused or Resumed lifecycle event only
     * when the mode actually changes.
     */
    public void setSecureMode(boolean isOn) {
        boolean changed = secureMode != isOn;

        secureMode = isOn;
        traceCurrentCaptureState();

        if (changed) {
            LifecycleEventDispatcher.getInstance().dispatchEvent(isOn ? LifecycleEventTypes.Paused : LifecycleEventTypes.Resumed);
        }
    }

    public boolean isSecureMode() {
        return secureMode;
    }

    /**
     * A null timestamp means now; the trace records Paused or Active from isCapturePaused at the
     * moment of the call, not at ts.
     */
    public void traceCaptureState(Long ts) {
        if (ts == null) {
            ts = System.currentTimeMillis();
        }

        final TraceEvent trace = new TraceEvent(ts);

        final TraceEvent captureState = trace.withValue(
                isCapturePaused() ? EventRecorder.RecordingState.Paused.toString() :
                        EventRecorder.RecordingState.Active.toString());

        traceLogger.addSystemTrace("capture", captureState);
    }

    public void traceCurrentCaptureState() {
        traceCaptureState(null);
    }

    public ActivityWatcher getLifecycleInfo() {
        return lifecycleInfo;
    }

    public void setLifecycleInfo(ActivityWatcher activityLifecycleInfoProvider) {
        lifecycleInfo = activityLifecycleInfoProvider;
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    public ScheduledThreadPoolExecutor getSecondaryExecutor() {
        return secondaryExecutor;
    }

    public CaptureStorage getRecorder() {
        return recorder;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public JalvibexPreferences getResourceStore() {
        return resourceStore;
    }

    public Application getApplication() {
        return AppContextProvider.getApplication();
    }

    public DeviceInfoProvider getDeviceInfo() {
        return DeviceInfoProvider.getInstance();
    }

    public FeedbackController getFeedbackController() {
        return feedbackController;
    }

    public FeedbackModel getFeedbackModel() {
        return feedbackModel;
    }

    public PersistentCompositeVideoInfo getCompositeVideoInfo() {
        return compositeVideoInfo;
    }

    public EventRecorder getTraceLogger() {
        return traceLogger;
    }

    public CrashManager getCrashManager() {
        return crashManager;
    }

    public JalvibexConfig getSettings() {
        return settings;
    }

    /**
     * Gathers platform, app, hardware, screen and SDK details into one Environment; it needs
     * settings and the preferences store, so initialize must have run.
     */
    public Environment createEnvironment(final Context context) {
        // This is the same singleton as this object, so it reads this core's settings.
        final JalvibexConfig settings = JalvibexCore.getInstance().getSettings();
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final String locale = Locale.getDefault().toString();
        final DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();

        final Environment environment = new Environment();

        environment.platform = new Environment.Platform();
        environment.platform.type = "android";
        environment.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        environment.platform.release_name = Build.VERSION.RELEASE;
        // TimeZone.getOffset gives milliseconds, divided here into minutes, e.g. UTC+2 gives
        // 7,200,000 ms and an offset of 120.
        environment.platform.utcOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / (60 * 1000);

        // On preview builds the version becomes "Preview " followed by the preview number, and the
        // release name takes the preview display name where the API level provides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.PREVIEW_SDK_INT != 0) {
            environment.platform.version = "Preview " + Build.VERSION.PREVIEW_SDK_INT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY)) {
                    environment.platform.release_name = Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_CODENAME)) {
                    environment.platform.release_name = Build.VERSION.RELEASE_OR_CODENAME;
                }
            }
        }

        environment.platform.disk_free = deviceInfo.getDiskFree();
        environment.platform.disk_total = deviceInfo.getDiskTotal();

        // On restricted devices the SD card figures, and below also battery, charging and network,
        // are left unset.
        if (!DeviceFlags.isRestricted()) {
            environment.platform.sd_card_free = deviceInfo.getSdCardFree();
            environment.platform.sd_card_total = deviceInfo.getSdCardTotal();
        }

        environment.platform.supported_abis = DeviceInfoProvider.getSupportedAbis();

        environment.platform.mem = new Environment.Memory();

        // A total of 0 leaves both system memory fields unset rather than reporting zeros.
        final int systemMemoryTotal = deviceInfo.getSystemMemoryTotal();
        if (systemMemoryTotal != 0) {
            environment.platform.mem.system_total = systemMemoryTotal;
            environment.platform.mem.system_free = deviceInfo.getSystemMemoryFree();
        }

        environment.platform.mem.app_total = deviceInfo.getAppMemoryTotal();

        environment.platform.locale = locale;

        // Locale categories and the chosen locale list are read only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            environment.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            environment.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getChosenLocales();
            environment.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
            environment.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();
        }

        environment.platform.jailbreak = deviceInfo.isJailbroken();

        environment.app = new Environment.App();
        environment.app.package_id = context.getApplicationContext().getPackageName();
        environment.app.version = deviceInfo.getAppVersion();
        environment.app.build = String.valueOf(deviceInfo.getAppBuildNumber());

        environment.app.androidSdk = new Environment.AndroidSdk();
        environment.app.androidSdk.target_sdk_version = context.getApplicationInfo().targetSdkVersion;
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices leave it unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            environment.app.androidSdk.min_sdk_version = context.getApplicationInfo().minSdkVersion;
        }

        environment.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Debuggable comes from the manifest flag, while debugger_attached reflects whether a
        // debugger is connected right now.
        environment.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        environment.app.debugger_attached = Debug.isDebuggerConnected();
        environment.app.debug = BuildConfigHelper.isDebug(context);
        environment.app.build_type = BuildConfigHelper.getBuildType(context);
        environment.app.build_flavor = BuildConfigHelper.getFlavor(context);
        environment.app.locale = locale;
        environment.app.instant = DeviceFlags.isInstantApp();
        environment.app.mdm_config = DeviceInfoProvider.getMdmConfig();

        environment.hardware = new Environment.Hardware();
        environment.hardware.model = Build.MODEL;
        environment.hardware.manufacturer = Build.MANUFACTURER;

        if (!DeviceFlags.isRestricted()) {
            environment.hardware.battery = deviceInfo.getBatteryLevel();
            environment.hardware.charging = deviceInfo.isCharging();
            environment.hardware.network = deviceInfo.getNetworkType();
        }

        environment.hardware.carrier = deviceInfo.getCarrierName();
        // Redact carrier info if sensitive data capturing is disabled
        if (!settings.isSensitiveDataAllowed()) {
            NetworkInfoRedactor.redact(environment.hardware.carrier);
            NetworkInfoRedactor.redact(environment.hardware.network);
        }

        environment.hardware.android_id = DeviceInfoProvider.getAndroidId();

        // The three device ids come from the preferences store, where the identity setup in
        // initialize keeps them.
        environment.hardware.device_id = getResourceStore().getDeviceId();
        environment.hardware.device_id2 = getResourceStore().getDeviceId2();
        environment.hardware.device_id3 = getResourceStore().getDeviceId3();

        environment.hardware.screen = new Environment.Screen();
        environment.hardware.screen.width = deviceInfo.getScreenSize().getWidth();
        environment.hardware.screen.height = deviceInfo.getScreenSize().getHeight();
        environment.hardware.screen.scale = deviceInfo.getScreenScale();
        environment.hardware.screen.density = deviceInfo.getDensity();
        environment.hardware.screen.density_dpi = deviceInfo.getDensityDpi();

        environment.hardware.screen.xdpi = dm.xdpi;
        environment.hardware.screen.ydpi = dm.ydpi;
        environment.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityDpiName(dm);
        environment.hardware.screen.scaled_density = dm.scaledDensity;

        // With sensitive data disallowed the device name is replaced by the literal "<redacted>".
        if (settings.isSensitiveDataAllowed()) {
            environment.hardware.name = deviceInfo.getDeviceName();
        } else {
            environment.hardware.name = "<redacted>";
        }

        environment.hardware.gpu = deviceInfo.getGpuName();

        environment.sdk = new Environment.Sdk();
        environment.sdk.version = "6.0.1";
        environment.sdk.build = "62176b75";
        // The volatile field is read once into a local so the null check and its use see the same
        // object.
        final LaunchOptions launchOptions = this.launchOptions;
        if (launchOptions != null) {
            environment.sdk.options = OptionsUtils.sanitize(launchOptions.toMap());
        } else {
            // Without launch options the raw options are copied under their lock and
            // CustomBuildUuid is removed before sanitizing.
            synchronized (options) {
                HashMap optionsMap = new HashMap<>(options);
                optionsMap.remove("CustomBuildUuid");
                environment.sdk.options = OptionsUtils.sanitize(optionsMap);
            }
        }

        return environment;
    }

    /**
     * The key joins token, app version and build number with "|", and nameUUIDFromBytes gives a
     * name-based UUID, so the same three values yield the same id on every run; getBytes uses the
     * platform's default charset.
     */
    public void generateBuildUuid(String appToken) {
        final DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
        final String buildKey = appToken + "|" + deviceInfo.getAppVersion() + "|" + deviceInfo.getAppBuildNumber();
        buildUuid = UUID.nameUUIDFromBytes(buildKey.getBytes()).toString();
    }

    public void setBuildUuid(String buildUuid) {
        this.buildUuid = buildUuid;
    }

    public String getBuildUuid() {
        return buildUuid;
    }

    /**
     * Read from the options; createEnvironment removes this key from the options it reports.
     */
    String getCustomBuildUuid() {
        return getStringOption("CustomBuildUuid", null);
    }

    /**
     * Passes the video-enabled state to settings, which decide; it needs settings to exist.
     */
    public boolean isRecordingAllowed() {
        return settings.isVideoAllowed(isVideoEnabled());
    }

    public boolean isAdditionalDataEnabled() {
        return settings.isAdditionalDataEnabled();
    }

    public void setNoVideoReason(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
    }

    /**
     * Starts from the configured mode and downgrades it step by step, substituting the fallback
     * mode only at the end.
     */
    public InternalVideoMode getVideoMode() {
        // Without the main library or a video config there is no video, and no fallback is tried.
        if (!mainLibLoaded || videoConfig == null) {
            return InternalVideoMode.None;
        }

        // An abnormal disk level also returns None directly, skipping the fallback.
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return InternalVideoMode.None;
        }

        final Boolean forceVideoModeV3 = getBooleanObject("forceVideoModeV3", false);
        final boolean isLowEndDevice = DeviceInfoProvider.isLowEndDevice();
        final boolean isApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

        InternalVideoMode videoMode = videoConfig.getVideoMode();

        // A configured mode of None returns at once, so the fallback is used only when V3 was
        // ruled out below.
        if (videoMode == InternalVideoMode.None) {
            return InternalVideoMode.None;
        }

        // V3 needs API level MIN_V3_SDK_LEVEL or higher; this static field is read on each call,
        // so a change to it applies from the next call.
        if (videoMode == InternalVideoMode.V3 && Build.VERSION.SDK_INT < MIN_V3_SDK_LEVEL) {
            videoMode = InternalVideoMode.None;
        }

        // On low-end devices below API 26, V3 is dropped unless the forceVideoModeV3 option is
        // set, e.g. a low-end API 25 device without the option falls to None.
        if (videoMode == InternalVideoMode.V3 && isLowEndDevice && isApi && !forceVideoModeV3) {
            videoMode = InternalVideoMode.None;
        }

        if (videoMode == InternalVideoMode.None && videoConfig.getFallbackVideoMode() != null) {
            videoMode = videoConfig.getFallbackVideoMode();
        }

        return videoMode;
    }

    /**
     * Compares the wrapper type case-insensitively, e.g. "Unity" matches a stored "unity"; a
     * missing map or non-string type gives false.
     */
    public boolean isWrapperType(String wrapper) {
        Map wrapperInfo = getWrapperInfo();
        if (wrapperInfo == null) {
            return false;
        }
        Object type = wrapperInfo.get("type");
        return type instanceof String && wrapper.equalsIgnoreCase((String) type);
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    /**
     * Before the store exists the email is kept in memory until flushPendingAttributes writes it.
     */
    public void setUserEmail(String email) {
        JalvibexPreferences resourceStore = getResourceStore();
        if (resourceStore == null) {
            pendingUserEmail = email;
        } else {
            resourceStore.setUserEmail(email);
        }
    }

    public String getUserEmail() {
        JalvibexPreferences resourceStore = getResourceStore();
        if (resourceStore == null) {
            return pendingUserEmail;
        } else {
            return resourceStore.getUserEmail();
        }
    }


    /**
     * Empty keys are ignored; a null value removes the key, and others are converted to JSON
     * values and checked against the size limits before the attributes are saved.
     */
    public void setAttribute(String key, Object value) {
        if (StringUtils.isEmpty(key)) {
            return;
        }

        final JalvibexPreferences resourceStore = getResourceStore();

        // Before the store exists attributes go to the pending map, without conversion or size
        // checks.
        if (resourceStore == null) {
            if (value == null) {
                pendingAttributes.remove(key);
            } else {
                pendingAttributes.put(key, value);
            }
            return;
        }

        // A missing stored object starts an empty one.
        JSONObject attributes = resourceStore.getAttributes();

        if (attributes == null) {
            attributes = new JSONObject();
        }

        try {
            if (value != null) {
                // The value is converted before the size checks, so the limits apply to its JSON
                // form.
                value = JsonUtils.toJsonValue(value);

                attributes.put(key, value);

                // When a limit is exceeded the method returns before setAttributes, leaving the
                // stored attributes unchanged.
                if (!isAttributeWithinLimits(attributes, key, value)) {
                    return;
                }
            } else {
                attributes.remove(key);
            }
        } catch (JSONException ex) {
            Logger.error(LOG_TAG, "Failed to update attributes json", ex);
        }

        resourceStore.setAttributes(attributes);
    }

    /**
     * Reads from the pending map before the store exists, otherwise from the stored JSON; missing
     * keys and JSON errors both give null.
     */
    public Object getAttribute(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        final JalvibexPreferences resourceStore = getResourceStore();
        if (resourceStore == null) {
            return pendingAttributes.get(key);
        }

        JSONObject attributes = resourceStore.getAttributes();
        if (attributes == null) {
            attributes = new JSONObject();
        }

        if (!attributes.has(key)) {
            return null;
        }

        try {
            return attributes.get(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Calls clear() on the preferences store, which must already exist, and empties the pending
     * attributes too.
     */
    public void clearAttributes() {
        getResourceStore().clear();
        pendingAttributes.clear();
    }

    public interface Listener {

    }

    void addListener(Listener listener) {
    }


    private final EventSink traceListener;

    public EventSink getTraceListener() {
        return traceListener;
    }

    public NetworkStatus getNetworkStatus() {
        return NetworkStatus.get(networkType);
    }

    /**
     * The wrapper type is computed on the first call and cached, so a wrapper_info given to a
     * later initialize is not seen.
     */
    public String getCachedWrapperType() {
        if (wrapperTypeCache == null) {
            wrapperTypeCache = new ValueHolder(getWrapperType());
        }

        return (String) wrapperTypeCache.value;
    }

    /**
     * Copied without taking the options lock; the HashMap copy is shallow, so values are shared
     * with the original.
     */
    HashMap copyOptions() {
        return new HashMap(options);
    }

    void setTestSettings(JalvibexEnvironmentTestSettings settings) {
        testSettings = settings;
    }

    /**
     * Float values are returned as they are and Double values are narrowed, e.g. 0.5 as a Double
     * gives 0.5f; an Integer gives def.
     */
    public float getFloatOption(String key, float def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            return options.get(key) instanceof Float ? (float) options.get(key) :
                    options.get(key) instanceof Double ? (float) (double) options.get(key) : def;
        }
    }

    /**
     * Integers map through FrameRate.fromIntValue, and a null result falls back to def, as does
     * any other type.
     */
    public FrameRate getFrameRateOption(String key, FrameRate def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            Object value = options.get(key);
            if (value instanceof FrameRate) {
                return (FrameRate) value;
            } else if (value instanceof Integer) {
                FrameRate frameRate = FrameRate.fromIntValue((int) value);
                if (frameRate != null) {
                    return frameRate;
                }
            }
            return def;
        }
    }

    /**
     * Integers are read as indexes into VideoMode.values(), e.g. 0 gives the first constant; a
     * negative or too large index gives def.
     */
    VideoMode getVideoModeOption(String key, VideoMode def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            Object value = options.get(key);
            if (value instanceof VideoMode) {
                return (VideoMode) value;
            } else if (value instanceof Integer) {
                int i = (int) value;
                if (i >= 0 && i < VideoMode.values().length) {
                    return VideoMode.values()[i];
                }
            }
            return def;
        }
    }

    /**
     * Same rule as for video modes: an integer must be a valid index into VideoQuality.values(),
     * otherwise def is returned.
     */
    VideoQuality getVideoQualityOption(String key, VideoQuality def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            Object value = options.get(key);
            if (value instanceof VideoQuality) {
                return (VideoQuality) value;
            } else if (value instanceof Integer) {
                int i = (int) value;
                if (i >= 0 && i < VideoQuality.values().length) {
                    return VideoQuality.values()[i];
                }
            }
            return def;
        }
    }

    /**
     * Wraps getBooleanObject; with a non-null default it cannot return null, so the check only
     * guards unboxing.
     */
    public boolean getBooleanOption(String key, boolean def) {
        Boolean value = getBooleanObject(key, def);
        return value != null ? value : def;
    }

    /**
     * An integer maps through JalvibexLogLevel.fromIntValue; unknown integers and other types give
     * def.
     */
    public JalvibexLogLevel getLogLevelOption(String key, JalvibexLogLevel def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            Object value = options.get(key);
            if (value instanceof JalvibexLogLevel) {
                return (JalvibexLogLevel) value;
            } else if (value instanceof Integer) {
                JalvibexLogLevel logLevel = JalvibexLogLevel.fromIntValue((int) value);
                if (logLevel != null) {
                    return logLevel;
                }
            }
            return def;
        }
    }

    /**
     * Accepts an IssueSeverity or an integer known to IssueSeverity.fromIntValue; anything else
     * gives def.
     */
    public IssueSeverity getSeverityOption(String key, IssueSeverity def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            Object value = options.get(key);
            if (value instanceof IssueSeverity) {
                return (IssueSeverity) value;
            } else if (value instanceof Integer) {
                IssueSeverity issueSeverity = IssueSeverity.fromIntValue((int) value);
                if (issueSeverity != null) {
                    return issueSeverity;
                }
            }
            return def;
        }
    }

    /**
     * Locks the options map so reads do not overlap with initialize replacing its contents.
     */
    public Boolean getBooleanObject(String key, Boolean def) {
        synchronized (options) {
            return getBooleanValue(options, key, def);
        }
    }

    /**
     * Non-string values, such as a number stored under the key, give def.
     */
    public String getStringOption(String key, String def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            return options.get(key) instanceof String ? (String) options.get(key) : def;
        }
    }

    /**
     * Only Integer values count, e.g. a Long or a String under the key gives def.
     */
    public int getIntOption(String key, int def) {
        Integer value = getIntegerOption(key, def);
        return value != null ? value : def;
    }

    public Integer getIntegerOption(String key, Integer def) {
        synchronized (options) {
            if (!options.containsKey(key)) {
                return def;
            }
            return options.get(key) instanceof Integer ? (Integer) options.get(key) : def;
        }
    }

    /**
     * False while the store is missing; otherwise the stored storage version must equal the fixed
     * constant 99098.
     */
    public boolean isStorageVersionCurrent() {
        return resourceStore == null ?
                false : (resourceStore.getStorageVersion() == 99098);
    }

    void setAppInBackground(boolean value) {
        appInBackground = value;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    /**
     * True when the server refused this app token (invalid, or of an app of another type: the
     * stored session is marked invalid) or told the SDK to stop for it (shutdown).
     */
    public boolean isLaunchDisabled() {
        final JalvibexPreferences store = resourceStore;
        if (store == null || appToken == null) {
            return false;
        }
        // A token in the kill list written by shutdown disables launching for that token.
        final List killList = store.getKillSdkList();
        if (killList != null && killList.contains(appToken)) {
            return true;
        }
        // Otherwise launching is disabled only when the stored session was marked invalid and was
        // created for this same token.
        final CreateSessionResponse session = store.getSession();
        return session != null && session.result != null && session.result.isInvalid && appToken.equals(store.getLastAppToken());
    }

    /** The server answered that this SDK version is no longer supported (code 99098). */
    public boolean isVersionOutdated() {
        return resourceStore != null && resourceStore.getSpecialSessionErrorCode() == 99098;
    }

    /** The server told the SDK to stop for this app token: it stops now and the next launch is refused. */
    public void shutdown() {
        // The kill list is copied before editing, the token is added once and saved, and stop is
        // then posted to the main thread even when no store or token exists.
        final JalvibexPreferences store = resourceStore;
        if (store != null && appToken != null) {
            List killList = store.getKillSdkList();
            killList = killList == null ? new ArrayList() : new ArrayList(killList);
            if (!killList.contains(appToken)) {
                killList.add(appToken);
            }
            store.setKillSdkList(killList);
        }
        ThreadUtils.runOnMainThread(JalvibexInternal::stop);
    }

    // The 001 classes (SendBundleManager, CreateSessionTask, SessionCreator, the trackers, the
    // capture storage ...) reach the core's parts under these names.
    public JalvibexPreferences getPreferences() {
        // getPreferences and getResourceStore return the same store; likewise getBundleStorage,
        // getCaptureStorage, getStorage and getFileRegistry all return recorder.
        return getResourceStore();
    }

    public CaptureStorage getBundleStorage() {
        return recorder;
    }

    public CaptureStorage getCaptureStorage() {
        return recorder;
    }

    public CaptureStorage getStorage() {
        return recorder;
    }

    /**
     * The video fragments recorded so far, keyed by fragment path.
     */
    public PersistentCompositeVideoInfo getVideoInfoMap() {
        return compositeVideoInfo;
    }

    /**
     * Told by the storage when a new bundle generation starts.
     */
    public JalvibexCore getGenerationObserver() {
        return this;
    }

    /**
     * A new generation holds a new recording: the fragments of the previous one (already copied into
     * its report) are dropped and a new bundle id starts.
     */
    public void onGenerationChanged(int generation) {
        // The volatile field is read once so a concurrent initialize cannot swap it between the
        // null check and clear.
        final PersistentCompositeVideoInfo videoInfo = compositeVideoInfo;
        if (videoInfo != null) {
            videoInfo.clear();
        }
    }

    /**
     * The storage keeps the registry of the files it already tracks (CaptureStorage.registerKey).
     */
    public CaptureStorage getFileRegistry() {
        return recorder;
    }

    /** The cross-platform wrapper the app runs in ("unity", "xamarin", ...), from the wrapper_info option. */
    public String getFrameworkName() {
        return getCachedWrapperType();
    }

    public EventRecorder getEventRecorder() {
        return traceLogger;
    }

    /**
     * getExecutor, getScheduledExecutor and getScheduler all return the same single-thread
     * executor; the secondary executor has only its own getter.
     */
    public ScheduledThreadPoolExecutor getScheduledExecutor() {
        return executor;
    }

    public ScheduledThreadPoolExecutor getScheduler() {
        return executor;
    }

    /**
     * getSettings, getConfig, getOptions and getSessionSettings all return the same settings
     * object.
     */
    public JalvibexConfig getConfig() {
        return settings;
    }

    public JalvibexConfig getOptions() {
        return settings;
    }

    public JalvibexConfig getSessionSettings() {
        return settings;
    }

    public PersistentCompositeVideoInfo getPersistentCompositeVideoInfo() {
        return compositeVideoInfo;
    }

    /** A launch setting, e.g. "endpoint" (the server's base URL). */
    public String getSetting(String key, String defaultValue) {
        return getStringOption(key, defaultValue);
    }

    public Environment getEnvironment(Context context) {
        return createEnvironment(context);
    }

    /** Screen capture is recording now. */
    public boolean isRecording() {
        return ScreenCaptureManager.getInstance().isAnyRecording();
    }

    /** App foreground changes are traced as activation events once the SDK is launched. */
    public boolean isForegroundTrackingEnabled() {
        // Tracking follows whether JalvibexInternal reports the SDK as launched.
        return JalvibexInternal.getLaunched();
    }

    public boolean isDisabled() {
        return isLaunchDisabled();
    }

    /** stop() was called and no launch has cleared it since. */
    public boolean isStopped() {
        // Reads the stop flag from the preferences store; without a store the SDK is not
        // considered stopped.
        return resourceStore != null && resourceStore.isStopMethodCalled();
    }

    /**
     * The recording now in progress: when it started, when its last fragment closed, the device
     * rotation it started with, and whether its current fragment holds video.
     */
    public static class RecordingState {
        /**
         * Starts at the time the object is created, so a recording state exists even before
         * setRecordingState is first called.
         */
        private volatile long startTimestamp = System.currentTimeMillis();
        /**
         * Zero means no fragment has closed yet for the current recording.
         */
        private volatile long endTimestamp;
        private volatile int rotation;
        private volatile boolean hasVideo;

        public long getStartTimestamp() {
            return startTimestamp;
        }

        /** Until a fragment has closed, the recording spans up to now. */
        public long getEndTimestamp() {
            return endTimestamp != 0L ? endTimestamp : System.currentTimeMillis();
        }

        public int getRotation() {
            return rotation;
        }

        public boolean hasVideo() {
            return hasVideo;
        }
    }

    /**
     * One shared instance is updated in place by setRecordingState and setVideoFlag rather than
     * replaced.
     */
    private final RecordingState recordingState = new RecordingState();

    public RecordingState getRecordingState() {
        return recordingState;
    }

    /** True starts a new recording now; false closes its current fragment now. */
    public void setRecordingState(boolean recording) {
        // Starting resets the end time to 0 so getEndTimestamp reports now; e.g. a start at 1000
        // ms followed by a stop at 4000 ms gives start 1000 and end 4000.
        long now = System.currentTimeMillis();
        if (recording) {
            recordingState.startTimestamp = now;
            recordingState.endTimestamp = 0L;
        } else {
            recordingState.endTimestamp = now;
        }
    }

    public void setVideoFlag(boolean hasVideo) {
        recordingState.hasVideo = hasVideo;
    }

    /** The largest gap between two video fragments that still joins them into one video. */
    public int getMaxFragmentGapSec() {
        // Read from the MaxFragmentGap option with a default of 5 seconds and, unlike the
        // recording time, not clamped.
        return getIntOption("MaxFragmentGap", 5);
    }

    /** Secure mode changed at this time (null means now): the capture state is traced. */
    public void setSecureTimestamp(Long timestampMs) {
        traceCaptureState(timestampMs);
    }

    /** The reports still waiting to be sent are kept in the preferences. */
    public JalvibexCore getDataManager() {
        return this;
    }

    public List<IssueReportingRequest> getIssueReportingRequests() {
        // Returns null instead of an empty list while the store is missing.
        return resourceStore != null ? resourceStore.getRequestsToSend() : null;
    }

    /** Tells why the SDK is not ready, for log messages. */
    public String getInitStatus() {
        // Produces a line such as "ready=true, lifecycleInfo=false, stopped=false" from the three
        // checks.
        return "ready=" + isReady() + ", lifecycleInfo=" + (lifecycleInfo != null) + ", stopped=" + isStopped();
    }
}
