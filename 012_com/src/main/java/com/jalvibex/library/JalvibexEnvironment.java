/*
 * Process-wide singleton that ties the SDK together. getInstance lazily creates one instance
 * holding the event, crash, secure-view and WebView helpers plus two single-thread workers.
 * initialize(application, options) later fills in the launch options, preferences, resource store
 * and video info, along with the general and video settings derived from those options. Other code
 * reads this shared state through getters, so most of them return null until initialize has run
 * once. Launch options are looked up by key with a type check that falls back to a default, and
 * secure-mode checks combine a global flag, the activity lifecycle provider and the screen
 * capture's local mode.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.SystemTracesGenerator;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.privacy.SecureViewsManager;
import com.jalvibex.library.privacy.webview.WebViewHelper;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SynchronizedJalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class JalvibexEnvironment {
    private final Gson mGson;
    private final EventsManager mEventsManager;
    private final CrashManager mCrashManager;
    private final ScheduledThreadPoolExecutor mStorageWorker;
    private final ScheduledThreadPoolExecutor mTimerWorker;
    /**
     * Filled once by initialize and never cleared; every get*LaunchOption reads it, and
     * getServerApiEnvironment hands this same map object to the environment payload.
     */
    private final HashMap<String, Object> mLaunchOptions = new HashMap<>();
    /**
     * Shared with the SecureViewsManager created in the constructor, so both see the same state
     * object.
     */
    public final JalvibexState State = new JalvibexState();

    private static JalvibexEnvironment sInstance;
    private volatile  ResourceStore mResourceStore;
    private volatile WeakReference<Application> mApplication;
    private volatile ActivityLifecycleInfoProvider mActivityLifecycleInfoProvider;
    private volatile VideoSettings mVideoSettings;
    private volatile GeneralSettings mGeneralSettings;
    private volatile DeviceInfoProvider mDeviceInfoProvider;
    /**
     * Set through setGlobalSecureMode; when true, every secure-mode check reports secure
     * regardless of the current activity.
     */
    private volatile boolean mIsGlobalSecureMode;
    private volatile JalvibexPreferences mJalvibexPreferences;
    private volatile PersistentCompositeVideoInfo mCurrentVideoInfo;
    private final SecureViewsManager mSecureViewsManager;
    /**
     * Returned by getVideoEncodingSyncObject for callers to lock on; nothing in this class
     * synchronizes on it.
     */
    private final Object mVideoEncodingSyncObject = new Object();
    private final static String sLogTag = JalvibexEnvironment.class.getSimpleName();
    /**
     * Either derived by generateBuildUUID or assigned directly with setBuildUUID; stays null until
     * one of them runs.
     */
    private volatile String buildUUID = null;
    private volatile NoVideoReason mNoVideoReason;
    private final WebViewHelper mWebViewHelper;
    private SystemTracesGenerator mSystemTracesGenerator;
    private final static boolean sIsVerbose = false;

    public interface Listener {
        void onInitialized();
    }

    /**
     * Called once at the end of a first, effective initialize. It must be set before that call to
     * be notified, because a later initialize returns early without calling it.
     */
    private Listener mListener;

    public enum NoVideoReason {
        SdkDisabled("sdk_disabled"),
        UserDisabled("user_disabled"),
        UnsupportedDevice("unsupported_device"),
        UnsupportedOs("unsupported_os"),
        Unknown("unknown");

        NoVideoReason(String stringValue) {
            mStringValue = stringValue;
        }

        String mStringValue;

        /**
         * Returns the lower-case string given to each constant, so UnsupportedOs prints as
         * unsupported_os rather than the constant name.
         */
        @Override
        public String toString() {
            return this.mStringValue;
        }
    }

    public static final int NOT_SET = -1;

    /**
     * Creates the instance on the first call. The method is also synchronized on the class, so
     * concurrent first calls still produce a single instance.
     */
    public synchronized static JalvibexEnvironment getInstance() {
        if (sInstance == null) {
            synchronized (JalvibexEnvironment.class) {
                if (sInstance == null) {
                    sInstance = new JalvibexEnvironment();
                }
            }
        }

        return sInstance;
    }

    /**
     * Builds only the parts that need no Context; Application-dependent parts wait for initialize.
     * Each ScheduledThreadPoolExecutor has one core thread, so tasks on the storage worker run one
     * at a time, and the same holds for the timer worker.
     */
    private JalvibexEnvironment() {
        mDeviceInfoProvider = new DeviceInfoProvider();
        mGson = new Gson();
        mEventsManager = new EventsManager();
        mCrashManager = new CrashManager();
        mStorageWorker = new ScheduledThreadPoolExecutor(1);
        mTimerWorker = new ScheduledThreadPoolExecutor(1);
        mSecureViewsManager = new SecureViewsManager(State);
        mWebViewHelper = new WebViewHelper();
    }

    /**
     * Does nothing once the store and preferences exist, so options passed to a second call are
     * ignored. Order matters: options are merged first because initializeGeneralSettings reads
     * them, and the application reference is stored before initializeVideoSettings needs it for
     * the frame size. Preferences are created before the store and video info that take them. A
     * null options map leaves every setting at its default.
     */
    public void initialize(Application application, HashMap<String, Object> options) {
        if (isInitialized()) {
            return;
        }

        if (options != null) {
            mLaunchOptions.putAll(options);
        }

        // Held weakly, so getApplication can return null once the Application has been collected.
        mApplication = new WeakReference<>(application);

        initializeGeneralSettings();

        mJalvibexPreferences = new SynchronizedJalvibexPreferences(application);
        mResourceStore =  new ResourceStore(application, mJalvibexPreferences);
        mCurrentVideoInfo = new PersistentCompositeVideoInfo(mJalvibexPreferences);

        initializeVideoSettings();

        // Set after the settings are built, so any logging during the steps above still uses the
        // previous debug flag.
        LogWrapper.debug = getBooleanLaunchOption("debug", false);

        if (mListener != null) {
            mListener.onInitialized();
        }
    }

    /**
     * The two error limits and the background limit are fixed here. The remaining flags default to
     * true and the log level to Verbose unless a launch option of the matching type overrides
     * them.
     */
    private void initializeGeneralSettings() {
        mGeneralSettings = new GeneralSettings.Builder()
                .withBundleSendMaxErrors(100)
                .withBundleFormMaxErrors(10)
                .withMaxAppInBackgroundSec(60)
                .withShakeToTrigger(getPrimitiveBoolLaunchOption("ShakeToTrigger", true))
                .withNotificationBarTrigger(getPrimitiveBoolLaunchOption("NotificationBarTrigger", true))
                .withCrashReport(getPrimitiveBoolLaunchOption("CrashReport", true))
                .withUseSdCard(getPrimitiveBoolLaunchOption("UseSdCard", true))
                .withMinLogcatLogLevel(getJalvibexLogLevel("LogLevel", JalvibexLogLevel.Verbose))
                .withMonitorNetwork(getPrimitiveBoolLaunchOption("MonitorNetwork", true))
                .build();
    }

    private void initializeVideoSettings() {
        // Video parameters

        final int MIN_RECORDING_TIME_DEFAULT = 60;
        // A missing or non-Integer MaxRecordingTime gives 60. A value of 0 or below is replaced by
        // 60 in the builder below, so -5 yields 60 while 120 stays 120.
        final int maxFinalVideoDurationSec = getIntLaunchOption("MaxRecordingTime", MIN_RECORDING_TIME_DEFAULT);

        Boolean enableVideo = true;

        // The OS check takes precedence over the option: below Lollipop video is off with
        // UnsupportedOs even if VideoEnabled is true. Otherwise VideoEnabled false gives
        // SdkDisabled, and Unknown is recorded when video stays enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            enableVideo = false;
            setNoVideoReason(NoVideoReason.UnsupportedOs);
        } else if (!getBooleanLaunchOption("VideoEnabled", true)) {
            enableVideo = false;
            setNoVideoReason(NoVideoReason.SdkDisabled);
        } else {
            setNoVideoReason(NoVideoReason.Unknown);
        }

        VideoSettings.Builder videoSettingsBuilder = new VideoSettings.Builder()
                .withFileExtension("mp4")
                .withFrameRate(30)
                .withKeyFrameFrequency(10)
                .withMaxFragmentDurationSec(10)
                .withMaxFinalVideoDurationSec(maxFinalVideoDurationSec > 0 ? maxFinalVideoDurationSec : MIN_RECORDING_TIME_DEFAULT)
                .withMaxPeriodBetweenFramesMs(1000)
                .withCodec(VideoSettings.Codec.H264)
                .withVideoRecordingPossible(enableVideo);

        mVideoSettings = videoSettingsBuilder.build();
        // Needs the Application stored by initialize. The frame size and the vertical and
        // horizontal paddings come from the device info provider and are stored into the settings
        // just built.
        final SizeCompat frameSize = mDeviceInfoProvider.getNormalizedDpSize(getApplication());
        mVideoSettings.setFrameSize(frameSize, mDeviceInfoProvider.getVerticalPadding(getApplication()), mDeviceInfoProvider.getHorizontalPadding(getApplication()));
    }

    /**
     * True only after initialize has assigned both the resource store and the preferences.
     */
    public boolean isInitialized() {
        return mResourceStore != null && mJalvibexPreferences != null;
    }

    public WebViewHelper getWebViewHelper() {
        return mWebViewHelper;
    }

    public SystemTracesGenerator getSystemTracesGenerator() {
        return mSystemTracesGenerator;
    }

    public void setSystemTracesGenerator(SystemTracesGenerator systemTracesGenerator) {
        mSystemTracesGenerator = systemTracesGenerator;
    }

    public SecureViewsManager getSecureViewsManager() {
        return mSecureViewsManager;
    }

    public Object getVideoEncodingSyncObject() {
        return mVideoEncodingSyncObject;
    }

    /**
     * Unlike isSecureMode, this ignores the screen capture's local secure mode. Both methods read
     * the activity lifecycle provider without a null check, so setActivityLifecycleInfoProvider
     * must have been called first.
     */
    public boolean isGlobalOrActivitySecureMode() {
        return mIsGlobalSecureMode || mActivityLifecycleInfoProvider.isSecureActivityResumed();
    }

    public boolean isSecureMode() {
        return mIsGlobalSecureMode || mActivityLifecycleInfoProvider.isSecureActivityResumed() || ScreenCapture.getInstance().isLocalSecureMode();
    }

    /**
     * Records a capture trace right away so the event stream reflects the new combined secure
     * state.
     */
    public void setGlobalSecureMode(boolean value) {
        mIsGlobalSecureMode = value;
        generateCaptureEvent();
    }

    public boolean isGlobalSecureMode() {
        return mIsGlobalSecureMode;
    }

    public void generateCaptureEvent() {
        // Paused is written when any of the three secure sources is active and Active otherwise,
        // stamped with the current wall-clock time.
        TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis()).withValue(this.isSecureMode() ? EventsManager.Capture.Paused.toString() : EventsManager.Capture.Active.toString());
        mEventsManager.addSystemTrace("capture", traceEvent);
    }

    public ActivityLifecycleInfoProvider getActivityLifecycleInfoProvider() {
        return mActivityLifecycleInfoProvider;
    }

    public void setActivityLifecycleInfoProvider(ActivityLifecycleInfoProvider value) {
        mActivityLifecycleInfoProvider = value;
    }

    public Application getApplication() {
        return mApplication == null ? null : mApplication.get();
    }

    public ScheduledThreadPoolExecutor getStorageWorker() {
        return mStorageWorker;
    }

    public ScheduledThreadPoolExecutor getTimerWorker() { return mTimerWorker; }

    public ResourceStore getResourceStore() {
        return mResourceStore;
    }

    public VideoSettings getVideoSettings() { return mVideoSettings; }

    public JalvibexPreferences getPreferences() { return mJalvibexPreferences; }

    public DeviceInfoProvider getDeviceInfoProvider() {return  mDeviceInfoProvider; }

    /**
     * All four JSON helpers lock the same Gson instance, so calls from different threads run one
     * at a time.
     */
    public String toJson(Object obj) {
        synchronized (mGson) {
            return mGson.toJson(obj);
        }
    }

    public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        synchronized (mGson) {
            return mGson.fromJson(json, classOfT);
        }
    }

    public <T> T fromJson(String json, Type typeOfT) throws JsonSyntaxException {
        synchronized (mGson) {
            return mGson.fromJson(json, typeOfT);
        }
    }

    public String toJson(Object src, Type typeOfSrc) {
        synchronized (mGson) {
            return mGson.toJson(src, typeOfSrc);
        }
    }

    public PersistentCompositeVideoInfo getCurrentVideoInfo() {
        return mCurrentVideoInfo;
    }

    public EventsManager getEventsManager() {
        return mEventsManager;
    }

    public CrashManager getCrashManager() {
        return mCrashManager;
    }

    public GeneralSettings getGeneralSettings() {
        return mGeneralSettings;
    }

    /**
     * Unwraps the boxed lookup. Because the default is passed in boxed, a missing key, a null
     * value or a value of another type all fall back to it.
     */
    public boolean getPrimitiveBoolLaunchOption(String key, boolean defaultValue) {
        Boolean opt = getBooleanLaunchOption(key, defaultValue);
        return opt == null ? defaultValue : opt;
    }

    /**
     * A key present with the wrong type also yields the default; for example, LogLevel mapped to a
     * String instead of a JalvibexLogLevel gives back defaultValue.
     */
    public JalvibexLogLevel getJalvibexLogLevel(String key, JalvibexLogLevel defaultValue) {
        if (!mLaunchOptions.containsKey(key)) {
            return defaultValue;
        }

        if (mLaunchOptions.get(key) instanceof JalvibexLogLevel) {
            return (JalvibexLogLevel)mLaunchOptions.get(key);
        }

        return defaultValue;
    }

    /**
     * A stored null fails the instanceof test, so it returns the default rather than null.
     */
    public Boolean getBooleanLaunchOption(String key, Boolean defaultValue) {
        if (!mLaunchOptions.containsKey(key)) {
            return defaultValue;
        }

        if (mLaunchOptions.get(key) instanceof Boolean) {
            return (Boolean)mLaunchOptions.get(key);
        }

        return defaultValue;
    }

    public String getStringLaunchOption(String key, String defaultValue) {
        if (!mLaunchOptions.containsKey(key)) {
            return defaultValue;
        }

        if (mLaunchOptions.get(key) instanceof String) {
            return (String)mLaunchOptions.get(key);
        }

        return defaultValue;
    }

    public int getIntLaunchOption(String key, int defaultValue) {
        Integer opt = getIntegerLaunchOption(key, defaultValue);
        return opt == null ? defaultValue : opt;
    }

    /**
     * Only exact Integer values count: a Long or a String such as "120" under the key gives
     * defaultValue.
     */
    public Integer getIntegerLaunchOption(String key, Integer defaultValue) {
        if (!mLaunchOptions.containsKey(key)) {
            return defaultValue;
        }

        if (mLaunchOptions.get(key) instanceof Integer) {
            return (Integer)mLaunchOptions.get(key);
        }

        return defaultValue;
    }

    /**
     * Collects platform, app, hardware, screen and SDK details into a fresh Environment for the
     * server. It calls getPreferences for the device id, so initialize must have run first. Screen
     * width and height come from the provider's dp size, while the density and dpi fields are
     * copied from the context's DisplayMetrics.
     */
    public Environment getServerApiEnvironment(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final String localeString = Locale.getDefault().toString();

        Environment env = new Environment();

        env.platform = new Environment.Platform();
        env.platform.type = "android";
        env.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        env.platform.release_name = Build.VERSION.RELEASE;
        env.platform.disk_free = mDeviceInfoProvider.getInternalStorageFreeSizeMb();
        env.platform.disk_total = mDeviceInfoProvider.getInternalStorageSizeMb();
        env.platform.sd_card_free = mDeviceInfoProvider.getExternalStorageFreeSizeMb();
        env.platform.sd_card_total = mDeviceInfoProvider.getExternalStorageSizeMb();

        env.platform.mem = new Environment.Memory();
        env.platform.mem.system_total = mDeviceInfoProvider.getTotalMemoryMb(context);
        env.platform.mem.system_free = mDeviceInfoProvider.getFreeMemoryMb(context);
        env.platform.mem.app_total =mDeviceInfoProvider.getPerAppMemoryMb(context);

        env.platform.locale = localeString;

        env.app = new Environment.App();
        env.app.package_id = context.getApplicationContext().getPackageName();
        env.app.version = mDeviceInfoProvider.getAppVersion(context);
        env.app.build = String.valueOf(mDeviceInfoProvider.getAppBuild(context));
        env.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        env.app.debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        env.app.debugger_attached = android.os.Debug.isDebuggerConnected();
        env.app.locale = localeString;

        env.hardware = new Environment.Hardware();
        env.hardware.model = Build.MODEL;
        env.hardware.manufacturer = Build.MANUFACTURER;
        env.hardware.battery = mDeviceInfoProvider.getBatteryLevel(context);
        env.hardware.charging = mDeviceInfoProvider.isCharging(context);
        env.hardware.carrier = mDeviceInfoProvider.getCarrier(context);
        env.hardware.wifi = mDeviceInfoProvider.getWifiSsid(context);
        env.hardware.device_id = getPreferences().getAppId();

        env.hardware.screen = new Environment.Screen();
        env.hardware.screen.width = mDeviceInfoProvider.getDpSize(context).getWidth();
        env.hardware.screen.height = mDeviceInfoProvider.getDpSize(context).getHeight();
        env.hardware.screen.scale = mDeviceInfoProvider.getNormalizedDisplayDensity(context);
        env.hardware.screen.density = displayMetrics.density;
        env.hardware.screen.density_dpi = displayMetrics.densityDpi;
        env.hardware.screen.xdpi = displayMetrics.xdpi;
        env.hardware.screen.ydpi = displayMetrics.ydpi;
        env.hardware.screen.density_dpi_name = DeviceInfoProvider.getDpiName(displayMetrics);
        env.hardware.screen.scaled_density = displayMetrics.scaledDensity;

        env.hardware.name = mDeviceInfoProvider.getDeviceName(context);

        env.sdk = new Environment.Sdk();
        env.sdk.version = "1.4.4";
        env.sdk.build = "b16e98e";
        // Shares the live launch options map rather than a copy, so the serialized payload shows
        // every option passed to initialize.
        env.sdk.options = mLaunchOptions;

        return env;
    }

    /**
     * Builds a name-based UUID from the token, app version and build joined by '|'. For example,
     * token abc, version 2.0 and build 7 hash the text abc|2.0|7, and the same three inputs always
     * give the same UUID. getBytes uses the platform default charset.
     */
    public void generateBuildUUID(String appToken){
        String signature = appToken + "|" + mDeviceInfoProvider.getAppVersion(getApplication()) +
                "|" + mDeviceInfoProvider.getAppBuild(getApplication());
        buildUUID = UUID.nameUUIDFromBytes(signature.getBytes()).toString();
    }

    public void setBuildUUID(String buildUUID) {
        this.buildUUID = buildUUID;
    }

    public String getBuildUUID() {
        return buildUUID;
    }

    public void setNoVideoReason(NoVideoReason reason) {
        mNoVideoReason = reason;
    }

    public NoVideoReason getNoVideoReason() {
        return mNoVideoReason;
    }

    /**
     * True when SD card use is enabled in the general settings and WRITE_EXTERNAL_STORAGE is not
     * yet granted; requires initialize because it reads the general settings.
     */
    public boolean needToRequestExternalStoragePermission() {
        return getGeneralSettings().isUseSdCard() && !RequestPermissionsActivity.isPermissionGranted(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null without looking further when the HaveScreenshot preference is false. Otherwise
     * it prefers the screen capture's last frame in memory and only then falls back to the
     * resource store's saved file. It logs a warning if the preference claims a screenshot that
     * cannot be loaded.
     */
    public Bitmap getInitialScreenshot() {
        if (!getPreferences().getHaveScreenshot()) {
            return null;
        }

        Bitmap screenshot = ScreenCapture.getInstance().getLastFrame();

        if (screenshot != null) {
            return screenshot;
        }

        screenshot = getResourceStore().getInitialScreenshot();

        if (screenshot == null) {
            LogWrapper.warn(sLogTag, "Screenshot file does not exist and HaveScreenshot preference is true", Scope.Generation);
        }

        return screenshot;
    }

    public void setEmail(String email) {
        // The preference is written first, then the same address is written to the app info file
        // through AppInfoFileHandler.
        getPreferences().putLastEmail(email);
        AppInfoFileHandler.updateEmailInFile(this, email);
    }

    public String getEmail() {
        return getPreferences().getLastEmail();
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Replaces the provider created in the constructor. Call it before initialize so the video
     * frame size and environment details use the new provider.
     */
    void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider) {
        mDeviceInfoProvider = deviceInfoProvider;
    }
}
