/*
 * Acts as the static front door of the SDK. launch() checks the platform level and token,
 * initializes JalvibexCore, and uses stored flags to choose between a full restart and a plain
 * resume. It then registers event modules and activity callbacks and starts screen capture. One
 * lazily built instance holds the shared state, guarded by lock: a RecordingState machine (Paused,
 * ListenersResumed, ScreenCaptureResumeStarted, ScreenCaptureResumeFinished, plus PauseRequested
 * for stops that arrive while a start is under way), weak references to the application and the
 * last activity, and the list of EventSource modules that start and stop together. Most public
 * calls check launched and delegate to JalvibexCore, SendBundleManager or the state tracker.
 * Report paths stop recording, queue a SendBundleInfo and usually restart recording on the main
 * thread.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachments;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.crashdetect.CrashDetector;
import com.jalvibex.library.crashes.CrashCallbacks;
import com.jalvibex.library.crashes.CrashHandler;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.encode.mediacodec.NativeLibLoader;
import com.jalvibex.library.events.ActivityCallbacks;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.CompositeEventListener;
import com.jalvibex.library.events.EventDispatcher;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.EventModule;
import com.jalvibex.library.events.EventSource;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.logger.EventLogger;
import com.jalvibex.library.events.store.EventStore;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventDispatcher;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogCollector;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkLogger;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCaptureController;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ContextChecks;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.MainThreadExecutor;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.OkHttpWrapper;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ActivityUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.ViewTreeCollector;
import com.squareup.picasso.OkHttp3Downloader;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.squareup.seismic.ShakeDetector;

public class Jalvibex {

    /**
     * Tag for internal Logger calls. It differs from className by its suffix, so internal
     * diagnostics and the Log messages aimed at app developers can be told apart.
     */
    private static final String logTag = Jalvibex.class.getSimpleName() + "e";
    public static final String className = Jalvibex.class.getSimpleName();

    /**
     * Built on first use by getInstance() and kept for the life of the process; stop() and
     * relaunch() reuse it rather than replacing it.
     */
    private static Jalvibex instance;

    /**
     * Created once in startJalvibex and kept across relaunches. It is started in
     * onRecordingStarted when runtime reporting is enabled and stopped in releaseRecording, so
     * shakes open the report screen only while recording is fully running.
     */
    private ShakeDetector shakeDetector;
    /**
     * Set by startScreenCapture and dropped by stopScreenCapture only when capture was denied. The
     * activity callbacks forward resume and stop events to it only while it is non-null.
     */
    private ScreenCaptureController screenCapture;

    /**
     * Receives the app's lifecycle callbacks once registerListeners registers it. It forwards them
     * to activityCallbacks, and it also counts live activities for the notification logic.
     */
    private final ActivityTracker activityTracker;

    /**
     * Weak references do not keep the application or activity from being collected.
     * getApplication() and getLastActivity() return null once they are gone, and every use checks
     * for that. relaunch() depends on appRef having been set by an earlier launch.
     */
    private WeakReference<Application> appRef;
    private WeakReference<Activity> activityRef;

    /**
     * Modules that are started in resumeRecording and stopped in releaseRecording as a group, and
     * whose states traceProvider merges. registerListeners adds each module behind a guard, so
     * repeated launches do not add duplicates.
     */
    private final ArrayList<EventSource> listeners = new ArrayList<>();

    /**
     * Volatile because the public API reads it without taking lock. It becomes true only at the
     * end of a successful first-time launch and false again in stop().
     */
    private volatile boolean launched;
    /**
     * Lets updateNotification show the notification for a launch made from an activity, even
     * before the tracker has counted that activity.
     */
    private boolean launchedFromActivity;

    /**
     * True after onActivityCreated has already resumed recording for a mid-start state. The
     * following onActivityStarted then skips its own resume. onActivityStopped resets it.
     */
    private boolean activityStarted;
    /**
     * True while a report or feedback screen is pending. Foreground changes and launch-time
     * restarts stay out while it is set. setVideoEnabled persists it, and launch restores it.
     */
    private boolean videoEnabled;

    /**
     * Written only through setState, under lock. previousState keeps the value before the last
     * real change, so a PauseRequested can be rolled back when the app returns to the foreground.
     */
    private volatile RecordingState state = RecordingState.Paused;
    private volatile RecordingState previousState;
    /**
     * Guards launch, state transitions, the activity callbacks and the resume work posted to the
     * main thread, so these never interleave on the state machine.
     */
    private final Object lock = new Object();
    private CrashHandler crashHandler;
    /**
     * Set in registerListeners when the report config asks for it. It is flushed before each
     * bundle is queued, so the logs gathered so far go with the report.
     */
    private LogCollector logCollector;

    /**
     * Recorded when launch() is called while already launched. The next startScreenCapture
     * consumes it and applies its service mode, then clears it.
     */
    private PendingLaunch pendingLaunch;

    /**
     * States of the recording pipeline. Resume moves forward from Paused to
     * ScreenCaptureResumeFinished. A stop in one of the three middle states becomes
     * PauseRequested, which onRecordingStarted completes and a foreground change may undo.
     */
    private enum RecordingState {
        Paused,
        ListenersResumed,
        WaitingForStoragePermission,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * String keys for the options map that launch() passes to JalvibexCore. Several values differ
     * from their field names (ShakeToTrigger is "ShakeToReport", MaxNetworkBodySize is
     * "bodySizeLimit"), so callers must use these constants rather than literals.
     */
    public static class Option {
        public static final String MaxRecordingTime = "MaxRecordingTime";
        public static final String ShakeToTrigger = "ShakeToReport";
        public static final String NotificationBarTrigger = "NotificationBarTrigger";
        public static final String CrashReport = "CrashReport";
        public static final String NdkCrashReport = "NdkCrashReport";
        public static final String VideoEnabled = "VideoEnabled";
        @Deprecated
        public static final String UseSdCard = "UseSdCard";

        public static final String LogLevel = "LogLevel";
        public static final String CaptureLogs = "CaptureLogs";
        public static final String MonitorNetwork = "MonitorNetwork";
        public static final String MaxNetworkBodySize = "bodySizeLimit";
        public static final String ServiceMode = "ServiceMode";
        public static final String ExtendedVideoMode = "ExtendedVideoMode";
        public static final String VideoMode = "VideoMode";
        /** For internal usage only */
        static final String FallbackVideoMode = "FallbackVideoMode";
        /** For internal usage only */
        static final String AnrIgnoreDebugger = "AnrIgnoreDebugger";
        public static final String VideoScale = "VideoScale";
        public static final String MaxDataSize = "MaxDataSize";
        public static final String FrameRate = "FrameRate";
        public static final String WifiOnlyUpload = "WifiOnlyUpload";
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";
        public static final String ScreenshotEnabled = "ScreenshotEnabled";
        public static final String ViewHierarchyEnabled = "ViewHierarchyEnabled";
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";
        public static final String CaptureDeviceAndNetworkNames = "CaptureDeviceAndNetworkNames";
        public static final String HandleAnr = "HandleAnr";
        public static final String RememberUserDecisionForScreenCapture = "RememberUserDecisionForScreenCapture";

        public static final String ReportSummaryRequired = "ReportSummaryRequired";
        public static final String ReportDescriptionRequired = "ReportDescriptionRequired";
        public static final String ReportEmailRequired = "ReportEmailRequired";
        public static final String ReportLabelsEnabled = "ReportLabelsEnabled";
        public static final String ReportLabelsRequired = "ReportLabelsRequired";
    }

    /**
     * Double-checked locking on the class object builds the instance at most once, even when
     * several threads call this at the same time.
     */
    static Jalvibex getInstance() {
        if (instance == null) {
            synchronized (Jalvibex.class) {
                if (instance == null) {
                    instance = new Jalvibex();
                }
            }
        }

        return instance;
    }

    /**
     * Private so every caller goes through getInstance(). The lifecycle listener is attached here,
     * before any launch, so the first activity creation can enable screen capture.
     */
    private Jalvibex() {
        activityTracker = new ActivityTracker();
        activityTracker.setLifecycleListener(lifecycleListener);
    }

    /**
     * Every launch overload ends in startJalvibex. This one passes no activity, so capture waits
     * until an activity callback supplies one.
     */
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        startJalvibex(application, null, appToken, options);
    }

    public static void launch(Application application, String appToken) {
        launch(application, appToken, (HashMap<String, Object>)null);
    }

    /**
     * The LaunchOptions object is stored in JalvibexCore before being flattened to a map. Null
     * options give a null map, and defaults then apply.
     */
    public static void launch(Application application, String appToken, LaunchOptions options) {
        JalvibexCore.getInstance().setLaunchOptions(options);
        launch(application, appToken, options == null ? null : options.toMap());
    }

    public static void launch(Activity activity, String appToken) {
        launch(activity, appToken, null);
    }

    /**
     * A null activity only logs a warning. A non-null one also supplies its Application, so the
     * activity form needs no separate application argument.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        if (activity != null) {
            Jalvibex jalvibex = getInstance();
            // Set before startJalvibex so that updateNotification can use the launch activity.
            jalvibex.launchedFromActivity = true;
            startJalvibex(activity.getApplication(), activity, appToken, options);
        }
        else {
            android.util.Log.w(logTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    /**
     * Runs the whole launch under lock. The first call initializes everything. A repeated call
     * only records a PendingLaunch, then still runs crash detection, the foreground transition and
     * the restart-or-resume decision below.
     */
    private static void startJalvibex(final Application application, final Activity activity, final String appToken, final HashMap<String, Object> options) {
        // Runs before any check, so even a rejected launch logs the SDK and wrapper version lines.
        logWrapperInfo(options);

        Logger.log(logTag, "Jalvibex.launch() method called", true);

        // Launches below Ice Cream Sandwich return before any state is touched, so launched stays
        // false and later API calls log their warnings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            android.util.Log.e(className, "Jalvibex was not launched, because app build version " +
                    Build.VERSION.SDK_INT + " is less than minimum: " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);

            return;
        }

        if (StringUtils.isNullOrEmpty(appToken)) {
            android.util.Log.e(className, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        // The try catches both Exception and OutOfMemoryError. A failure before launched is set
        // leaves the SDK unlaunched rather than crashing the host app.
        Jalvibex instance = getInstance();
        try {
            synchronized (instance.lock) {
                // Starts with no restart, crash or bundle refresh. On a repeated launch it stays
                // this way apart from crash detection, so a repeat usually goes through
                // onAppStateChanged and handleLaunchFlags as a plain resume.
                LaunchFlags flags = new LaunchFlags(false);
                boolean nativeCrashEnabled = false;

                // Already launched: only the requested service mode is kept for the next capture
                // start. Core initialization, listener registration and event-sink setup are
                // skipped.
                if (instance.launched) {
                    instance.pendingLaunch = new PendingLaunch(isServiceMode(options, false));
                }
                else {
                    instance.appRef = new WeakReference<>(application);
                    // With an activity in hand, secure views are refreshed on the main thread and
                    // capture is enabled right away, instead of waiting for lifecycleListener's
                    // first-activity callback.
                    if (activity != null) {
                        instance.activityRef = new WeakReference<>(activity);

                        refreshSecureViews();

                        ScreenCaptureController.getInstance().setEnabled(true);
                    }

                    // Instant apps never load the native libraries, and below they get both
                    // capture flags set to false with the InstantApp no-video reason.
                    boolean isInstantApp = ContextChecks.isInstantApp(application);
                    boolean loadNdk = JalvibexCore.readBoolean(options, Option.NdkCrashReport, false);

                    loadNativeLibs(application, isInstantApp, loadNdk);

                    JalvibexCore core = JalvibexCore.getInstance();

                    core.initialize(application, options, appToken);

                    // When this returns true, launch stops with launched still false. Every later
                    // guarded API call then logs its "call launch() first" warning.
                    if (core.isSessionRegistered()) {
                        String message = "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely";

                        android.util.Log.w(className, message);
                        return;
                    }

                    if (isInstantApp) {
                        core.setCaptureFlags(false, false);
                        core.setNoVideoReason(NoVideoReason.InstantApp);
                    }
                    else {
                        // Capture abilities follow what NativeLibLoader managed to load. Without
                        // the main native library, video is disabled with the UnsupportedDevice
                        // reason, but launch continues.
                        core.setCaptureFlags(NativeLibLoader.nativeLoaded, NativeLibLoader.interceptLoaded);

                        if (!NativeLibLoader.nativeLoaded) {
                            Logger.warning(logTag, "Disable video recording, because was not able to load native libraries.");
                            core.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (loadNdk && !NativeLibLoader.interceptLoaded) {
                            android.util.Log.w(className, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");
                            Logger.warning(logTag, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");
                        }
                    }

                    // Must run after core.initialize, because it reads the stored densities,
                    // version and stop flags that initialization made available.
                    flags = instance.prepareLaunch();

                    // Lets the event logger pull the current state of every registered module
                    // through traceProvider.
                    core.getEventLogger().setTraceProvider(instance.traceProvider);

                    // Manifest metadata is tried first, then the custom build UUID. When both are
                    // null, storeBuildUuid generates one from the token.
                    String uuid = readBuildUuid(application, appToken);

                    Logger.log(logTag, "Got build UUID from wrapper: " + uuid, true);

                    storeBuildUuid(appToken, uuid);

                    // The crash listener stops recording and queues a Crash bundle. It is attached
                    // only when the report config's screenshot flag is on.
                    if (core.getReportConfig().getScreenshotEnabled()) {
                        core.getCrashHandler().setListener(instance.crashListener);
                    }

                    // A separate CrashHandler is built here when the config's network-log flag is
                    // on. Its enabled state follows the database-log flag, and resumeRecording and
                    // releaseRecording also start and stop it.
                    if (core.getReportConfig().getLogNetwork()) {
                        getInstance().crashHandler = new CrashHandler();
                        getInstance().crashHandler.setEnabled(core.getReportConfig().getLogDatabase());
                        getInstance().crashHandler.start();
                    }

                    // Native crash detection is requested only when the config enables screen
                    // capture and the intercept library loaded. Otherwise CrashDetector receives
                    // false.
                    if (JalvibexCore.getInstance().getReportConfig().getScreenCaptureEnabled()) {
                        boolean canInterceptCrashes = NativeLibLoader.interceptLoaded;
                        nativeCrashEnabled = canInterceptCrashes;
                    }

                    Long goToBackgroundTimestamp = core.getResourceStore().getGoToBackgroundTimestamp();
                    // The background timestamp from the last session is passed in, so
                    // SendBundleManager can relate the new session to how long the app was away.
                    SendBundleManager.getInstance().startSession(appToken, goToBackgroundTimestamp);
                    // Restores the persisted pending-report flag. A report screen left open by a
                    // previous process keeps this true.
                    instance.videoEnabled = core.getResourceStore().getSendBundleDialogShown(false);

                    if (instance.shakeDetector == null) {
                        instance.shakeDetector = new ShakeDetector(instance.shakeListener);
                    }

                    instance.registerListeners(application, activity);

                    // Example: the previous process left the flag true, and this launch comes from
                    // an activity while capture is not blocked. The flag is cleared, videoEnabled
                    // becomes false, and handleLaunchFlags below runs as usual.
                    if (activity != null && !core.getCaptureState().isBlocked() && instance.videoEnabled) {
                        instance.setVideoEnabled(false);
                    }

                    // Wired after registerListeners, so the composite sink includes the
                    // SendBundleManager and network listeners created during initialization.
                    instance.setupEventSink();

                    // Set only here, after every first-time step has succeeded, so a partial
                    // failure never leaves launched true.
                    instance.launched = true;
                }

                // Runs on every launch call, first or repeated. A detected crash forces a restart,
                // so recording starts from a clean state instead of resuming.
                flags.crashed = CrashDetector.detectCrash(nativeCrashEnabled, className);
                flags.restart |= flags.crashed;

                // Without a restart, launch counts as a foreground transition. onAppStateChanged
                // may resume recording using the stored background timestamp.
                if (!flags.restart) {
                    instance.onAppStateChanged(EventLogger.AppState.Foreground);
                }

                // Skipped while a report screen is pending. Recording then stays stopped until
                // that screen finishes through sendStoredReport or cancelPendingReport.
                if (!instance.videoEnabled) {
                    instance.handleLaunchFlags(flags, activity);
                }

                instance.setCaptureEnabled(true);
                // Both persisted stop flags are cleared only after the restart decision has read
                // them. A later createReport() or upload(ExtendedReport) therefore needs a new
                // stop() first.
                JalvibexCore.getInstance().getResourceStore().setStopMethodCalled(false);
                JalvibexCore.getInstance().getResourceStore().setRestartOnLaunch(false);
                android.util.Log.i(className, "Jalvibex launched successfully");
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Launched);

                // The observed-crash flag is set by crashListener in an earlier run. It is cleared
                // here, so RelaunchedAfterCrash is dispatched once per crash.
                if (JalvibexCore.getInstance().getResourceStore().getApplicationCrashObserved() || flags.crashed) {
                    JalvibexCore.getInstance().getResourceStore().setApplicationCrashObserved(false);
                    LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.RelaunchedAfterCrash);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Launch failures are reported through both logs and then swallowed, so the host app
            // keeps running without the SDK.
            android.util.Log.w(className, "Jalvibex failed to launch");
            Logger.logError(logTag, "Failed to launch.", e);
        }
    }

    /**
     * Carries only the service mode from a repeated launch. startScreenCapture applies it and then
     * drops the object.
     */
    private static class PendingLaunch {
        final boolean serviceMode;

        public PendingLaunch(boolean serviceMode) {
            this.serviceMode = serviceMode;
        }
    }

    /**
     * restart chooses restart() over resumeRecording. refreshBundles marks the current screenshot
     * generation for cleanup. crashed comes from CrashDetector and also forces restart.
     */
    private static class LaunchFlags {
        boolean restart;
        boolean refreshBundles;
        boolean crashed;

        LaunchFlags(final boolean restart) {
            this.restart = restart;
        }
    }

    /**
     * For instant apps nothing is loaded, so the NativeLibLoader flags read later keep whatever
     * values they had before.
     */
    private static void loadNativeLibs(final Application application, final boolean isInstantApp, final boolean loadNdk) {
        if (!isInstantApp) {
            NativeLibLoader.init(application, loadNdk);
        }
    }

    /**
     * Requires launched. Recording is stopped synchronously, the event dispatcher is started and
     * the pending-report flag is set, all before the context check. They therefore apply even when
     * no context is found and the method returns early.
     */
    public static void showFeedbackActivity(Context context) {
        if (getInstance().launched) {
            LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeFeedbackShown);

            Logger.log("API_CALL", "showFeedbackActivity() method called", true);

            getInstance().stopRecordingSafely(true);
            JalvibexCore.getInstance().getEventDispatcher().start();
            getInstance().setVideoEnabled(true);

            Context contextToUse = context;
            // A null context falls back to the activity the tracker currently holds. If that is
            // null too, nothing is shown.
            if (contextToUse == null && getInstance().activityTracker != null) {
                contextToUse = getInstance().activityTracker.getActivity();
            }

            if (contextToUse == null)
                return;

            Intent intent = new Intent(contextToUse, FeedbackActivity.class);
            // REORDER_TO_FRONT brings an existing FeedbackActivity forward instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            contextToUse.startActivity(intent);
        } else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    /**
     * No launched check: the listener is handed to the feedback manager at any time, and a null
     * argument is passed through as-is.
     */
    public static void setOnNewFeedbackListener(OnNewFeedbackListener onNewFeedbackListener) {
        Logger.log("API_CALL", "setOnNewFeedbackListener() method called with " + nullState(onNewFeedbackListener) + " parameter", true);

        JalvibexCore.getInstance().getFeedbackManager().setListener(onNewFeedbackListener);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        Logger.log("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);

        JalvibexCore.getInstance().getFeedbackManager().setGreeting(greeting);
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    /**
     * A null builder returns null without logging. Otherwise the builder returned by
     * OkHttpWrapper.addLogging is passed back to the caller.
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(@NonNull OkHttpClient.Builder builder) {
        if (builder == null)
            return null;

        Logger.log("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);

        return OkHttpWrapper.addLogging(builder);
    }

    /**
     * Same logging hook for the older com.squareup.okhttp client. A null client is ignored.
     */
    public static void addNetworkLoggingToOkHttpClient(@NonNull com.squareup.okhttp.OkHttpClient client) {
        if (client == null) {
            return;
        }

        Logger.log("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);

        OkHttpWrapper.addLogging(client);
    }

    /**
     * Returns false for a null downloader. Otherwise it returns whatever OkHttpWrapper reports,
     * and no API-call log line is written.
     */
    public static boolean addNetworkLoggingToPicassoDownloader(@NonNull OkHttp3Downloader downloader) {
        if (downloader == null) {
            return false;
        }

        return OkHttpWrapper.addLogging(downloader);
    }

    /**
     * A null client returns null. Otherwise OkHttpWrapper opens the socket, so its traffic goes
     * through the SDK's network logging.
     */
    public static WebSocket newOkHttpWrappedWebSocket(@NonNull OkHttpClient client, Request request, WebSocketListener listener) {
        if (client == null) {
            return null;
        }

        Logger.log("API_CALL", "newOkHttpWrappedWebSocket() method called", true);

        return OkHttpWrapper.newWebSocket(client, request, listener);
    }

    /**
     * The "wrapper_info" value must be a HashMap with String values. Missing type, version or
     * build keys print as null in the log line.
     */
    private static void logWrapperInfo(HashMap<String, Object> options) {
        if (options != null) {
            if (options.containsKey("wrapper_info")) {
                Object value = options.get("wrapper_info");
                HashMap<String, String> map = (HashMap<String, String>)value;
                android.util.Log.d(className, "Jalvibex wrapper " + map.get("type") + " ver:" + map.get("version") + " build:" + map.get("build"));
            }
        }

        android.util.Log.d(className, "Jalvibex Android SDK ver:1.18.0 build:1ee2f081");
    }

    /**
     * The logging and event methods below do not check launched. They forward straight to
     * JalvibexCore's EventLogger, whose enabled flag is set through setCaptureEnabled.
     */
    private static EventLogger getEventBus() {
        return JalvibexCore.getInstance().getEventLogger();
    }

    public static void log(String message) {
        getEventBus().log(message);
    }

    public static void log(String message, JalvibexLogLevel level) {
        getEventBus().log(message, level);
    }

    /**
     * Each trace is wrapped in a TraceEvent carrying the value, keyed by name.
     */
    public static void trace(String name, Object value) {
        getEventBus().trace(name, new TraceEvent().withValue(value));
    }

    public static void event(String name) {
        getEventBus().logEvent(new GeneralEvent().withName(name));
    }

    public static void event(String name, HashMap<String, Object> parameters) {
        getEventBus().logEvent(new GeneralEvent().withName(name).withParams(parameters));
    }

    /**
     * The caller-supplied timestamp goes to GeneralEvent's constructor in place of the default
     * creation time.
     */
    public static void event(String name, HashMap<String, Object> parameters, long timestamp) {
        getEventBus().logEvent(new GeneralEvent(timestamp).withName(name).withParams(parameters));
    }

    /**
     * Requires launched. getCallerOrigin tags the report with the first app stack frame, and a
     * null info lets SendBundleActivity start with empty fields.
     */
    public static void showReportDialog() {
        if (getInstance().launched) {
            Logger.log("API_CALL", "showReportDialog() method called", true);
            getInstance().startSendBundleActivity(ReportType.DialogFromCode, getCallerOrigin(), null);
        } else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    /**
     * Pre-fills summary, description, severity and labels, plus the current no-video reason, so
     * the report screen opens with these values.
     */
    public static void showReportDialog(String summary, String description, IssueSeverity severity, @Nullable ArrayList<String> labels) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "showReportDialog() method with 3 parameters called", true);
            SendBundleInfo info = new SendBundleInfo(
                    JalvibexCore.getInstance().getNoVideoReason(),
                    summary,
                    description,
                    severity,
                    labels);

            getInstance().startSendBundleActivity(ReportType.DialogFromCode, getCallerOrigin(), info);
        } else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Package-private path for other SDK triggers. The report type is supplied by the caller, and
     * no launched check is made.
     */
    static void showReport(final ReportType type) {
        getInstance().startSendBundleActivity(type, getCallerOrigin(), null);
    }

    public static void upload(final String summary, final String longSummary, final IssueSeverity severity) {
        upload(summary, longSummary, severity, null);
    }

    /**
     * Sends without showing any screen. The method requires launched and a supported store
     * version, and a null severity falls back to the config default. sendReport attaches a
     * screenshot, queues the bundle and then restarts recording.
     */
    public static void upload(final String summary, final String description, IssueSeverity severity, ArrayList<String> labels) {
        if (getInstance().launched) {
            if (!isVersionSupported()) return;

            Logger.log("API_CALL", "upload() method with 3 parameters called", true);
            if (severity == null) {
                severity = JalvibexCore.getInstance().getReportConfig().getDefaultSeverity();
            }

            SendBundleInfo info = new SendBundleInfo(
                    JalvibexCore.getInstance().getNoVideoReason(),
                    summary,
                    description,
                    severity,
                    labels);

            info.Type = IssueType.Bug;
            info.Email = JalvibexCore.getInstance().getStoredPath();
            info.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            info.IssueSource.origin = getCallerOrigin();

            getInstance().sendReport(info, true);
        } else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    /**
     * No launched or version check. With screenBitmap, a screenshot is attached and the bundle
     * includes video info. Without it, uploadBundle saves it with an empty CompositeVideoInfo.
     */
    static void uploadNativeCrash(SendBundleInfo info, boolean screenBitmap) {
        Logger.log("API_CALL", "uploadNativeCrash() method called", true);

        if (screenBitmap) {
            attachScreenshot(info);
            getInstance().sendBundle(info, true);
        } else {
            getInstance().uploadBundle(info, true, false);
        }
    }

    public static void logException(Throwable throwable) {
        logException(throwable, null);
    }

    /**
     * The launched check comes before the null check, so a null throwable before launch still logs
     * the warning. After launch, a null throwable is ignored silently.
     */
    public static void logException(final Throwable throwable, @Nullable final ArrayList<String> labels) {
        if (!getInstance().launched) {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (throwable == null) {
            return;
        }

        if (!isVersionSupported()) return;

        Logger.log("API_CALL", "logException() method called", true);

        // When ExceptionUtils.hasSpecificException reports an OutOfMemoryError, recording is
        // stopped before building the report.
        if (ExceptionUtils.hasSpecificException(throwable, OutOfMemoryError.class)) {
            getInstance().stopRecordingSafely(true);
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), throwable, true);
        crashInfo.uuid = JalvibexCore.getInstance().getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // Handled exceptions become Error issues titled "Handled " plus the exception name, with
        // Medium severity. No screenshot is attached, and sendReport restarts recording
        // afterwards.
        SendBundleInfo info = new SendBundleInfo(
                JalvibexCore.getInstance().getNoVideoReason(),
                "Handled " + crashInfo.exception.name,
                crashInfo.exception.reason,
                IssueSeverity.Medium,
                labels);

        info.Type = IssueType.Error;
        info.CrashInfo_2 = crashInfo;
        info.Email = JalvibexCore.getInstance().getStoredPath();

        getInstance().sendReport(info, false);
    }

    /**
     * Entry for exceptions that arrive as ExceptionInfo rather than a Throwable. managed picks
     * between the Error and Crash forms, and treatAsHandled is stored on the CrashInfo.
     */
    static void reportException(final CrashInfo.ExceptionInfo exception, final boolean managed, final boolean treatAsHandled, @Nullable final ArrayList<String> labels) {
        if (!getInstance().launched) {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!isVersionSupported()) return;

        Logger.log("API_CALL", "logException() method called", true);

        // The name match is case-insensitive. For example, "System.OutOfMemoryException" matches
        // and stops recording, while "java.lang.OutOfMemoryError" does not contain the substring
        // and does not.
        boolean isOOM = exception.name != null && exception.name.toLowerCase().contains("outofmemoryexception");

        if (isOOM) {
            getInstance().stopRecordingSafely(true);
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exception, managed);
        crashInfo.processAsHandled = treatAsHandled;

        JalvibexCore core = JalvibexCore.getInstance();
        crashInfo.uuid = core.getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // Example: name "Foo" with managed=true gives the title "Handled Foo", Medium severity and
        // an Error issue. With managed=false it gives "Foo", the config's default severity and a
        // Crash issue.
        String title = managed ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;
        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(),
                title,
                crashInfo.exception.reason,
                managed ? IssueSeverity.Medium : core.getReportConfig().getDefaultSeverity(),
                labels);

        info.Type = managed ? IssueType.Error : IssueType.Crash;
        info.CrashInfo_2 = crashInfo;
        info.Email = core.getStoredPath();

        getInstance().sendReport(info, false);
    }

    /**
     * Null or empty names are ignored, and no launched check is made. Tracker failures, including
     * OutOfMemoryError, are logged instead of thrown.
     */
    public static void addSecureActivity(@NonNull String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return;
        }

        Logger.log("API_CALL", "addSecureActivity() method called for " + className, true);

        try {
            getInstance().activityTracker.addSecureActivity(className);
        }
        catch (Exception | OutOfMemoryError e) {
            Logger.logError(logTag, "Failed to add secure activity with name " + className, e);
        }
    }

    public static void removeSecureActivity(@NonNull String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return;
        }

        Logger.log("API_CALL", "removeSecureActivity() method called for " + className, true);

        try {
            getInstance().activityTracker.removeSecureActivity(className);
        }
        catch (Exception | OutOfMemoryError e) {
            Logger.logError(logTag, "Failed to remove secure activity with name " + className, e);
        }
    }

    /**
     * Null or empty names return false without asking the tracker.
     */
    public static boolean isSecureActivity(@NonNull String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return false;
        }

        return getInstance().activityTracker.isSecureActivity(className);
    }

    /**
     * Only flips JalvibexCore's paused flag. The recording state machine and its modules are not
     * touched here.
     */
    public static void pause() {
        if (getInstance().launched) {
            Logger.log("API CALL", "pause() method called", true);

            JalvibexCore.getInstance().setPaused(true);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    public static void resume() {
        if (getInstance().launched) {
            Logger.log("API CALL", "resume() method called", true);

            JalvibexCore.getInstance().setPaused(false);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    /**
     * No launched check: before launch this reflects whatever paused flag JalvibexCore holds.
     */
    public static boolean isResumed() {
        return !JalvibexCore.getInstance().isPaused();
    }

    /**
     * No launched check. The throwable goes to the core crash handler with false as its third
     * argument.
     */
    public static void onUncaughtException(Thread thread, Throwable throwable) {
        if (!isVersionSupported()) return;

        Logger.log("API_CALL", "onUncaughtException() method called", true);

        JalvibexCore.getInstance().getCrashHandler().reportUncaught(thread, throwable, false);
    }

    /**
     * The rectangle methods do not check launched. They change the state tracker's list directly,
     * and getAllSecureRectangles returns the tracker's list.
     */
    public static void addSecureRectangle(Rect rect) {
        Logger.log("API_CALL", "addSecureRectangle() method called for " + rect, true);

        JalvibexCore.getInstance().getStateTracker().addSecureRectangle(rect);
    }

    public static void removeSecureRectangle(Rect rect) {
        Logger.log("API_CALL", "removeSecureRectangle() method called for " + rect, true);

        JalvibexCore.getInstance().getStateTracker().removeSecureRectangle(rect);
    }

    public static void removeAllSecureRectangles() {
        Logger.log("API_CALL", "removeAllSecureRectangles() method called", true);

        JalvibexCore.getInstance().getStateTracker().removeAllSecureRectangles();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexCore.getInstance().getStateTracker().getSecureRectangles();
    }

    /**
     * No launched check, unlike addSecureWebView. false is passed as the second argument of the
     * state tracker's addSecureView.
     */
    public static void addSecureView(View view) {
        Logger.log("API_CALL", "addSecureView() method called", true);

        JalvibexCore.getInstance().getStateTracker().addSecureView(view, false);
    }

    /**
     * Unlike the other secure-view calls, this one requires launched and only logs a warning
     * otherwise.
     */
    public static void addSecureWebView(WebView webView) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "addSecureWebView() method called", true);

            JalvibexCore.getInstance().getStateTracker().addSecureWebView(webView);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    /**
     * A null activity returns false. Otherwise the result is the state tracker's answer for
     * inflating and securing that layout's views.
     */
    public static boolean addSecureViews(@LayoutRes int resourceId, @NonNull Activity activity) {
        if (activity == null) {
            return false;
        }

        Logger.log("API_CALL", "addSecureViews() method called for layoutId: " + resourceId, true);

        return JalvibexCore.getInstance().getStateTracker().addSecureViews(resourceId, activity);
    }

    public static void removeSecureView(View view) {
        Logger.log("API_CALL", "removeSecureView() method called", true);

        JalvibexCore.getInstance().getStateTracker().removeSecureView(view);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        Logger.log("API_CALL", "setNetworkEventFilter() method called with " + nullState(filter) + " filter", true);

        NetworkLogger.getInstance().setFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {
        Logger.log("API_CALL", "setLogFilter() method called with " + nullState(filter) + " filter", true);

        LogCollector.getInstance().setFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        LifecycleEventDispatcher.getInstance().setListener(listener);
    }

    /**
     * Reports copy getStoredPath() into their Email field, which is also what getEmail() returns.
     */
    public static void setEmail(final String email) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "setEmail() method called with parameter: " + email, true);

            JalvibexCore.getInstance().storeResource(email);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.setEmail()");
        }
    }

    public static String getEmail() {
        if (getInstance().launched) {
            return JalvibexCore.getInstance().getStoredPath();
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.getEmail()");
            return null;
        }
    }

    /**
     * Only whether the value is null is logged, not the value itself. clearAttribute passes null
     * for the same name.
     */
    public static void setAttribute(final String name, final Object value) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "setAttribute() method called for name: " + name + "; value: " + nullState(value), true);

            JalvibexCore.getInstance().setAttribute(name, value);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.setAttribute()");
        }
    }

    public static void clearAttribute(final String name) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "clearAttribute() method called for name: " + name, true);

            JalvibexCore.getInstance().setAttribute(name, null);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.clearAttribute()");
        }
    }

    /**
     * Returns null both before launch and for names that have no value, so the two cases cannot be
     * told apart from the result.
     */
    public static Object getAttribute(final String name) {
        if (getInstance().launched) {
            return JalvibexCore.getInstance().getAttribute(name);
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.getAttribute()");
            return null;
        }
    }

    public static void clearAllAttributes() {
        if (getInstance().launched) {
            Logger.log("API_CALL", "clearAllAttributes() method called", true);

            JalvibexCore.getInstance().clearAttributes();
        }
        else {
            android.util.Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.clearAllAttributes()");
        }
    }


    /**
     * No launched check. The provider goes to SendBundleManager for building attachments, and null
     * is accepted.
     */
    public static void setReportAttachmentsProvider(ReportAttachmentsProvider reportAttachmentsProvider) {
        Logger.log("API_CALL", "setReportAttachmentsProvider() method called with parameter: " + nullState(reportAttachmentsProvider), true);

        SendBundleManager.getInstance().setAttachmentsProvider(reportAttachmentsProvider);
    }

    /**
     * Stops recording synchronously, persists the stop and restart-on-launch flags, then marks the
     * SDK unlaunched. Those flags enable createReport() and upload(ExtendedReport), and they make
     * the next prepareLaunch force a restart with bundle cleanup.
     */
    public static void stop() {
        if (!getInstance().launched) {
            return;
        }

        try {
            getInstance().stopRecordingSafely(true);

            JalvibexCore core = JalvibexCore.getInstance();

            core.getResourceStore().setStopMethodCalled(true);
            core.getResourceStore().setRestartOnLaunch(true);
        }
        catch (Exception | OutOfMemoryError e) {
            Logger.logError(logTag, "stop() method failed", e);
        }

        // Runs outside the try, so launched becomes false even when persisting the flags failed.
        Jalvibex jalvibex = getInstance();
        jalvibex.launched = false;
    }

    public static void relaunch() {
        relaunch((HashMap<String, Object>)null);
    }

    /**
     * The LaunchOptions object is stored in JalvibexCore before the map form is handed to
     * relaunch.
     */
    public static void relaunch(LaunchOptions launchOptions) {
        JalvibexCore.getInstance().setLaunchOptions(launchOptions);
        relaunch(launchOptions == null ? null : launchOptions.toMap());
    }

    /**
     * Relaunch needs the application kept by an earlier launch. It passes JalvibexCore's
     * getSessionId() as the token.
     */
    public static void relaunch(HashMap<String, Object> options) {
        // Only checks that appRef was set. stop() then clears launched, so the following launch
        // repeats the full first-time initialization.
        if (getInstance().appRef == null) {
            android.util.Log.w(className, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        Logger.log("API_CALL", "relaunch() method called", true);

        stop();
        Jalvibex.launch(getInstance().appRef.get(), JalvibexCore.getInstance().getSessionId(), options);
    }

    /**
     * Returns null when the resource store does not exist yet, for example before launch.
     */
    public static String getDeviceId() {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getResourceStore();
        return prefs == null ? null : prefs.getAppId();
    }

    /**
     * Works only after stop(): config and store must exist and stopMethodCalled must be true,
     * otherwise it returns null. The report gets a Bug type, the default report severity and the
     * current screenshot bitmap.
     */
    public static ExtendedReport createReport() {
        Logger.log("API_CALL", "createReport() method called", true);

        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getReportConfig() == null || core.getResourceStore() == null) {
            return null;
        }

        if (!core.getResourceStore().getStopMethodCalled()) {
            return null;
        }

        try {
            return new ExtendedReport(IssueType.Bug,
                    core.getReportConfig().getDefaultReportSeverity(),
                    core.getScreenshotBitmap());
        }
        catch (Exception e) {
            Logger.logError(logTag, "createReport() method failed", e);
        }

        return null;
    }

    /**
     * A screenshot on the report is also stored in the screenshot store. ReportAttachments decides
     * whether it counts as independent of the video.
     */
    private static void attachReportScreenshot(final SendBundleInfo info, final ExtendedReport report) {
        if (report.getScreenshot() != null) {
            info.ScreenshotAttrs_2 = new ScreenshotAttrs(report.getScreenshot(), ReportAttachments.isScreenshotIndependent(report));
            JalvibexCore.getInstance().getScreenshotStore().storeScreenshot(report.getScreenshot());
        }
    }

    /**
     * Requires the stopped state: launched false and stopMethodCalled true, otherwise it warns and
     * returns false. Clearing the flag lets each stop() yield one upload. sendAndRestart runs with
     * restart=false, so recording stays off until the next launch.
     */
    public static boolean upload(ExtendedReport report) {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexPreferences prefs = core.getResourceStore();
        if (prefs == null) return false;

        if (!isVersionSupported()) return false;

        if (getInstance().launched || !core.getResourceStore().getStopMethodCalled()) {
            android.util.Log.w(className, "stopAndGetReport() method must be called first.");
            return false;
        }

        if (report != null) {
            Logger.log("API_CALL", "upload() method called with ExtendedReport parameter", true);

            core.getResourceStore().setStopMethodCalled(false);

            // A report without severity gets the config's default report severity before being
            // copied into the SendBundleInfo.
            if (report.getSeverity() == null) {
                report.setSeverity(core.getReportConfig().getDefaultReportSeverity());
            }

            SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), report);

            info.Email = core.getStoredPath();
            info.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            info.IssueSource.origin = getCallerOrigin();

            attachReportScreenshot(info, report);

            getInstance().sendAndRestart(info, false, false);

            return true;
        }

        return false;
    }

    /**
     * Writes true to the stored screen-capture permission flag.
     */
    public static void resetVideoCapturePermissionDecision() {
        JalvibexCore.getInstance().getResourceStore().setScreenCapturePermissionGranted(true);
    }

    private final ScreenCaptureController.ScreenCaptureListener screenCaptureListener = new ScreenCaptureController.ScreenCaptureListener() {
        // Called when screen capture has started. It finishes the state machine, completes or
        // undoes a pending stop, and starts shake detection and the notification.
        @Override
        public void onRecordingStarted(final boolean started) {
            JalvibexCore core = JalvibexCore.getInstance();
            // RecordingNotStarted is set by restart(). It is cleared only here, once capture has
            // actually begun, so later reports do not carry it.
            if (core.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                core.setNoVideoReason(NoVideoReason.Unknown);
            }
            synchronized (lock) {
                // A device without identity gets one here, and a new SendBundleManager session is
                // created for it.
                if (DeviceIdentityHelper.hasNoIdentity(core.getResourceStore())) {
                    DeviceIdentityHelper.ensureDeviceIdentity(core);
                    SendBundleManager.getInstance().createSession();
                }

                // The old state is read before setState, because a stop requested during startup
                // is visible only as PauseRequested.
                RecordingState oldState = state;
                setState(RecordingState.ScreenCaptureResumeFinished);

                // A stop() that arrived while capture was starting is completed now. With the
                // state at ScreenCaptureResumeFinished, stopRecording goes straight to
                // releaseRecording.
                if (oldState == RecordingState.PauseRequested) {
                    stopRecordingSafely(true);
                }
                else {
                    if (getApplication() != null) {
                        if (JalvibexCore.getInstance().getReportConfig().getEnabledRuntime()) {
                            SensorManager mgr = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
                            shakeDetector.start(mgr);
                        }
                        updateNotification();
                    }
                }
            }

            // Runs outside lock. The Unity adapter is told of the start only when the wrapper type
            // is "unity".
            if (JalvibexCore.getInstance().isWrapperType("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(started);
            }
        }
    };

    /**
     * Attached only when the config's screenshot flag is on. It stops recording, queues a Crash
     * bundle with video info, resets the screenshot store, and sets the flag that makes the next
     * launch dispatch RelaunchedAfterCrash.
     */
    private final CrashCallbacks.CrashListener crashListener = new CrashCallbacks.CrashListener() {
        @Override
        public void onCrash(CrashInfo crashInfo) {
            stopRecordingSafely(true);

            JalvibexCore core = JalvibexCore.getInstance();

            crashInfo.uuid = core.getUuid();

            SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(),
                    crashInfo.exception.name,
                    crashInfo.exception.reason,
                    core.getReportConfig().getDefaultSeverity());

            info.Type = IssueType.Crash;
            info.CrashInfo_2 = crashInfo;
            info.Email = core.getStoredPath();

            sendBundle(info, true);

            core.getScreenshotStore().reset();
            core.getResourceStore().setApplicationCrashObserved(true);
        }
    };

    private static String nullState(Object object) {
        return object == null ? "null" : "not null";
    }

    /**
     * Drops every event until launched. "app_state" values are parsed on the main thread; a null
     * or unparsable value throws inside the try and is only logged.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String name, final Object value) {
            if (!launched) {
                return;
            }

            if ("app_state".equals(name)) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EventLogger.AppState state = EventLogger.AppState.fromString(value.toString());
                            onAppStateChanged(state);
                        }
                        catch (Exception | OutOfMemoryError e) {
                            Logger.logError(logTag, "Failed to handle app state change.", e);
                        }
                    }
                });
            }
        }
    };

    /**
     * refreshBundles marks the current screenshot generation for cleanup. restart() then clears
     * video info and starts over, while the other branch resumes with the given activity.
     */
    private void handleLaunchFlags(final LaunchFlags flags, final Activity activity) {
        if (flags.refreshBundles) {
            SendBundleManager.getInstance().addCleanupGeneration(JalvibexCore.getInstance().getScreenshotStore().getGeneration());
        }

        if (flags.restart) {
            restart();
        } else {
            resumeRecording(activity);
        }
    }

    /**
     * Combines several stored conditions into LaunchFlags. Each check can only switch a flag on,
     * so any single condition is enough to force a restart.
     */
    private LaunchFlags prepareLaunch() {
        LaunchFlags flags = new LaunchFlags(false);

        JalvibexCore core = JalvibexCore.getInstance();

        Float videoDensity = core.getVideoInfo().getScreenDensity();
        Float deviceDensity = core.getDeviceInfo().getScreenDensity(getApplication());

        // Example: recorded video density 2.0 and device density 3.0 set restart and
        // refreshBundles. A null video density, meaning nothing recorded yet, skips the check.
        if (videoDensity != null && !deviceDensity.equals(videoDensity)) {
            Logger.log(logTag, "Restart on dp changed.", true);
            flags.restart = true;
            flags.refreshBundles = true;
        }

        boolean identityNeedsClearing = DeviceIdentityHelper.needsIdentityRefresh(core);
        String previousVersion = core.getResourceStore().getLastVersion();
        String currentVersion = "1.18.0";
        boolean versionChanged = !ObjectUtils.equals(previousVersion, currentVersion);
        // A needed identity refresh or a changed SDK version clears screenshots, cleans the
        // preferences and clears device identity before forcing a restart.
        if (identityNeedsClearing || versionChanged) {
            core.getScreenshotStore().clear();
            core.getResourceStore().clean();
            DeviceIdentityHelper.clearDeviceIdentity(core);
            flags.restart = true;
        }

        if (versionChanged) {
            Logger.log(logTag, MessageFormat.format("Jalvibex version changed from {0} to {1}",
                    previousVersion, currentVersion), true);

            // On a version change, the session error code is reset to 0 and the current version is
            // stored, so the next launch with the same version sees no change.
            core.getResourceStore().setSpecialSessionErrorCode(0);
            core.getResourceStore().setLastVersion(currentVersion);
        }
        else if (core.isStoreIntact()) {
            android.util.Log.w(className,
                    MessageFormat.format("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                            previousVersion));
        }
        if (identityNeedsClearing) {
            Logger.log(logTag, "Restored from backup", true);
        }

        // A preceding stop() requests a restart and bundle cleanup. Both persisted flags are
        // cleared by startJalvibex after the decision has been made.
        if (core.getResourceStore().getStopMethodCalled()) {
            flags.restart = true;
            flags.refreshBundles = true;
        }

        if (core.getResourceStore().getRestartOnLaunch()) {
            flags.restart = true;
        }

        return flags;
    }

    /**
     * When density has changed, the stored density is updated before returning true, so the next
     * call returns false until density changes again.
     */
    private boolean restartOnDpChange() {
        if (JalvibexCore.getInstance().getDeviceInfo().isDensityChanged(getApplication())) {
            Logger.log(logTag, "Restart on dp changed.", true);
            JalvibexCore.getInstance().getDeviceInfo().updateDensity(getApplication());
            return true;
        }

        return false;
    }

    /**
     * Report paths that should resume recording go through here. A restart is always posted
     * afterwards.
     */
    private void sendReport(SendBundleInfo sendBundleInfo, boolean attachScreenshot) {
        sendAndRestart(sendBundleInfo, attachScreenshot, true);
    }

    /**
     * Stops with screenCaptureDenied false, so the capture reference is kept and the view tree may
     * be reported. The bundle is saved with video info, and any restart is posted to the main
     * thread with its errors logged.
     */
    private void sendAndRestart(final SendBundleInfo sendBundleInfo, boolean attachScreenshot, boolean restart) {
        stopRecordingSafely(false);

        if (attachScreenshot) {
            attachScreenshot(sendBundleInfo);
        }

        sendBundle(sendBundleInfo, true);

        if (restart) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        restart();
                    }
                    catch (Exception | OutOfMemoryError e) {
                        Logger.logError(logTag, "Failed to restart.", e);
                    }
                }
            });
        }
    }

    /**
     * A null bitmap leaves the info without screenshot attributes. Otherwise the bitmap is
     * recycled right after the store call.
     */
    private static void attachScreenshot(final SendBundleInfo sendBundleInfo) {
        Bitmap screenshotBitmap = JalvibexCore.getInstance().getScreenshotBitmap();
        if (screenshotBitmap != null) {
            sendBundleInfo.ScreenshotAttrs_2 = new ScreenshotAttrs(screenshotBitmap, false);
            JalvibexCore.getInstance().getScreenshotStore().storeScreenshot(screenshotBitmap);
            screenshotBitmap.recycle();
        }
    }

    /**
     * Holds lock so the reset steps and the resume request run as one unit with respect to the
     * state machine.
     */
    private void restart() {
        Logger.debug(logTag, "restart");

        synchronized (lock) {
            JalvibexCore core = JalvibexCore.getInstance();

            // Only an unstable no-video reason is replaced. Stable ones such as InstantApp or
            // UnsupportedDevice survive restarts.
            if (!core.getNoVideoReason().isStable()) {
                core.setNoVideoReason(NoVideoReason.RecordingNotStarted);
            }

            // Clearing video info starts a new recording; resumeRecording then writes the current
            // screen density back into it.
            core.getVideoInfo().clear();

            setCaptureEnabled(true);

            core.getScreenshotStore().reset();

            resumeWithActivity();

            LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Started);
        }
    }

    private void setCaptureEnabled(boolean enabled) {
        JalvibexCore.getInstance().getEventLogger().setEnabled(enabled);
    }

    /**
     * A first activity created from saved state does not enable capture here. onActivityCreated
     * also disables capture for restored activities.
     */
    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                ScreenCaptureController.getInstance().setEnabled(true);
            }
        }
    };

    /**
     * Uses the weakly held last activity, which may be null. startScreenCapture then decides
     * whether capture can start without one.
     */
    private void resumeWithActivity() {
        resumeRecording(getLastActivity());
    }

    private Activity getLastActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (lock) {
                if (savedInstanceState != null) {
                    ScreenCaptureController.getInstance().setEnabled(false);
                }

                if (state == RecordingState.ListenersResumed ||
                    state == RecordingState.WaitingForStoragePermission ||
                    state == RecordingState.ScreenCaptureResumeStarted) {
                    resumeRecording(activity);
                    activityStarted = true;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only fills an empty reference here. onActivityResumed always overwrites it, so the
            // resumed activity wins.
            if (getLastActivity() == null) {
                activityRef = new WeakReference<>(activity);
            }

            if (JalvibexCore.getInstance().getEventStore() != null) JalvibexCore.getInstance().getEventStore().onActivityStarted(activity);

            JalvibexCore core = JalvibexCore.getInstance();

            synchronized (lock) {
                // Resumes only when onActivityCreated did not already do so. Mid-start states
                // resume directly. Otherwise a pending-report flag left set is cleared so
                // recording can resume, provided capture is not blocked.
                if (!activityStarted) {
                    if (state == RecordingState.ListenersResumed ||
                        state == RecordingState.WaitingForStoragePermission ||
                        state == RecordingState.ScreenCaptureResumeStarted) {
                        resumeRecording(activity);
                    } else {
                        if (!core.getCaptureState().isBlocked() && videoEnabled) {
                            setVideoEnabled(false);
                            resumeRecording(activity);
                        }
                    }
                }
                // Once capture is fully running, each started activity refreshes the notification.
                if (state == RecordingState.ScreenCaptureResumeFinished) {
                    updateNotification();
                }
            }

            core.getRemoteConfig().getActivityCallbacks().onActivityStarted(activity);

            // The state tracker is told of every started activity so secure views can follow the
            // visible screen.
            if (JalvibexCore.getInstance().getStateTracker() != null) {
                JalvibexCore.getInstance().getStateTracker().trackActivity(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The resumed activity always becomes the last activity, which report screens and
            // resumeWithActivity then use.
            activityRef = new WeakReference<>(activity);
            if (JalvibexCore.getInstance().getEventStore() != null) JalvibexCore.getInstance().getEventStore().onActivityResumed(activity);
            if (screenCapture != null) {
                screenCapture.getActivityCallbacks().onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (JalvibexCore.getInstance().getEventStore() != null) JalvibexCore.getInstance().getEventStore().onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            JalvibexCore core = JalvibexCore.getInstance();
            if (core.getEventStore() != null) core.getEventStore().onActivityStopped(activity);
            if (screenCapture != null)screenCapture.getActivityCallbacks().onActivityStopped(activity);

            synchronized (lock) {
                activityStarted = false;
            }

            if (activityTracker != null && activityTracker.getActivityCount() == 0) {
                core.getNotificationController().hide(getApplication());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // startScreenCapture does not start capture for a usable permission activity. When
            // that activity goes away mid-resume, the resume is retried with the last activity.
            synchronized (lock) {
                if (activity instanceof RequestPermissionsActivity &&
                    (state == RecordingState.ListenersResumed ||
                    state == RecordingState.WaitingForStoragePermission ||
                    state == RecordingState.ScreenCaptureResumeStarted)) {
                    resumeWithActivity();
                }
            }
        }
    };

    /**
     * Starts every module and marks ListenersResumed. Unlike resumeRecording, it neither starts
     * the crash handler nor begins screen capture.
     */
    void resumeListeners(boolean clearDatabase) {
        for (EventModule module : listeners) {
            module.start();
        }

        setState(RecordingState.ListenersResumed);
    }

    private void resumeRecording(final Activity activity) {
        // Always posted to the main thread and run under lock, so the capture start and state
        // changes happen on one thread in order.
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        JalvibexCore core = JalvibexCore.getInstance();
                        DeviceInfoProvider deviceInfo = core.getDeviceInfo();

                        // Density is recorded before the early return, so prepareLaunch and
                        // restartOnDpChange compare against the latest screen.
                        core.getVideoInfo().setScreenDensity(deviceInfo.getScreenDensity(getApplication()));

                        // Already fully recording: nothing else to do, which makes repeated resume
                        // requests harmless.
                        if (state == RecordingState.ScreenCaptureResumeFinished) {
                            return;
                        }

                        core.updateDiskMemoryLevel(true);

                        DiskMemoryLevel diskMemoryLevel = core.getDiskMemoryLevel();
                        // Low disk replaces the no-video reason only when the current reason is
                        // not stable.
                        if (diskMemoryLevel != DiskMemoryLevel.Normal && !core.getNoVideoReason().isStable()) {
                            core.setNoVideoReason(NoVideoReason.LowDiskMemory);
                        }

                        // Modules are started only from Paused, PauseRequested or
                        // WaitingForStoragePermission. ListenersResumed and
                        // ScreenCaptureResumeStarted already have them running, so a retry does
                        // not start them twice.
                        if (state != RecordingState.ListenersResumed && state != RecordingState.ScreenCaptureResumeStarted) {
                            for (EventModule module : listeners) {
                                module.start();
                            }

                            if (crashHandler != null) {
                                crashHandler.start();
                            }

                            setState(RecordingState.ListenersResumed);
                        }

                        startScreenCapture(activity);
                    }
                    catch (OutOfMemoryError | Exception e) {
                        Logger.logError(logTag, "Failed to start", e);
                    }
                }
            }
        });
    }

    private void startScreenCapture(Activity activity) {
        // A repeated launch's service mode takes effect here, on the next capture start, and is
        // applied only once.
        if (pendingLaunch != null) {
            JalvibexCore.getInstance().setServiceMode(pendingLaunch.serviceMode);
            pendingLaunch = null;
        }

        InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoRecordingMode();
        boolean captureVideo = videoMode.hasVideo();
        // Video modes need an activity. Without one the state stays at ListenersResumed, and later
        // activity callbacks complete the start.
        if (activity == null && captureVideo) {
            return;
        }

        // The SDK's own activities, listed in JalvibexCore.activityClasses, and transparent
        // activities in video mode are never used to start capture.
        if (activity != null && JalvibexCore.activityClasses.contains(activity.getClass())) {
            return;
        }

        if (captureVideo && ActivityUtils.isTransparentActivity(activity)) {
            return;
        }

        // Set before start() is called, so a stop arriving before onRecordingStarted becomes
        // PauseRequested instead of releasing a capture that is still starting.
        setState(RecordingState.ScreenCaptureResumeStarted);

        screenCapture = ScreenCaptureController.getInstance();
        screenCapture.addListener(screenCaptureListener);
        // Capture is not started for a usable permission activity, when the permission activity is
        // ignored by the tracker, or when the application is gone. The state then stays at
        // ScreenCaptureResumeStarted, which onActivityDestroyed retries.
        boolean isPermissionActivity = (activity instanceof RequestPermissionsActivity) && ViewUtils.canBeUsed(activity);
        if (getApplication() != null && !activityTracker.isIgnoredActivity(RequestPermissionsActivity.class) && !isPermissionActivity) {
            screenCapture.start(activity, JalvibexCore.getInstance().getVideoInfo(), videoMode);
        }
    }

    private Application getApplication() {
        return appRef == null ? null : appRef.get();
    }

    /**
     * Package-private entry for other SDK parts. It calls stopRecording directly, without moving
     * to the main thread.
     */
    static void pauseRecording(final boolean screenCaptureDenied) {
        getInstance().stopRecording(screenCaptureDenied);
    }

    private void stopRecordingSafely(final boolean screenCaptureDenied) {
        // On the main thread the stop runs inline. Elsewhere it is posted, and the caller waits up
        // to 3 seconds for it; after a timeout or an interrupt the caller goes on while the stop
        // may still run later.
        if (MainThreadExecutor.isMainThread()) {
            stopRecording(screenCaptureDenied);
        }
        else {
            final Semaphore semaphore = new Semaphore(0);

            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    stopRecording(screenCaptureDenied);

                    semaphore.release();
                }
            });

            try {
                semaphore.tryAcquire(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    private void stopRecording(boolean screenCaptureDenied) {
        synchronized (lock) {
            // A stop during startup only sets PauseRequested, and onRecordingStarted or a
            // foreground change settles it. A running capture is released. From Paused or
            // PauseRequested nothing changes, yet Stopped is still dispatched.
            if (state == RecordingState.ListenersResumed ||
                state == RecordingState.WaitingForStoragePermission ||
                state == RecordingState.ScreenCaptureResumeStarted) {
                setState(RecordingState.PauseRequested);
            }
            else if (state == RecordingState.ScreenCaptureResumeFinished) {
                releaseRecording(screenCaptureDenied);
            }
        }

        Logger.log(logTag, "Recording stopped", true);
        LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Stopped);
    }

    private void releaseRecording(boolean isScreenCaptureDenied) {
        // Releases in the reverse order of the resume: notification, shake detection, optional
        // view-tree report, capture, modules, crash handler, and finally the Paused state.
        // shakeDetector must already exist, which launch ensures.
        if (getApplication() != null) {
            JalvibexCore.getInstance().getNotificationController().hide(getApplication());
        }

        shakeDetector.stop();

        // The view tree of the last activity is reported only when capture was not denied and the
        // config's microphone flag is on.
        boolean needReport = !isScreenCaptureDenied && JalvibexCore.getInstance().getReportConfig().getRecordMicrophone();
        if (needReport) {
            Activity activity = activityRef == null ? null : activityRef.get();
            if (activity != null) {
                ViewTreeCollector.getInstance().reportActivity(activity);
            }
        }

        stopScreenCapture(isScreenCaptureDenied);

        for (EventModule module : listeners) {
            module.stop();
        }

        if (crashHandler != null) {
            crashHandler.stop();
        }

        setState(RecordingState.Paused);
    }

    /**
     * Only a denial drops the controller reference. The next startScreenCapture fetches the
     * singleton again and re-adds the listener.
     */
    private void stopScreenCapture(boolean isScreenCaptureDenied) {
        if (screenCapture != null) {
            screenCapture.stop(isScreenCaptureDenied);
            if (isScreenCaptureDenied) {
                screenCapture = null;
            }
        }
    }

    private void onAppStateChanged(EventLogger.AppState state) {
        JalvibexCore core = JalvibexCore.getInstance();

        // In service mode only the service-started flag is set, and recording is left as it is for
        // both directions.
        if (core.isServiceMode()) {
            core.setServiceStarted(true);
            return;
        }

        JalvibexPreferences store = core.getResourceStore();

        if (state != EventLogger.AppState.Background) {
            core.setServiceStarted(false);

            // A pending report screen keeps recording stopped. sendStoredReport or
            // cancelPendingReport restarts it.
            if (videoEnabled) {
                return;
            }

            boolean stopRequested = false;

            // Example: stop() during ListenersResumed leaves PauseRequested with previousState
            // ListenersResumed. Coming to the foreground restores ListenersResumed and continues
            // to resume. Had previousState been ScreenCaptureResumeStarted, it returns and lets
            // the pending capture start finish.
            synchronized (lock) {
                if (this.state == RecordingState.PauseRequested) {
                    setState(previousState);
                    stopRequested = true;
                }

                if (this.state != RecordingState.Paused &&
                        !(stopRequested && (this.state == RecordingState.ListenersResumed || this.state == RecordingState.WaitingForStoragePermission))) {
                    return;
                }
            }

            Long timestamp = store.getGoToBackgroundTimestamp();
            // No stored timestamp means no tracked background period, so recording simply resumes.
            if (timestamp == null) {
                resumeWithActivity();
                return;
            }

            store.clearGoToBackgroundTimestamp();

            // Example: backgrounded at 10,000 ms and back at 75,500 ms gives 65 s. A restart
            // happens if that exceeds the value from getVideoHeight() or if density changed;
            // otherwise recording resumes.
            int secondsInBackground = (int)((System.currentTimeMillis() - timestamp) / 1000);

            if (restartOnDpChange() || secondsInBackground > core.getReportConfig().getVideoHeight()) {
                // The current screenshot generation is marked for cleanup before restart() resets
                // the store.
                int cleanupGeneration = core.getScreenshotStore().getGeneration();
                SendBundleManager.getInstance().addCleanupGeneration(cleanupGeneration);

                restart();
            }
            else {
                resumeWithActivity();
            }
        }
        else {
            // Going to the background sets the service-started flag. Without a pending report, the
            // timestamp is stored and everything is released as denied, which drops the capture
            // reference and skips the view-tree report. With a pending report, only the dispatcher
            // and capture stop.
            core.setServiceStarted(true);

            if (!videoEnabled) {
                store.setGoToBackgroundTimestamp(System.currentTimeMillis());

                releaseRecording(true);
            }
            else {
                core.getEventDispatcher().stop();
                stopScreenCapture(true);
            }
        }
    }

    /**
     * Setting the same state is a no-op, so previousState changes only on real transitions and the
     * rollback in onAppStateChanged stays meaningful.
     */
    private void setState(final RecordingState state) {
        if (this.state == state) {
            return;
        }

        previousState = this.state;
        this.state = state;

        Logger.debug(logTag, "change state to " + state);
    }

    private void registerListeners(Application app, Activity activity) {
        // Each module is added behind its own guard, so relaunches do not duplicate entries. The
        // order of adds is the order of starting, stopping and trace merging.
        JalvibexCore core = JalvibexCore.getInstance();

        if (core.getEventDispatcher() == null) {
            EventDispatcher dispatcher = new EventDispatcher(app);
            core.setEventDispatcher(dispatcher);
            listeners.add(dispatcher);
        }

        // The tracker is registered with the application only once, because its callbacks stay set
        // after the first launch.
        if (activityTracker.getActivityCallbacks() == null) {
            activityTracker.setActivityCallbacks(activityCallbacks);
            activityTracker.setActivity(activity);
            app.registerActivityLifecycleCallbacks(activityTracker);
            listeners.add(activityTracker);

            core.setActivityTracker(activityTracker);
        }

        // An EventStore exists only when the recording mode includes video.
        if (core.getEventStore() == null) {
            if (core.getVideoRecordingMode().hasVideo()) {
                EventStore eventStore = new EventStore();
                core.setEventStore(eventStore);
                listeners.add(eventStore);
            }
        }

        // The log collector and the network logger are added only when their config flags
        // (ShowNotification and Verbose respectively) are on.
        if (logCollector == null && core.getReportConfig().getShowNotification()) {
            logCollector = LogCollector.getInstance();
            listeners.add(logCollector);
        }

        if (!NetworkLogger.getInstance().isStarted() && core.getReportConfig().getVerbose()) {
            NetworkLogger.getInstance().start();
            listeners.add(NetworkLogger.getInstance());
        }

        if (!listeners.contains(core.getFeedbackManager())) {
            listeners.add(core.getFeedbackManager());
        }
    }

    /**
     * Persisted so that a new process can restore the pending-report state at launch.
     */
    private void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        JalvibexCore.getInstance().getResourceStore().setSendBundleDialogShown(enabled);
    }

    private void sendBundle(SendBundleInfo info, boolean saveBundle) {
        uploadBundle(info, saveBundle, true);
    }

    private void uploadBundle(SendBundleInfo info, boolean saveBundle, boolean videoInfoIncluded) {
        // Identity is ensured before the bundle is queued, matching what onRecordingStarted does
        // when capture begins.
        if (DeviceIdentityHelper.hasNoIdentity(JalvibexCore.getInstance().getResourceStore())) {
            DeviceIdentityHelper.ensureDeviceIdentity(JalvibexCore.getInstance());
        }

        // The generation is read before flushing, and the bundle or its cleanup is tied to it.
        // Flushing logs and events first puts them into the stored data.
        int cleanupGeneration = JalvibexCore.getInstance().getScreenshotStore().getGeneration();

        if (logCollector != null) {
            logCollector.flush();
        }

        JalvibexCore.getInstance().getEventLogger().flush();

        // saveBundle false queues nothing and only marks the generation for cleanup, which is how
        // a cancelled report discards its data.
        if (saveBundle) {
            info.VideoInfo = videoInfoIncluded ? new CompositeVideoInfo(JalvibexCore.getInstance().getVideoInfo()) : new CompositeVideoInfo();
            SendBundleManager.getInstance().addBundle(info, cleanupGeneration);
        }
        else {
            SendBundleManager.getInstance().addCleanupGeneration(cleanupGeneration);
        }
    }

    //--------------------------------------------------------------------------------
    // Handling user actions from SendBundleActivity
    //--------------------------------------------------------------------------------

    /**
     * Pauses recording while the report screen is shown; otherwise hides the notification.
     */
    static boolean hideNotification(Context context) {
        // Stops and marks a report pending only when launched and the state is neither
        // ListenersResumed nor WaitingForStoragePermission. The return value tells the caller
        // whether that happened.
        Jalvibex jalvibex = getInstance();
        if (jalvibex.launched && jalvibex.state != RecordingState.ListenersResumed && jalvibex.state != RecordingState.WaitingForStoragePermission) {
            jalvibex.stopRecordingSafely(false);
            jalvibex.setVideoEnabled(true);

            return true;
        }
        else {
            Logger.debug(logTag, "Hide notification from onSendBundleActivityStarted() method");
            JalvibexCore.getInstance().getNotificationController().hide(context);
        }

        return false;
    }

    /**
     * Acts only when a report is pending. The stored data is discarded through a cleanup-only
     * sendBundle, and recording restarts.
     */
    static void cancelPendingReport() {
        if (getInstance().videoEnabled) {
            sendStoredReport(false, null);
        }
    }

    /**
     * Always clears the pending flag and restarts recording. When hasScreenshot is true,
     * sendBundleInfo must be non-null, and its type is forced to Bug.
     */
    static void sendStoredReport(boolean hasScreenshot, SendBundleInfo sendBundleInfo) {
        getInstance().setVideoEnabled(false);

        if (hasScreenshot) {
            sendBundleInfo.Type = IssueType.Bug;

            getInstance().sendBundle(sendBundleInfo, true);
        }
        else {
            getInstance().sendBundle(null, false);
        }

        getInstance().restart();
    }


    //--------------------------------------------------------------------------------
    // Report popup activity
    //--------------------------------------------------------------------------------

    private void startSendBundleActivity(ReportType type, String origin, SendBundleInfo sendBundleInfo) {
        JalvibexCore core = JalvibexCore.getInstance();
        // Blocked capture ignores every report trigger, including shakes and code calls.
        if (core.getCaptureState().isBlocked()) {
            return;
        }

        final Activity activity = getLastActivity();

        // Without a usable last activity the report screen cannot be shown, and recording is left
        // running.
        if (!ViewUtils.canBeUsed(activity)) {
            Logger.warning(logTag, "mLastActivity is not valid in Jalvibex.mShakeListener.hearShake()");
            return;
        }

        // Recording stops before the screen opens, so the bundle covers events up to the trigger.
        stopRecordingSafely(false);


        CreateIssueRequest.Source source = new CreateIssueRequest.Source(type == null ? null : type.toString());
        source.origin = origin;
        Intent intent = SendBundleActivity.getIntent(activity, sendBundleInfo, source);

        LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeReportShown);

        // The pending flag is set only if the activity started, so onAppStateChanged does not
        // resume recording underneath the report screen.
        try {
            activity.startActivity(intent);
            setVideoEnabled(true);
        }
        catch (Exception e) {
            // If the screen cannot open, the report is sent directly: given info or an empty
            // Medium report, type Bug when unset, with a screenshot. sendReport then restarts
            // recording, and a toast tells the user.
            Logger.logError(logTag, "Failed to start SendBundleActivity", e);

            SendBundleInfo info = sendBundleInfo == null ? new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), "", "", IssueSeverity.Medium) : sendBundleInfo;

            if (info.Type == null) {
                info.Type = IssueType.Bug;
            }

            info.Email = JalvibexCore.getInstance().getStoredPath();

            sendReport(info, true);

            Toast.makeText(activity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The event logger gets one composite sink, so app-state handling, bundle bookkeeping and
     * network events all see each logged event.
     */
    private void setupEventSink() {
        EventListener eventSink = new CompositeEventListener(Arrays.asList(
                eventListener,
                SendBundleManager.getInstance().getEventListener(),
                JalvibexCore.getInstance().getNetworkEventListener()));

        JalvibexCore.getInstance().getEventLogger().setEventListener(eventSink);
    }

    /**
     * Shake reports carry no caller origin. Because the detector runs only while capture is fully
     * running, shakes at other times have no effect.
     */
    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            startSendBundleActivity(ReportType.ShakeDevice, null, null);
        }
    };

    /**
     * Returns the first stack frame outside the SDK, as a string, to tag where a report came from.
     * Frames 0 and 1 are always skipped. From index 2 on, every frame whose class starts with
     * com.jalvibex.library is skipped. For frames [.., .., Jalvibex.getCallerOrigin, Jalvibex.upload,
     * MainActivity.onClick], the MainActivity.onClick frame is returned. If only SDK frames
     * remain, the result is null.
     */
    private static String getCallerOrigin() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements != null && elements.length > 2) {
            int index = 2;
            while (index < elements.length && elements[index].getClassName() != null && elements[index].getClassName().startsWith("com.jalvibex.library")) {
                index++;
            }

            if (index < elements.length) {
                return elements[index].toString();
            }
        }

        return null;
    }

    /**
     * A missing key or a null value gives defaultValue. A non-Boolean value throws
     * ClassCastException, which startJalvibex's catch absorbs.
     */
    private static boolean isServiceMode(HashMap<String, Object> options, boolean defaultValue) {
        if (options != null && options.containsKey(Option.ServiceMode)) {
            Boolean serviceModeValue = (Boolean)options.get(Option.ServiceMode);
            return serviceModeValue == null ? defaultValue : serviceModeValue;
        }

        return defaultValue;
    }

    /**
     * Shown only when the config's crash-report flag is on, and either an activity is tracked or
     * the launch came from a still usable activity. This method never hides the notification.
     */
    private void updateNotification() {
        Activity activity = activityRef == null ? null : activityRef.get();
        boolean shouldShowNotification = activityTracker.getActivityCount() > 0 || (launchedFromActivity && ViewUtils.canBeUsed(activity));

        JalvibexCore core = JalvibexCore.getInstance();

        if (core.getReportConfig().getSendCrashReports()) {
            if (shouldShowNotification) {
                core.getNotificationController().show(getApplication());
            }
        }
    }

    /**
     * A UUID from the manifest or the custom setting is used as-is. Otherwise JalvibexCore
     * generates one from the app token.
     */
    private static void storeBuildUuid(String token, String uuid) {
        if (uuid != null) {
            JalvibexCore.getInstance().setUuid(uuid);
        } else {
            JalvibexCore.getInstance().generateUuid(token);
        }
    }

    private static String readBuildUuid(Application application, String token) {
        String uuid = null;
        try {
            // Any exception here, including a missing metaData bundle, leaves uuid null. Execution
            // then falls back to the custom build UUID.
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);

            String tokenFromManifest = info.metaData.getString("com.jalvibex.android.APP_TOKEN");
            // Example: manifest token "abc" with launch token "xyz" only logs a warning, and
            // launch continues with the token given to launch(). A missing manifest token is not
            // reported.
            if (!(tokenFromManifest == null || tokenFromManifest.equals(token))) {
                Logger.warning(logTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            uuid = info.metaData.getString("com.jalvibex.android.BUILD_UUID");
        } catch (Exception e) {

        }

        if (uuid == null) {
            uuid = JalvibexCore.getInstance().getCustomBuildUuid();
        }

        return uuid;
    }

    /**
     * Posted to the main thread because the state tracker walks live views.
     */
    private static void refreshSecureViews() {
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JalvibexCore.getInstance().getStateTracker().refresh();
            }
        });
    }

    /**
     * An intact store is treated as an outdated SDK. Uploads and exception reports then log the
     * stored version and refuse to send.
     */
    private static boolean isVersionSupported() {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.isStoreIntact()) {
            android.util.Log.w(className, MessageFormat.format("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", core.getResourceStore().getLastVersion()));

            return false;
        }

        return true;
    }

    private final TraceProvider traceProvider = new TraceProvider() {
        // Builds a fresh map each call. Module states are merged in listener order, so a later
        // module overrides an earlier one on the same key. Unity traces override module ones, and
        // the disk memory level is added last.
        @Override
        public HashMap<String, TraceEvent> getTraces() {

            HashMap<String, TraceEvent> traces = new HashMap<>();
            for (EventSource source : listeners) {
                HashMap<String, TraceEvent> state = source.getState();
                if (state != null) {
                    traces.putAll(state);
                }
            }

            HashMap<String, TraceEvent> unityTraces = JalvibexUnityAdapter.getEventsState();
            if (unityTraces != null) {
                traces.putAll(unityTraces);
            }

            JalvibexCore.getInstance().addDiskMemoryLevel(traces);

            return traces;
        }
    };
}
