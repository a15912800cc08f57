/*
 * Holds the process-wide state of a reporting and screen-recording SDK behind a lazily created
 * singleton. initialize copies the host's settings map. From it, it derives a report
 * configuration, a video configuration and the reason video is not yet recording, and it opens the
 * preference and screenshot stores that later calls read. Typed getters read each setting under a
 * lock on that shared map and fall back to a default when a value is missing or of the wrong type.
 * Other methods combine these with disk level, service mode and capture state to decide whether
 * video or screenshots are produced, to describe the device and app for reports, and to keep
 * size-checked user attributes in preferences.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.crashes.CrashHandler;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.EventHandler;
import com.jalvibex.library.events.StateChangeListener;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.events.store.EventStore;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.json.JsonConverter;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.lifecycle.LifecycleListener;
import com.jalvibex.library.network.NetworkDefaults;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCaptureController;
import com.jalvibex.library.screencapture.ScreenshotSource;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.tracking.InputHistory;
import com.jalvibex.library.tracking.ValueRegistry;
import com.jalvibex.library.tracking.remote.RemoteConfig;
import com.jalvibex.library.util.BuildInfo;
import com.jalvibex.library.util.Comparisons;
import com.jalvibex.library.util.ContextChecks;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.MutableRef;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvibexCore {
    private static final String tag = JalvibexCore.class.getSimpleName();

    private static JalvibexCore instance;
    /**
     * The whole method is synchronized on the class, so the first caller creates the instance and
     * every later caller gets that same object; the inner check repeats the null test under the
     * same class lock.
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
     * The same state object is handed to the InputHistory built in the constructor, so both read
     * and change one shared instance.
     */
    public final JalvibexState state = new JalvibexState();

    /**
     * Private copy of the settings given to initialize. Every access synchronizes on this map, and
     * all typed getters read from it, so it must be filled before reportConfig or videoOptions are
     * built.
     */
    private final HashMap<String, Object> settingsMap = new HashMap<String, Object>();

    private volatile ResourceStore screenshotStore;
    private volatile JalvibexConfig reportConfig;
    /**
     * Created only on the first initialize call and reused afterwards; screenshotStore, session
     * registration, attributes and the reporter email all go through it.
     */
    private volatile JalvibexPreferences resourceStore;
    private volatile PersistentCompositeVideoInfo videoInfo;
    private volatile DeviceInfoProvider deviceInfo;

    private volatile VideoSettings videoOptions;
    private volatile WeakReference<Application> applicationRef;
    private volatile ActivityTracker captureState;

    /**
     * Counts toward isCaptureRunning and isCaptureActive; change it through setPaused so the
     * capture trace and lifecycle events follow the change.
     */
    private volatile boolean paused;

    private final ReentrantLock lock = new ReentrantLock();
    private final InputHistory stateTracker;
    private final CrashHandler crashHandler;

    /**
     * Both executors run on a single thread, so tasks submitted to one of them run one after
     * another in submission order.
     */
    private final ScheduledThreadPoolExecutor executor;
    private final ScheduledThreadPoolExecutor backgroundExecutor;
    private final JalvibexAppearance appearance = new JalvibexAppearance();

    volatile private String sessionId;
    /**
     * Becomes true once sessionId is found in, or added to, the stored session list.
     */
    volatile private boolean sessionRegistered;
    volatile private boolean captureEnabled;
    volatile private boolean captureForced;
    volatile private boolean serviceStarted = false;
    
    /**
     * Stays null until the first measurement by updateDiskMemoryLevel; getVideoRecordingMode and
     * getScreenshotBitmap only treat a level accepted by DiskMemoryLevel.isNormal as allowing
     * output.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;
    private volatile boolean serviceMode;
    private final RemoteConfig remoteConfig;
    private volatile EventStore eventStore;

    /**
     * Fixed, unmodifiable list of the four activity classes the library itself provides.
     */
    public final static List<Class<? extends Activity>> activityClasses =
            Collections.unmodifiableList(Arrays.asList(
                    SendBundleActivity.class,
                    EditScreenshotActivity.class,
                    RequestPermissionsActivity.class,
                    FeedbackActivity.class
            ));
    
    /**
     * Stays null until generateUuid or setUuid runs.
     */
    volatile private String uuid = null;
    
    /**
     * Set by updateNoVideoReason during initialize and changed again by setServiceMode;
     * getVideoRecordingMode merges its recording type into the final mode.
     */
    private volatile NoVideoReason noVideoReason;
    private volatile String networkState;

    private final EventLogger eventLogger;

    private final NotificationController jalvibexManager = new NotificationController();

    private EventHandler eventListener;
    private final FeedbackManager feedbackManager;

    private InitListener initListener;
    /**
     * Null until the first getWrapperType call. After that it holds the lookup result, even a null
     * one, so the settings are not read again.
     */
    private MutableRef<String> wrapperTypeHolder;
    private volatile JalvibexEnvironmentTestSettings testSettings;

    /**
     * The minimum API level where video mode V3 is allowed to be used.
     */
    public static int MIN_V3_SDK_LEVEL = 24;

    /**
     * Private so the only instance is the one built by getInstance; only collaborators that need
     * no Context are created here, and everything that needs the Application waits for initialize.
     */
    private JalvibexCore() {
        deviceInfo = new DeviceInfoProvider();
        eventLogger = new EventLogger();
        crashHandler = new CrashHandler();
        
        executor = new ScheduledThreadPoolExecutor(1);
        backgroundExecutor = new ScheduledThreadPoolExecutor(1);

        stateTracker = new InputHistory(state);
        remoteConfig = new RemoteConfig();
        feedbackManager = new FeedbackManager();
    }

    /**
     * Must run before most other methods. The steps follow a fixed order: settings first, because
     * every config reads them; serviceMode before buildReportConfig, because two report flags
     * depend on it; resourceStore before the session check and screenshotStore; applicationRef
     * before buildVideoConfig, which measures the screen through getApplication. A null settings
     * map leaves the settings empty, so every getter returns its default.
     */
    public void initialize(Application context, HashMap<String, Object> settingsMap, String sessionId) {
        synchronized (this.settingsMap) {
            // Clearing first means a repeated initialize drops keys that the new map no longer
            // contains.
            this.settingsMap.clear();
            if (settingsMap != null) {
                this.settingsMap.putAll(settingsMap);
            }
        }

        this.sessionId = sessionId;

        this.applicationRef = new WeakReference<Application>(context);
        // Service mode starts from the "ServiceMode" setting (false when unset); when it is on,
        // the service is marked as started right away.
        this.serviceMode = getNullableBooleanSetting("ServiceMode", false);
        if (this.serviceMode) {
            this.setServiceStarted(true);
        }

        // Only VideoMode.V4 takes the frame size from the Unity adapter; any other mode resets the
        // override to null, so a size set by an earlier initialize does not carry over.
        if (getVideoModeSetting("VideoMode", null) == VideoMode.V4) {
            this.deviceInfo.setFrameSizeOverride(new ScreenSize(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight()));
        } else {
            this.deviceInfo.setFrameSizeOverride((ScreenSize) null);
        }

        buildReportConfig();

        // A repeated initialize keeps the existing preference and screenshot stores instead of
        // replacing them.
        if (resourceStore == null) {
            resourceStore = new JalvibexPreferences(context);
        }

        // Reads the stored session list, so it has to come after resourceStore exists.
        sessionRegistered = hasStoredSession(sessionId);

        if (screenshotStore == null) {
            screenshotStore = new ResourceStore(context, resourceStore);
        }
        // Unlike the two stores, the video info object is rebuilt on every call, still backed by
        // the same preferences.
        videoInfo = new PersistentCompositeVideoInfo(resourceStore);
        
        feedbackManager.setResourceStore(screenshotStore);
        
        buildVideoConfig();

        // Debug logging follows the "debug" setting and is turned off when the setting is missing.
        Logger.debugEnabled = getNullableBooleanSetting("debug", false);
        
        // The listener fires last, after all configuration is in place.
        if (this.initListener != null) {
            this.initListener.onInitialized();
        }
    }

    /**
     * Each builder value comes from one setting with a fixed default. The two
     * service-mode-dependent flags use the current serviceMode, and setServiceMode recomputes them
     * later. getMaxDataSize returns the value taken from "bodySizeLimit".
     */
    private void buildReportConfig() {
        reportConfig = new JalvibexConfig.JalvibexConfigBuilder()
            .setVideoWidth(100)
            .setBitrate(10)
            .setVideoHeight(60)
            .setEnabledRuntime(isShakeToReportEnabled(serviceMode))
            .setPaused(isNotificationTriggerEnabled(serviceMode))
            .setScreenshotEnabled(getBooleanSetting("CrashReport", true))
            .setScreenCaptureEnabled(getBooleanSetting("NdkCrashReport", false))
            .setLogLevel(getLogLevelSetting("LogLevel", JalvibexLogLevel.Verbose))
            .setVerbose(getBooleanSetting("MonitorNetwork", true))
            .setFrameRateLimit(getIntSetting("bodySizeLimit", NetworkDefaults.DEFAULT_BODY_SIZE_LIMIT))
            .setVideoQuality(getIntegerSetting("MaxDataSize", 50))
            .setWifiOnly(getNullableBooleanSetting("WifiOnlyUpload", false))
            .setAutoStart(getNullableBooleanSetting("JalvibexReportPrioritySelector", false))
            .setDefaultSeverity(getIssueSeveritySetting("JalvibexDefaultBugPriority", IssueSeverity.High))
            .setMinSeverity(getIssueSeveritySetting("JalvibexDefaultCrashPriority", IssueSeverity.Blocker))
            .setShowNotification(getNullableBooleanSetting("CaptureLogs", true))
            .setResolveOverride(getNullableBooleanSetting("ScreenshotEnabled", null))
            .setRecordMicrophone(getNullableBooleanSetting("ViewHierarchyEnabled", true))
            .setSendCrashReports(getBooleanSetting("RecordHttpBodyWithoutType", false))
            .setScreenshotOnShake(getBooleanSetting("CaptureDeviceAndNetworkNames", true))
            .setLogNetwork(getBooleanSetting("HandleAnr", false))
            .setLogDatabase(getBooleanSetting("AnrIgnoreDebugger", false))
            .setLogPerformance(getNullableBooleanSetting("RememberUserDecisionForScreenCapture", false))
            .setLogCrashes(getNullableBooleanSetting("ReportSummaryRequired", false))
            .setLogHttp(getNullableBooleanSetting("ReportDescriptionRequired", false))
            .setLogUi(getNullableBooleanSetting("ReportEmailRequired", false))
            .setLogLocation(getNullableBooleanSetting("ReportLabelsEnabled", false))
            .setLogAnalytics(getNullableBooleanSetting("ReportLabelsRequired", false))
            .build();
    }

    /**
     * Builds videoOptions from the settings, then sets the no-video reason and the frame size. The
     * reason must come after videoOptions is assigned, because isVideoAvailable checks the chosen
     * mode once options exist.
     */
    private void buildVideoConfig() {
        int videoRecordingTime = getIntSetting("MaxRecordingTime", 60);
        // A missing setting, 0, or any negative value becomes 60.
        if (videoRecordingTime <= 0) {
            videoRecordingTime = 60;
        }

        // The result lies between 1 and 600. For example, 900 becomes 600, -5 becomes 60 through
        // the line above, and 120 stays 120. The value is then passed to setKeyFrameInterval
        // below.
        videoRecordingTime = Comparisons.clamp(videoRecordingTime, 1, 10 * 60);

        Boolean videoV2Feature = getNullableBooleanSetting("ExtendedVideoMode", null);
        Boolean videoEnabled = getNullableBooleanSetting("VideoEnabled", null);
        VideoMode videoMode = getVideoModeSetting("VideoMode", null);
        InternalVideoMode videoRecordingMode = InternalVideoMode.getByVideoMode(videoMode);

        // Mode choice in order: an explicit VideoEnabled=false forces None. Otherwise, when no
        // VideoMode is set and ExtendedVideoMode is true, V2 is used. If neither case applies and
        // the mapping of the VideoMode gave null, V1 is used. For example, with VideoMode unset,
        // ExtendedVideoMode true and VideoEnabled unset, the mode is V2.
        if (videoEnabled != null && !videoEnabled) {
            videoRecordingMode = InternalVideoMode.None;
        } else if (videoMode == null && videoV2Feature != null && videoV2Feature) {
            videoRecordingMode = InternalVideoMode.V2;
        }

        if (videoRecordingMode == null) {
            videoRecordingMode = InternalVideoMode.V1;
        }

        // The fallback mode defaults to VideoMode.V1 when "FallbackVideoMode" is missing or
        // invalid.
        VideoMode fallbackVideoMode = getVideoModeSetting("FallbackVideoMode", VideoMode.V1);
        InternalVideoMode fallbackVideoRecordingMode = InternalVideoMode.getByVideoMode(fallbackVideoMode);

        videoOptions = new VideoSettings.VideoSettingsBuilder()
            .setName("jalvibexVideo")
            .setFrameRate(30)
            .setFrameRateType(getFrameRateSetting("FrameRate", FrameRate.High))
            .setMaxWidth(10)
            .setBitRate(10)
            .setKeyFrameInterval(videoRecordingTime)
            .setMaxHeight(1000)
            .setCodec(VideoSettings.VideoCodec.H264)
            .setOrientation(ScreenOrientation.Mixed)
            .setVideoMode(videoRecordingMode)
            .setFallbackVideoMode(fallbackVideoRecordingMode)
            .setScale(getFloatSetting("VideoScale", 1.0f))
            .build();

        updateNoVideoReason();

        // The size and both paddings are measured against the current Application, which
        // initialize has stored just before.
        ScreenSize screenSize = deviceInfo.getVideoFrameSize(getApplication());

        videoOptions.setSizeAndPadding(screenSize,
                deviceInfo.getFrameTopPadding(getApplication()),
                deviceInfo.getFrameBottomPadding(getApplication()));
    }

    public NotificationController getJalvibexManager() {
        return jalvibexManager;
    }

    /**
     * "VideoEnabled" defaults to true here. Once videoOptions exists, the chosen internal mode
     * must also report hasVideo, so a mode of None makes video unavailable even when the setting
     * is true.
     */
    private boolean isVideoAvailable() {
        boolean videoEnabled = getBooleanSetting("VideoEnabled", true);
        return videoOptions == null
            ? videoEnabled
            : videoEnabled && videoOptions.getVideoMode().hasVideo();
    }

    /**
     * Checks run in priority order. An OS below Lollipop wins over everything, then disabled
     * video, then service mode; only when none applies is the reason RecordingNotStarted.
     */
    private void updateNoVideoReason() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setNoVideoReason(NoVideoReason.UnsupportedOs);
        } else if (!isVideoAvailable()) {
            setNoVideoReason(NoVideoReason.SdkDisabled);
        } else if (serviceMode) {
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    /**
     * Both stores are set by initialize and never cleared in this class, so this turns true after
     * the first initialize.
     */
    public boolean isInitialized() {
        return screenshotStore != null && resourceStore != null;
    }

    private volatile LaunchOptions launchOptions;
    public void setLaunchOptions(LaunchOptions launchOptions) {
        this.launchOptions = launchOptions;
    }

    /**
     * Before initialize has built reportConfig, the network default limit is returned instead.
     */
    public int getMaxDataSize() {
        return reportConfig == null
            ? NetworkDefaults.DEFAULT_BODY_SIZE_LIMIT
            : reportConfig.getFrameRateLimit();
    }

    String getSessionId() {
        return this.sessionId;
    }

    public JalvibexAppearance getAppearance() {
        return this.appearance;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public boolean isCaptureForced() {
        return captureForced;
    }

    public void setCaptureFlags(boolean enabled, boolean forced) {
        captureEnabled = enabled;
        captureForced = forced;
    }

    public boolean isSessionRegistered() {
        return sessionRegistered;
    }

    /**
     * Does nothing before initialize or without a session id. The id is added only when missing,
     * so repeated calls keep a single entry, and the list is written back either way.
     */
    public void registerSession() {
        if (resourceStore == null || sessionId == null) {
            return;
        }

        List<String> sessions = resourceStore.getSessionIds();
        if (sessions == null) {
            sessions = new ArrayList<>();
        }

        if (!sessions.contains(sessionId)) {
            sessions.add(sessionId);
        }

        resourceStore.setSessionIds(sessions);
        sessionRegistered = true;
    }

    /**
     * Dereferences resourceStore, so it may only be called after the store is created.
     */
    private boolean hasStoredSession(String session) {
        List<String> sessions = resourceStore.getSessionIds();
        return sessions != null && sessions.contains(session);
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    /**
     * Measures the level once if it has never been measured. The payload entry is added only when
     * a level is known, under the key "disk_memory_level", with the current time and the level's
     * name.
     */
    public void addDiskMemoryLevel(HashMap<String, TraceEvent> payload) {
        if (diskMemoryLevel == null) {
            updateDiskMemoryLevel(false);
        }
        if (diskMemoryLevel != null) {
            TraceEvent diskMemoryEvent = new TraceEvent(System.currentTimeMillis());
            diskMemoryEvent.value = diskMemoryLevel.toString();
            payload.put("disk_memory_level", diskMemoryEvent);
        }
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        return diskMemoryLevel;
    }

    /**
     * Does nothing without a device info provider; force lets a Normal reading replace a degraded
     * level.
     */
    public void updateDiskMemoryLevel(boolean force) {
        if(deviceInfo == null) {
            return;
        }

        DiskMemoryLevel newLevel = null;

        // If measuring throws, the previously known level is kept.
        try {
            newLevel = deviceInfo.getDiskMemoryLevel();
        } catch (Exception e) {
            newLevel = diskMemoryLevel;
        }

        // A disk level in the test settings replaces the measured one.
        if(testSettings != null && testSettings.DiskMemoryLevel != null) {
            newLevel = testSettings.DiskMemoryLevel;
        }

        // Once degraded, the level only returns to Normal when forced
        if (force || DiskMemoryLevel.isNormal(diskMemoryLevel) || newLevel != DiskMemoryLevel.Normal) {
            // A trace and a warning are emitted only on a real change, but the level is stored
            // whenever the outer condition passes. For example, when the stored level is Normal
            // and the reading is Low, a "disk_memory_level" trace with value Low is logged, the
            // low-disk warning is printed and Low is stored.
            if (diskMemoryLevel != newLevel) {
                TraceEvent event = new TraceEvent(System.currentTimeMillis());
                event.value = newLevel.toString();
                getEventLogger().logTrace("disk_memory_level", event);

                if (newLevel == DiskMemoryLevel.Low) {
                    Log.w(Jalvibex.LOG_TAG, "Running low on disk memory, disabling video and logs.");
                } else if (newLevel == DiskMemoryLevel.Critical) {
                    Log.w(Jalvibex.LOG_TAG, "We completely run out of disk space.");
                }
            }
            diskMemoryLevel = newLevel;
        }
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    /**
     * Changing the mode updates the no-video reason and the two report flags that depend on it;
     * setting the same value again returns early and changes nothing.
     */
    public void setServiceMode(boolean value)
    {
        if (serviceMode == value) {
            return;
        }

        // When entering service mode, an existing stable reason is kept and only an unstable one
        // is replaced. When leaving, only the LaunchedFromService reason is reset to
        // RecordingNotStarted.
        if (value && !getNoVideoReason().isStable()) {
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else if (!value && getNoVideoReason() == NoVideoReason.LaunchedFromService) {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }

        serviceMode = value;
        // Works on reportConfig, so this path needs initialize to have run first.
        reportConfig.setPaused(isNotificationTriggerEnabled(serviceMode));
        reportConfig.setEnabledRuntime(isShakeToReportEnabled(serviceMode));
    }
    
    /**
     * Always false in service mode; otherwise it follows "NotificationBarTrigger", which defaults
     * to true.
     */
    private boolean isNotificationTriggerEnabled(boolean serviceMode) {
        return !serviceMode 
            && getBooleanSetting("NotificationBarTrigger", true);
    }

    /**
     * Always false in service mode; otherwise it follows "ShakeToReport", which defaults to true.
     */
    private boolean isShakeToReportEnabled(boolean serviceMode) {
        return !serviceMode
            && getBooleanSetting("ShakeToReport", true);
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public EventHandler getEventListener() {
        return eventListener;
    }

    void setEventListener(EventHandler value) {
        eventListener = value;
    }

    public EventStore getEventStore() {
        return eventStore;
    }

    void setEventStore(EventStore value) {
        eventStore = value;
    }

    public InputHistory getStateTracker() {
        return stateTracker;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    /**
     * True while paused or while the tracker reports the foreground; unlike isCaptureRunning it
     * does not ask the screen capture controller.
     */
    public boolean isCaptureActive() {
        return paused || captureState.isInForeground();
    }

    /**
     * Returns false until an ActivityTracker has been set. After that it is true when paused, in
     * the foreground, or while the capture controller is capturing.
     */
    public boolean isCaptureRunning() {
        if (captureState == null) {
            return false;
        }
        return paused 
            || captureState.isInForeground() 
            || ScreenCaptureController.getInstance().isCapturing();
    }

    /**
     * A capture trace is logged on every call, even when the value did not change. The Paused or
     * Resumed lifecycle event fires only on an actual change, so calling setPaused(true) twice
     * sends one Paused event.
     */
    public void setPaused(boolean value) {
        boolean reallyChanged = this.paused != value;
        this.paused = value;

        logCaptureNow();

        if (reallyChanged) {
            if (value) {
                LifecycleListener.getInstance().onEvent(LifecycleEventTypes.Paused);
            } else {
                LifecycleListener.getInstance().onEvent(LifecycleEventTypes.Resumed);
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A null time means now; the trace is logged under the name "capture".
     */
    public void logCaptureEvent(Long timeInMs) {
        timeInMs = timeInMs == null ? System.currentTimeMillis() : timeInMs;

        TraceEvent event = new TraceEvent(timeInMs)
                .withValue(isCaptureRunning()
                    ? EventLogger.CaptureStatus.Paused.toString()
                    : EventLogger.CaptureStatus.Active.toString());

        this.eventLogger.logTrace("capture", event);
    }

    public void logCaptureNow() {
        logCaptureEvent(null);
    }

    public ActivityTracker getCaptureState() {
        return captureState;
    }

    public void setCaptureState(ActivityTracker value) {
        captureState = value;
    }

    /**
     * The Application is held weakly, so this returns null before initialize or after the
     * Application has been collected.
     */
    public Application getApplication() {
        return this.applicationRef == null
            ? null
            : this.applicationRef.get();
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    public ScheduledThreadPoolExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public ResourceStore getScreenshotStore() {
        return screenshotStore;
    }

    public VideoSettings getVideoOptions() {
        return videoOptions;
    }

    public JalvibexPreferences getResourceStore() {
        return resourceStore;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return deviceInfo;
    }

    public PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    public CrashHandler getCrashHandler() {
        return crashHandler;
    }

    public JalvibexConfig getReportConfig() {
        return reportConfig;
    }

    /**
     * Collects platform, memory, locale, app, hardware, screen and SDK details into one
     * Environment for reports. Values that need a non-restricted context are skipped in restricted
     * contexts, and the config's screenshot-on-shake flag decides whether device names are shown
     * or registered.
     */
    public Environment buildEnvironment(Context context) {
        JalvibexConfig config = getInstance().getReportConfig();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Environment environment = new Environment();
        String locale = Locale.getDefault().toString();

        environment.platform = new Environment.Platform();
        environment.platform.type = "android";
        environment.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        environment.platform.release_name = Build.VERSION.RELEASE;
        environment.platform.disk_free = deviceInfo.getFreeDiskSpace();
        environment.platform.disk_total = deviceInfo.getTotalDiskSpace();

        // SD card space is read only outside restricted contexts; otherwise those fields keep
        // their defaults.
        if (!ContextChecks.isRestrictedContext(context)) {
            environment.platform.sd_card_free = deviceInfo.getFreeSdCardSpace();
            environment.platform.sd_card_total = deviceInfo.getTotalSdCardSpace();
        }

        environment.platform.supported_abis = DeviceInfoProvider.getSupportedAbis();

        environment.platform.mem = new Environment.Memory();
        int totalSystem = deviceInfo.getTotalSystemMemory(context);
        // A total of 0 leaves both system memory fields unset rather than reporting a free amount
        // without a total.
        if (totalSystem != 0) {
            environment.platform.mem.system_total = totalSystem;
            environment.platform.mem.system_free = deviceInfo.getFreeSystemMemory(context);
        }
        
        environment.platform.mem.app_total = deviceInfo.getTotalAppMemory(context);
        environment.platform.locale = locale;

        // The per-category display and format locales exist only on Android 7.0 (API 24) and
        // later, so this block is skipped on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            environment.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            environment.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getChosenLocales();
            environment.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
            environment.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();
        }

        environment.app = new Environment.App();
        environment.app.package_id = context.getApplicationContext().getPackageName();
        environment.app.version = deviceInfo.getAppVersion(context);
        environment.app.build = String.valueOf(deviceInfo.getAppBuild(context));
        environment.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        environment.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        environment.app.debugger_attached = android.os.Debug.isDebuggerConnected();
        environment.app.debug = BuildInfo.isDebug(context);
        environment.app.build_type = BuildInfo.getBuildType(context);
        environment.app.build_flavor = BuildInfo.getBuildFlavor(context);
        environment.app.locale = locale;
        environment.app.instant = ContextChecks.isInstantApp(context);
        environment.app.mdm_config = DeviceInfoProvider.getMdmConfig(context);

        environment.hardware = new Environment.Hardware();
        environment.hardware.model = Build.MODEL;
        environment.hardware.manufacturer = Build.MANUFACTURER;

        if (!ContextChecks.isRestrictedContext(context)) {
            environment.hardware.battery = deviceInfo.getBatteryLevel(context);
            environment.hardware.charging = deviceInfo.isCharging(context);
            environment.hardware.network = deviceInfo.getNetworkType(context);
        }

        environment.hardware.carrier = deviceInfo.getCarrierName(context);
        // When the flag is on, the carrier and network names are registered with ValueRegistry;
        // when it is off, the device name below is replaced with a fixed placeholder.
        if(config.getScreenshotOnShake()) {
            ValueRegistry.register(environment.hardware.carrier);
            ValueRegistry.register(environment.hardware.network);
        }

        environment.hardware.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        environment.hardware.device_id = getResourceStore().getAppId();
        environment.hardware.screen = new Environment.Screen();
        environment.hardware.screen.width = deviceInfo.getDisplaySize(context).x;
        environment.hardware.screen.height = deviceInfo.getDisplaySize(context).y;
        environment.hardware.screen.scale = deviceInfo.getScreenScale(context);
        environment.hardware.screen.density = metrics.density;
        environment.hardware.screen.density_dpi = metrics.densityDpi;
        environment.hardware.screen.xdpi = metrics.xdpi;
        environment.hardware.screen.ydpi = metrics.ydpi;
        environment.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityDpiName(metrics);
        environment.hardware.screen.scaled_density = metrics.scaledDensity;

        if(config.getScreenshotOnShake()) {
            environment.hardware.name = deviceInfo.getDeviceName(context);
        } else {
            environment.hardware.name = "<redacted>";
        }
        environment.hardware.gpu = deviceInfo.getGpuInfo();
        
        environment.sdk = new Environment.Sdk();
        environment.sdk.version = "1.18.0";
        environment.sdk.build = "1ee2f081";
        // The volatile field is read once into a local so the null check and the assignment see
        // the same value. Without launch options, a copy of the settings is sent, taken under the
        // map lock and without the "CustomBuildUuid" entry.
        LaunchOptions options = launchOptions;
        if(options != null) {
            environment.sdk.options = options;
        } else {
            synchronized (this.settingsMap) {
                HashMap<String, Object> sdkSettings = new HashMap<String, Object>(this.settingsMap);
                sdkSettings.remove("CustomBuildUuid");
                environment.sdk.options = sdkSettings;
            }
        }
        
        return environment;
    }

    // The UUID is derived from the given id together with the app version and build
    public void generateUuid(String customBuildUuid) {
        String seed = customBuildUuid + "|" + deviceInfo.getAppVersion(getApplication()) + "|" + deviceInfo.getAppBuild(getApplication());

        // nameUUIDFromBytes produces the same UUID for the same seed, so an unchanged id, version
        // and build give a stable value. A null id is concatenated as the text "null".
        uuid = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    public void setUuid(String value) { uuid = value; }
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns null when "CustomBuildUuid" is missing or not a String.
     */
    String getCustomBuildUuid() {
        return getStringSetting("CustomBuildUuid", null);
    }

    /**
     * Passes the availability from isVideoAvailable to the config's resolveOverride. The override
     * there comes from the "ScreenshotEnabled" setting, which is null when unset.
     */
    public boolean shouldRecordVideo() {
        return reportConfig.resolveOverride(isVideoAvailable());
    }

    public void setNoVideoReason(NoVideoReason value) {
        noVideoReason = value;
    }

    /**
     * Returns None before the video config exists or while the disk level is not normal. Otherwise
     * it merges the no-video reason's recording type, the configured mode and the fallback mode.
     */
    public InternalVideoMode getVideoRecordingMode() {
        if (videoOptions == null) {
            return InternalVideoMode.None;
        } else if (!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return InternalVideoMode.None;
        }

        InternalVideoMode sdkMode = videoOptions.getVideoMode();
        // The Unity OpenGL mode is kept only when the wrapper type is "unity" in any letter case;
        // in all other cases V1 is used instead.
        if (sdkMode == InternalVideoMode.UnityOpenGl && !isWrapperType("unity")) {
            sdkMode = InternalVideoMode.V1;
        }

        return InternalVideoMode.merge(
                getNoVideoReason().getVideoRecordingType(),
                sdkMode,
                videoOptions.getFallbackVideoMode());
    }

    /**
     * Reads "wrapper_info" on every call, unlike getWrapperType, which caches. It compares its
     * "type" entry case-insensitively and returns false when the info or a String type is missing.
     */
    public boolean isWrapperType(String type) {
        Map<?, ?> wrapperInfo = getWrapperInfo();

        if(wrapperInfo != null) {
            Object wrapperType = wrapperInfo.get("type");
            if(wrapperType instanceof String) {
                return type.equalsIgnoreCase((String) wrapperType);
            }
        }

        return false;
    }

    /**
     * Only the map lookup holds the settings lock; a value that is not a Map yields null.
     */
    private Map<?, ?> getWrapperInfo() {
        Object wrapperInfo;
        synchronized (settingsMap) {
            wrapperInfo = settingsMap.get("wrapper_info");
        }
        return wrapperInfo instanceof Map<?, ?>
            ? (Map<?, ?>)wrapperInfo
            : null;
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    /**
     * Returns null when preferences record no screenshot or when disk space is not normal. It also
     * returns null when the screenshot would come from video and video recording is off. Otherwise
     * it prefers the last captured frame and falls back to the stored screenshot file.
     */
    public Bitmap getScreenshotBitmap() {
        if (!getResourceStore().getHaveScreenshot() || !DiskMemoryLevel.isNormal(getDiskMemoryLevel())) {
            return null;
        } else {
            ScreenshotSource screenshotReason = getResourceStore().getScreenshotIndependent()
                ? ScreenshotSource.SingleFrame
                : ScreenshotSource.Video;

            if (screenshotReason == ScreenshotSource.Video && !shouldRecordVideo()) {
                return null;
            }
        }

        Bitmap bitmap;
        // Running out of memory while copying the frame returns null instead of propagating the
        // error.
        try  { bitmap = ScreenCaptureController.getInstance().getLastFrame(); }
        catch (OutOfMemoryError ex) {
            return null;
        }

        if (bitmap != null) {
            return bitmap;
        } else {
            // The stored file is loaded only when the capture controller had no frame; out of
            // memory here also returns null.
            try {
                bitmap = getScreenshotStore().loadScreenshot();
            } catch (OutOfMemoryError ex) {
                return null;
            }

            if (bitmap == null) {
                Logger.warn(tag, "Screenshot file does not exist and HaveScreenshot preference is true");
            }

            return bitmap;
        }
    }

    /**
     * Stores the given value as the reporter email in preferences.
     */
    public void storeResource(String customEmail)
    {
        getResourceStore().setReporterEmail(customEmail);
    }

    /**
     * Reads the reporter email stored by storeResource.
     */
    public String getStoredPath()
    {
        return getResourceStore().getReporterEmail();
    }

    /**
     * Rejects a single value larger than 1024 bytes or a whole attribute object larger than 25600
     * bytes, logging a warning each time. The total is measured on the object that already
     * contains the new value.
     */
    private boolean isAttributeWithinLimits(JSONObject json, String key, Object value) {
        if (JsonConverter.getSizeInBytes(value) > 1024) {
            getEventLogger().log(String.format(
                Locale.US,
                "Failed to set attribute \"%s\" because it exceeds the limit of %d bytes per attribute. For large chunks of data, please consider using file attachments instead",
                key, 1024),
                JalvibexLogLevel.Warning);
            return false;
        } else if (JsonConverter.getSizeInBytes(json) > 25600) {
            getEventLogger().log(String.format(
                    Locale.US,
                    "Failed to add attribute because the total size of all attributes exceeds the limit of %d bytes. For large chunks of data, please consider using file attachments instead",
                    25600),
                JalvibexLogLevel.Warning);
            return false;
        }
        return true;
    }
    
    /**
     * An empty or null name is ignored. A null value removes the attribute, and any other value is
     * converted to a JSON value and added. Attributes are written back to preferences only when
     * they pass the size check.
     */
    public void setAttribute(String name, Object value) {
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }

        JSONObject attributes = getResourceStore().getUserAttributes();
        if (null == attributes) {
            attributes = new JSONObject();
        }

        try {
            if (value == null) {
                attributes.remove(name);
            } else {
                Object jsonValue = JsonConverter.toJsonValue(value);
                attributes.put(name, jsonValue);
                // The oversized value was only put into the in-memory copy, so returning before
                // the store call leaves the saved attributes unchanged.
                if (!isAttributeWithinLimits(attributes, name, jsonValue)) {
                    return;
                }
            }
        } catch (JSONException ex) {
            // After a JSON error the attributes are still written back, in whatever state they
            // reached.
            Logger.error(tag, "Failed to update attributes json", ex);
        }

        getResourceStore().setUserAttributes(attributes);
    }

    /**
     * Returns null for an empty name, when no attributes are stored, or when the name is absent.
     */
    public Object getAttribute(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        JSONObject attributes = getResourceStore().getUserAttributes();
        if (null == attributes) {
            attributes = new JSONObject();
        }
        if(!attributes.has(name)) {
            return null;
        }
        try {
            return attributes.get(name);
        } catch(JSONException ex) {
            return null;
        }
    }

    public void clearAttributes() {
        getResourceStore().clearUserAttributes();
    }

    public StateChangeListener getNetworkEventListener() {
        return networkEventListener;
    }

    /**
     * Converts the latest network value seen by networkEventListener; before any "network" event
     * the state passed in is null.
     */
    public NetworkStatus getNetworkStatus() {
        return NetworkStatus.get(this.networkState);
    }

    /**
     * The first call reads "wrapper_info" and caches the type; later settings changes, including a
     * new initialize, do not change the returned value.
     */
    public String getWrapperType() {
        if (wrapperTypeHolder == null) {
            wrapperTypeHolder = new MutableRef<>(readWrapperType());
        }
        return wrapperTypeHolder.value;
    }

    /**
     * Returns null when "wrapper_info" is missing, is not a Map, or has no String "type" entry.
     */
    private String readWrapperType() {
        Object wrapperInfo;

        synchronized (settingsMap) {
            if (!settingsMap.containsKey("wrapper_info")) {
                return null;
            }

            wrapperInfo = settingsMap.get("wrapper_info");
        }

        if (wrapperInfo instanceof Map<?, ?>) {
            Object  type = ((Map<?, ?>) wrapperInfo).get("type");
            if(type instanceof String) {
                return (String)type;
            }
        }

        return null;
    }

    void setInitListener(InitListener listener) {
        this.initListener = listener;
    }
    
    void setDeviceInfo(DeviceInfoProvider info) {
        this.deviceInfo = info;
    }
    
    HashMap<String, Object> copySettings() {
        synchronized (settingsMap) {
            return new HashMap<>(settingsMap);
        }
    }
    
    void setTestSettings(JalvibexEnvironmentTestSettings value) {
        testSettings = value;
    }

    /**
     * Accepts Float or Double values; an Integer or any other type returns the default, so a value
     * of 2 stored as an Integer yields the default rather than 2.0.
     */
    public float getFloatSetting(String name, float defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            } else if (settingsMap.get(name) instanceof Float) {
                return ((Float) settingsMap.get(name)).floatValue();
            } else if (settingsMap.get(name) instanceof Double) {
                return ((Double) settingsMap.get(name)).floatValue();
            }
            return defaultValue;
        }
    }

    /**
     * Accepts a FrameRate or an Integer code; an unknown code or any other type returns the
     * default.
     */
    public FrameRate getFrameRateSetting(String name, FrameRate defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            }

            Object rawValue = settingsMap.get(name);
            if (rawValue instanceof FrameRate) {
                return (FrameRate) rawValue;
            } else if (rawValue instanceof Integer) {
                FrameRate frameRate = FrameRate.fromIntValue((int) rawValue);
                if (frameRate != null) {
                    return frameRate;
                }
            }

            return defaultValue;
        }
    }

    /**
     * An Integer is used as an index into the VideoMode constants. For example, -1 or a value
     * equal to the number of constants is out of range and returns the default.
     */
    VideoMode getVideoModeSetting(String name, VideoMode defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            }

            Object rawValue = settingsMap.get(name);
            if (rawValue instanceof VideoMode) {
                return (VideoMode) rawValue;
            } else if (rawValue instanceof Integer) {
                int index = (int) rawValue;
                if (index >= 0 && index < VideoMode.values().length) {
                    return VideoMode.values()[index];
                }
            }

            return defaultValue;
        }
    }

    /**
     * Only a stored Boolean is used; a string such as "true" returns the default.
     */
    public boolean getBooleanSetting(String name, boolean defaultValue) {
        Boolean rawValue = getNullableBooleanSetting(name, defaultValue);
        return rawValue == null
            ? defaultValue
            : rawValue.booleanValue();
    }

    /**
     * Accepts a log level constant or an Integer code; an unknown code returns the default.
     */
    public JalvibexLogLevel getLogLevelSetting(String name, JalvibexLogLevel defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            }

            Object rawValue = settingsMap.get(name);
            if (rawValue instanceof JalvibexLogLevel) {
                return (JalvibexLogLevel) rawValue;
            } else if (rawValue instanceof Integer) {
                JalvibexLogLevel severity = JalvibexLogLevel.fromIntValue((int) rawValue);
                if (severity != null) {
                    return severity;
                }
            }

            return defaultValue;
        }
    }

    /**
     * Accepts an IssueSeverity or an Integer code; an unknown code returns the default.
     */
    public IssueSeverity getIssueSeveritySetting(String name, IssueSeverity defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            }

            Object rawValue = settingsMap.get(name);
            if (rawValue instanceof IssueSeverity) {
                return (IssueSeverity) rawValue;
            } else if (rawValue instanceof Integer) {
                IssueSeverity severity = IssueSeverity.fromIntValue((int) rawValue);
                if (severity != null) {
                    return severity;
                }
            }

            return defaultValue;
        }
    }

    public Boolean getNullableBooleanSetting(String name, Boolean defaultValue) {
        synchronized (settingsMap) {
            return readBoolean(settingsMap, name, defaultValue);
        }
    }

    /**
     * Does no locking of its own, so callers that share the map must hold its lock, as
     * getNullableBooleanSetting does. A null map or a non-Boolean value returns the default.
     */
    public static Boolean readBoolean(Map<String, Object> settingsMap, String name, Boolean defaultValue) {
        if (settingsMap == null) {
            return defaultValue;
        }

        if (!settingsMap.containsKey(name)) {
            return defaultValue;
        } else if (settingsMap.get(name) instanceof Boolean) {
            return (Boolean) settingsMap.get(name);
        }
        return defaultValue;
    }

    public String getStringSetting(String name, String defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            } else if (settingsMap.get(name) instanceof String) {
                return (String) settingsMap.get(name);
            }
            return defaultValue;
        }
    }

    /**
     * The default is passed on as an Integer, so the lookup returns either the stored Integer or
     * that same default.
     */
    public int getIntSetting(String name, int defaultValue) {
        Integer rawValue = getIntegerSetting(name, defaultValue);
        return rawValue == null
                ? defaultValue
                : rawValue.intValue();
    }

    /**
     * Only an Integer counts; a Long or Double returns the default.
     */
    public Integer getIntegerSetting(String name, Integer defaultValue) {
        synchronized (settingsMap) {
            if (!settingsMap.containsKey(name)) {
                return defaultValue;
            } else if (settingsMap.get(name) instanceof Integer) {
                return (Integer) settingsMap.get(name);
            }
            return defaultValue;
        }
    }

    /**
     * False before the preference store exists; otherwise true only when the stored special
     * session error code equals this fixed value.
     */
    public boolean isStoreIntact() {
        if(resourceStore == null) {
            return false;
        }
        
        return resourceStore.getSpecialSessionErrorCode() == 99098;
    }

    void setServiceStarted(boolean serviceStarted) {
        this.serviceStarted = serviceStarted;
    }
    
    public boolean isServiceStarted() {
        return this.serviceStarted;
    }

    // Keeps the latest reported network state for getNetworkStatus()
    private final StateChangeListener networkEventListener = new StateChangeListener() {
        @Override
        public void onStateChanged(String eventName, Object eventValue) {
            // Other event names are ignored; a "network" event's value is cast to String and kept
            // for getNetworkStatus.
            if ("network".equals(eventName)) {
                networkState = (String) eventValue;
            }
        }
    };

    /**
     * Callback run once at the end of each initialize call, after all configuration is built.
     */
    public interface InitListener {
        void onInitialized();
    }
}
