/*
 * Acts as the SDK's central facade. Static public methods check the launched flag and hand work to
 * JalvibexCore, the managers and the coordinators. The one instance runs the recording lifecycle
 * as a state machine guarded by stateLock. launch checks the token and the process, then, the
 * first time only, initializes the core, decides whether to restart, registers components and
 * trace listeners, starts or restarts recording, and starts the modular layer. start posts its
 * work to the ThreadUtils thread, resumes components and then screen capture, and the display
 * callback completes the start; stopRecording goes back toward Paused. A report passes through
 * showReportDialogInternal, the optional fields filter, showDialogForIssueRequest, flushReport,
 * open and the report screen, and onSendBundleActivityResult then submits or discards it through
 * SendBundleManager.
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
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.capture.JalvibexCaptureCoordinator;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.options.Options;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionCoordinator;
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator;
import com.jalvibex.library.options.JalvibexOptionsFactory;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;
import com.jalvibex.library.shared.security.privacy.JalvibexSecureViewsManager;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.reporting.triggers.JalvibexReportingTriggersCoordinator;
import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CollectedDataDeletionEventListener;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueReportingRequestProvider;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.kill.JalvibexProcessExitException;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.TimeConstants;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Singleton. Instance fields live in the one object that getInstance returns. Most public static
 * methods first read its launched flag and only log a warning when the SDK is not launched.
 */
public class JalvibexInternal {

    /**
     * Tag for the logcat messages that tell the app developer about misuse or a launch result;
     * internal diagnostics go through Logger with logTag.
     */
    public static final String simpleName = JalvibexInternal.class.getSimpleName();
    private static final String logTag = simpleName + "e";
    /**
     * Package-visible copy of logTag for other classes in this package.
     */
    static final String LOG_TAG = logTag;

    /**
     * Raw list of started parts, filled only by setupComponents, which checks each kind before
     * adding so a repeat setup adds no duplicates. start and resumeListeners call onStart and
     * finishStop calls onStop, always in insertion order.
     */
    private final ArrayList components = new ArrayList<>();
    /**
     * Created at most once, in setupComponents, and only when the settings enable ANR handling.
     */
    private AnrWatchdog anrWatchdog;
    /**
     * Set by the first launch that reaches initialization. relaunch refuses to run while it is
     * null, and getApplicationRef returns null once the referent is cleared, which keeps
     * startScreenCaptureResume from applying the video mode.
     */
    private WeakReference<Application> appRef;
    /**
     * Exists only when session recording was enabled at first launch. It is started in launch and
     * again by each start from a paused state, and stopped in finishStop.
     */
    private SessionRecorder sessionRecorder;
    /**
     * Written by launch (true at the end of the first-launch block) and by stop (false). Volatile
     * because the public API, the trace listener and the posted runnables read it from different
     * threads.
     */
    private volatile boolean launched;
    /** Set while the modular layer (extensions, coordinators) is started; see launchModular. */
    private volatile boolean modularStarted;
    private boolean launchedFromActivity;
    /**
     * Starts as Paused. Only setState changes it, and the transitions that decide on it run under
     * stateLock.
     */
    private volatile LifecycleState state = LifecycleState.Paused;
    /**
     * Holds the state before the last change. handleAppStateChanged uses it to undo a
     * PauseRequested when the app returns to the foreground.
     */
    private volatile LifecycleState previousState;
    /**
     * Guards state, activityAttached and the pending-start decisions. launchInternal holds it
     * across the whole first-launch block, so activity callbacks that need it wait until launch is
     * done.
     */
    private final Object stateLock = new Object();
    private LogCaptureManager logCollector;
    /**
     * True once onActivityCreated has started recording for the current activity.
     * onActivityStopped clears it. While it is set, onActivityStarted does not call start a second
     * time.
     */
    private boolean activityAttached;
    /**
     * True while an SDK screen (feedback or report) was started from here. setStartedInBackground
     * also stores it in the resource store, and the next launch reads the stored value back
     * through consumeBackgroundFlag. While it is true, launch skips startOrRestartOnLaunch and the
     * screenshot trigger opens no dialog.
     */
    private boolean startedInBackground;
    /**
     * Created once per instance in launch. The display callback starts it only in high-sensitivity
     * mode, and finishStop stops it.
     */
    private ShakeDetector shakeDetector;
    private boolean shakeHandled = false;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile JalvibexInternal instance;

    /**
     * The report currently being composed. It is set by showReportDialogInternal, by
     * onSendBundleActivityStarted or by the report-screen start action, and it is cleared after
     * submit, after discard, or when the report screen fails to start.
     */
    private IssueReportingRequest pendingRequest;
    private ReportFieldsFilter reportFieldsFilter;
    /**
     * Saved only on the filter path of showReportDialogInternal, so that
     * mBeforeReportCreatedListener can open the dialog with the same trigger and caller origin
     * once the filter answers.
     */
    private ReportingTriggerType reportingTrigger;
    private String reportingCallOrigin;
    /**
     * Maps each ExtendedReport handed out by createReport to its opened request until upload
     * removes it. The keys are weak, so an entry can be collected once the app drops a report
     * without uploading it. Each access synchronizes on the map itself.
     */
    private final WeakHashMap<ExtendedReport, IssueReportingRequest> pendingExtendedReports = new WeakHashMap<>();
    /**
     * Set only by a repeat launch while the SDK is already launched. startScreenCaptureResume
     * consumes it once and then clears it.
     */
    private ServiceStart serviceStart;
    /**
     * Given to every view tree capture made for reports and for stops with the Reporting reason.
     * setAdditionalDataCapture writes it under stateLock.
     */
    private AdditionalDataCapture additionalDataCapture;
    /**
     * Makes the first start after each launch finish one video segment. stop resets it, so the
     * next launch does this again.
     */
    private boolean initialDataSent = false;
    /**
     * Wall-clock time near the end of a launch. crashListener measures crash time against it to
     * flag a crash during launch.
     */
    private long launchTime;

    /**
     * Lazy singleton with double-checked locking. The first call runs the private constructor,
     * which also registers the activity tracker with the core.
     */
    static JalvibexInternal getInstance() {
        if (instance == null)
        {
            synchronized (JalvibexInternal.class) {
                if (instance == null) {
                    instance = new JalvibexInternal();
                }
            }
        }

        return instance;
    }

    /**
     * Runs when the first activity is created. Without saved state, which means a fresh start
     * rather than a recreation, it removes capture fragments with the argument true.
     * onActivityCreated passes false for the recreated case.
     */
    private final AppLifecycleListener appLifecycleListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                ScreenCaptureManager.getInstance().removeFragments(true);
            }
        }
    };

    /**
     * Receives activity events through ActivityTracker2 once setupComponents installs it as the
     * tracker's delegate. Every state check here is done under stateLock.
     */
    private final ActivityLifecycleAdapter activityCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (stateLock) {
                if (savedInstanceState != null) {
                    ScreenCaptureManager.getInstance().removeFragments(false);
                }

                // start if it was launched and not ready yet
                if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                    start(activity);
                    activityAttached = true;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.debug(logTag, "mLastActivity is set to " + activity + " in onActivityStarted()", true);
            synchronized (stateLock) {
                // Only when no start has been made for an attached activity. The second branch
                // covers a return from an SDK screen: if the lifecycle info is not paused and the
                // background flag is set, the flag is cleared and recording starts.
                if (!activityAttached) {
                    if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                        start(activity);
                    }
                    else if (!JalvibexCore.getInstance().getLifecycleInfo().isPaused()) {
                        if (startedInBackground) {
                            setStartedInBackground(false);
                            start(activity);
                        }
                    }
                }

                // Once capture has fully started, each started activity gets a chance to show the
                // notification.
                if (state == LifecycleState.ScreenCaptureResumeFinished) {
                    showNotificationWhenNeeded();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.debug(logTag, "mLastActivity is set to " + activity + " in onActivityResumed()", true);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            JalvibexCore jalvibex = JalvibexCore.getInstance();

            // The flag is reset under the lock so that the next onActivityStarted can start again.
            synchronized (stateLock) {
                activityAttached = false;
            }

            // After the last tracked activity stops, the notification is cancelled.
            if (activityTracker != null && activityTracker.getActivityCount() == 0) {
                jalvibex.getNotificationHelper().cancelNotification(AppContextProvider.getApplication());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (stateLock) {
                if (activity instanceof ScreenCaptureRequestPermissionsActivity &&
                        (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted)) {
                    // If ScreenCaptureRequestPermissionsActivity is finished and we are still in LifecycleState.ListenersResumed state,
                    // then we have to retry using the last Activity
                    Logger.debug(logTag, "Calling start() inside onActivityDestroyed(activity) with activity " + activity, true);
                    startWithoutActivity();
                }
            }
        }
    };
    /**
     * Supplies the event state map to the trace logger, which is set in launch. Component extras
     * go in first, then the Unity adapter state, then the disk memory level. Because putAll
     * overwrites, a later source wins when two use the same key.
     */
    private final MapSource eventsStateProvider = new MapSource() {
        @Override
        public HashMap getMap() {
            // A new map is built for each call, so callers never share state with this provider.
            HashMap map = new HashMap();

            // Every object added to components must implement both ExtrasHolder and
            // LifecycleCallback. This loop and the start and stop loops cast each element to one
            // of the two.
            for (ExtrasHolder component : (ArrayList<ExtrasHolder>) components) {
                HashMap componentState = component.getExtras();

                if (componentState != null) {
                    map.putAll(componentState);
                }
            }

            HashMap unityState = JalvibexUnityAdapter.getEventsState();
            if (unityState != null) {
                map.putAll(unityState);
            }

            JalvibexCore.getInstance().addDiskMemoryLevelTrace(map);

            return map;
        }
    };

    /**
     * Filter callback from addFieldsBeforeReportCreated. It copies the edited fields into the
     * pending request and then opens the dialog with the trigger and origin saved in
     * showReportDialogInternal.
     */
    private final OnChangeReportFieldsListener mBeforeReportCreatedListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            Logger.debug(logTag, "mBeforeReportCreatedListener onChanged() is called", true);
            // Both report field listeners act on pendingRequest. They rely on it having been set
            // by showReportDialogInternal or onSendBundleActivityStarted before the filter calls back.
            applyReportFields(reportFields, pendingRequest);
            showDialogForIssueRequest(pendingRequest, reportingTrigger, reportingCallOrigin);
        }
    };

    /**
     * Filter callback from changeFieldsAfterReportCreated, which runs after the user accepted the
     * report screen. It applies the fields, submits the report for sending and then drops the
     * pending request.
     */
    private final OnChangeReportFieldsListener mAfterReportCreatedListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            Logger.debug(logTag, "mAfterReportCreatedListener onChanged() is called", true);
            applyReportFields(reportFields, pendingRequest);
            JalvibexInternal.getInstance().submitReport(pendingRequest, true);
            pendingRequest = null;
        }
    };

    /**
     * Installed as the ScreenCaptureManager listener by startScreenCaptureResume. onDisplayShown
     * is what moves the lifecycle to ScreenCaptureResumeFinished.
     */
    private final DisplayCallback screenCaptureListener = new DisplayCallback() {

        @Override
        public void onDisplayShown(Display display, boolean captureVideoUsingMediaProjection) {
            JalvibexCore jalvibex = JalvibexCore.getInstance();
            // The RecordingNotStarted placeholder set by restart is replaced once frames are
            // shown; any other reason already set is kept.
            if (jalvibex.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                Logger.debug(logTag,"mScreenCaptureInitializedListener: NoVideoReason.Unknown", true);
                jalvibex.setNoVideoReason(NoVideoReason.Unknown);
            }
            synchronized (stateLock) {
                // A backup restore still marked as pending is cleared, and the segment is flushed
                // before recording goes on.
                if (BackupManager.hasPendingRestore(jalvibex.getResourceStore())) {
                    BackupManager.clearPendingRestore(jalvibex);
                    SendBundleManager.getInstance().flushSegment();
                }

                // The state is read before setState replaces it, so the branch below can see a
                // stop that was requested while capture was starting.
                LifecycleState prevState = JalvibexInternal.this.state;
                setState(LifecycleState.ScreenCaptureResumeFinished);

                // stopRecordingInternal could only mark PauseRequested while capture was starting.
                // Now that the state is Finished, this stopRecording reaches finishStop and
                // actually stops. Example: pause requested, then display shown, then state
                // Finished, then finishStop, then Paused.
                if (prevState == LifecycleState.PauseRequested) {
                    stopRecording(true, StopReason.Other, null);
                }
                else {
                    if (AppContextProvider.getApplication() != null) {
                        // In this path the shake detector starts only in high-sensitivity mode.
                        if (jalvibex.getSettings().isHighSensitivity()) {
                            JalvibexInternal.this.shakeDetector.start(ShakeDetector.Sensitivity.HIGH);
                        }

                        showNotificationWhenNeeded();
                    }
                }
            }

            // The Unity wrapper is told about the start after stateLock is released.
            if (jalvibex.isWrapperType("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(captureVideoUsingMediaProjection);
            }
        }

        @Override
        public void onDisplayHidden(Display display, boolean isScreenCaptureActive) {
        }
    };

    /**
     * Registered with the crash manager by reportPendingNativeCrashes, and only when crash
     * reporting is enabled.
     */
    private final CrashManager.CrashListener crashListener = new CrashManager.CrashListener() {
        @Override
        public void onCrash(CrashInfo crashInfo) {
            // Recording stops first, with all resources released. Off the capture thread,
            // stopRecording waits at most three seconds for this.
            stopRecording(true, StopReason.Other, null);

            JalvibexCore jalvibex = JalvibexCore.getInstance();

            // The session number is read here so that the stored crash state names the session in
            // which the crash happened.
            int sessionNumber = jalvibex.getRecorder().getSessionNumber();
            crashInfo.uuid = jalvibex.getBuildUuid();
            final IssueReportingRequest jalvibexIssueBundle = IssueReportingRequest.createFromCrashReport(crashInfo, jalvibex.getSessionId());

            // The report is flushed without closing the session, opened (which ties it to this
            // generation, where a launch crash's synchronous send looks for it) and submitted at
            // once. The crash flags stored below make the next launch restart and dispatch
            // RelaunchedAfterCrash.
            flushReport(jalvibexIssueBundle, false, jalvibexIssueBundle::open);
            submitReport(jalvibexIssueBundle, true);

            // These stored values tell the next launch about the crash: prepareToRestart sees
            // wasCrashed and restarts, and launchInternal clears the flag and dispatches
            // RelaunchedAfterCrash.
            jalvibex.getResourceStore().setCrashed(true);
            jalvibex.getResourceStore().setLastEventTimestamp(jalvibex.getLastEventTimestamp());
            jalvibex.getResourceStore().setCrashTime(System.currentTimeMillis());
            jalvibex.getResourceStore().setSessionNumber(sessionNumber);

            // A launch crash is one within 5000 ms of launchTime. Example: launch at 10 000 ms and
            // crash at 14 000 ms gives 4 000, which is within the window, so the flag is stored.
            // The next launch with DetectAppLaunchCrash then sends pending reports synchronously.
            if ((new Date().getTime()) - launchTime <= 5000) {
                Logger.debug(logTag,"AppLaunchCrash detected within 5sec launch period", true);
                jalvibex.getResourceStore().setLaunchCrash(true);
            }
        }
    };

    /**
     * Trace sink placed first in the composite that registerTraceListeners builds. Events that
     * arrive before launch completes are dropped.
     */
    private final EventSink traceListener = new EventSink() {
        @Override
        public void accept(final String traceKey, final Object value) {

            if (!launched)
                return;

            // Only the "app_state" trace is acted on. Its value is parsed and handled on the
            // ThreadUtils thread, and any exception or OOM there is logged instead of thrown.
            if ("app_state".equals(traceKey))
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JalvibexInternal.this.handleAppStateChanged(EventRecorder.AppState.fromString(value.toString()));
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.log(logTag, "Failed to handle app state change.", e);
                        }
                    }
                });

        }
    };

    private final ActivityTracker2 activityTracker;

    private final ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            // One shake opens at most one dialog. The flag stays set until clearShakeFlag, which
            // is called on launch, on the send bundle result, or when the report screen fails to
            // start.
            if (JalvibexInternal.this.shakeHandled) {
                return;
            }

            JalvibexInternal.this.shakeHandled = true;

            // The dialog opens on the ThreadUtils thread rather than on the sensor callback
            // thread.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    JalvibexInternal.this.showReportDialogInternal(ReportingTriggerType.ShakeDevice, null, null);
                }
            });
        }
    };

    /**
     * Private; getInstance is the only caller. The tracker gets this class's lifecycle listener
     * before anything can start.
     */
    private JalvibexInternal() {
        activityTracker = new ActivityTracker2();
        activityTracker.setLifecycleListener(appLifecycleListener);
        // The tracker tells the core whether an SDK screen (report, screenshot editor, feedback) is up.
        JalvibexCore.getInstance().setLifecycleInfo(activityTracker);
    }

    /**
     * Launches Jalvibex with given application instance and application token.
     *
     * @param application Application instance.
     * @param appToken Jalvibex application token.
     * @param options Launch options.
     */
    public static void launch(Application application, final String appToken, HashMap<String, Object> options) {
        // Every launch overload ends here. A null options map means defaults.
        launchInternal(application, null, appToken, options);
    }

    /**
     * Launches Jalvibex with given application instance and application token.
     *
     * @param application Application instance.
     * @param appToken Jalvibex application token.
     */
    public static void launch(Application application, String appToken) {
        // The cast selects the HashMap overload, because a bare null would match both the HashMap
        // and the LaunchOptions overloads.
        launch(application, appToken, (HashMap<String, Object>) null);
    }

    /**
     * Launches Jalvibex with given application instance, application token and
     * (optionally) launch options, using type safe LaunchOptions class.
     *
     * @param application Application instance.
     * @param appToken Jalvibex application token.
     * @param options Instance of launch options.
     */
    public static void launch(Application application, String appToken, LaunchOptions options) {
        // The typed options are kept in the core and also turned into the map form that
        // launchInternal reads.
        JalvibexCore.getInstance().setLaunchOptions(options);
        launch(application, appToken, options == null ? null : options.toMap());
    }

    /**
     * Launches Jalvibex with given activity instance and application token.
     *
     * @param activity Activity instance.
     * @param appToken Jalvibex application token.
     */
    public static void launch(Activity activity, String appToken) {
        launch(activity, appToken, null);
    }

    /**
     * Launches Jalvibex with given activity instance and application token and
     * (optionally) launch options.
     *
     * @param activity Activity instance.
     * @param appToken Jalvibex application token.
     * @param options Launch options.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        // A null activity is rejected with a warning. The flag is set before launchInternal, so it
        // stays true even when launch later fails.
        if (activity != null) {
            JalvibexInternal jalvibex = JalvibexInternal.getInstance();
            jalvibex.launchedFromActivity = true;
            launchInternal(activity.getApplication(), activity, appToken, options);
        } else {
            Log.w(logTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    /**
     * Checks the token and the process, then, for the first launch only, initializes the core and
     * every part that records. Both first and repeat launches then start or restart recording,
     * reset the store flags, start the modular layer and dispatch lifecycle events. Failures
     * inside the locked block are logged and leave the SDK unlaunched.
     */
    private static void launchInternal(Application application, Activity activity, String appToken, HashMap<String, Object> options) {
        Application appContext = application;
        if ( application == null && activity != null ) {
            appContext = activity.getApplication();
        }

        // The application is published before anything else, because later steps reach it through
        // AppContextProvider.
        AppContextProvider.setApplication(appContext);

        // A setting given by its contracts Options constant counts under its launch option name
        // (the app's map is left as it is).
        if (options != null) {
            // A launch-option name that the app already gives is kept. Example: an options map
            // holding only Options.DetectExit gets "DetectAppExit" with the same value; when both
            // keys are present, the launch name's value stays as it was.
            options = new HashMap<>(options);
            for (String[] keys : OPTIONS_CONSTANT_KEYS) {
                if (options.containsKey(keys[0]) && !options.containsKey(keys[1])) {
                    options.put(keys[1], options.get(keys[0]));
                }
            }
        }

        // Logs the wrapper info and the SDK line before any validation, so they appear even when
        // launch is refused.
        logWrapperInfo(options);

        Logger.debug(logTag, "Jalvibex.launch() method called", true);
        boolean shouldLaunch = true;

        if (StringUtils.isEmpty(appToken)) {
            Log.e(simpleName, "Jalvibex was not launched, because app token is null or empty.");
            shouldLaunch = false;
        }

        if ( shouldLaunch ) {
            // Child processes are refused unless the option is exactly Boolean true. A missing or
            // null value keeps the default of false.
            boolean allowChildProcessRun = false;
            if (options != null && options.containsKey("allowChildProcessRun")) {
                Boolean flag = (Boolean) options.get("allowChildProcessRun");
                if (flag != null) {
                    allowChildProcessRun = flag;
                }
            }
            if (!allowChildProcessRun && !ProcessUtils.isMainProcess(application)) {
                shouldLaunch = false;
                Log.w(logTag, "Jalvibex was not launched in a child process!");
            }
        }

        if (shouldLaunch) {
            String buildUUID;

            // Refreshes the activity tracker before the lock is taken, for first and repeat
            // launches alike.
            resetActivityState(activity);

            final JalvibexInternal jalvibex = JalvibexInternal.getInstance();
            try {
                synchronized (jalvibex.stateLock) {
                    // With this default a repeat launch never restarts or counts as having native
                    // crashes. Only the first-launch branch replaces it.
                    PrepareRestartResult prepareToRestartResult = new PrepareRestartResult(false);
                    if (jalvibex.launched) {
                        // On a repeat launch the only change is the service-mode choice, which the
                        // next startScreenCaptureResume applies.
                        jalvibex.serviceStart = new ServiceStart(readServiceMode(options, false));
                    } else {
                        JalvibexCore core = JalvibexCore.getInstance();

                        jalvibex.appRef = new WeakReference<>(application);
                        if (activity != null) {
                            // An activity passed to launch becomes the tracked activity, its
                            // secure views are refreshed, and capture fragments are removed as on
                            // a fresh start.
                            ActivityTracker.getInstance().trackActivity(activity);
                            Logger.debug(logTag, "Last activity is set to " + activity + " in launch()", true);

                            updateSecureViews();
                            ScreenCaptureManager.getInstance().removeFragments(true);
                        }

                        // Native libraries are loaded before initialize, and only outside instant
                        // apps. The result is reported to the core.
                        boolean isInstantApp = JalvibexTrackerApplication.getInstance().isInstantApp();
                        if ( !isInstantApp ) {
                            NativeLibLoader.loadNativeLibrary(application, false);
                            core.setLibrariesLoaded(NativeLibLoader.loaded, true);
                        }

                        core.initialize(application, options, appToken);
                        // If the core refuses to launch, the method returns while still holding
                        // the lock, launched stays false, and queued attributes are dropped.
                        if (core.isLaunchDisabled()) {
                            Log.w(simpleName, "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely");
                            core.clearPendingAttributes();
                            return;
                        }

                        // The no-video reason records why there will be no video: instant apps
                        // have no native libraries, and a failed library load means an unsupported
                        // device.
                        if (isInstantApp) {
                            core.setLibrariesLoaded(false, false);
                            core.setNoVideoReason(NoVideoReason.InstantApp);
                            Logger.debug(logTag, "launch(): NoVideoReason.InstantApp", true);
                        }
                        else if (!NativeLibLoader.loaded) {
                            Logger.warn(logTag, "Disable video recording, because was not able to load native libraries.");
                            core.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        // Needs the initialized resource store. The result decides between restart
                        // and start and whether to flush the segment first.
                        prepareToRestartResult = jalvibex.prepareToRestart();

                        core.getTraceLogger().setTraceListener(jalvibex.eventsStateProvider);

                        // Manifest meta-data comes first, then a custom UUID; applyBuildUuid
                        // generates one from the token when both are absent.
                        buildUUID = readBuildUuid(application, appToken);
                        Logger.debug(logTag, "Got build UUID from wrapper: " + buildUUID, true);

                        applyBuildUuid(appToken, buildUUID);
                        // Runs after the build UUID is set, because the crash manager is
                        // configured with it. This step may mark native crashes, which forces a
                        // restart below.
                        reportPendingNativeCrashes(prepareToRestartResult);

                        if (core.getSettings().isSessionRecordingEnabled()) {
                            JalvibexInternal.getInstance().sessionRecorder = new SessionRecorder();
                            JalvibexInternal.getInstance().sessionRecorder.configure(core.getSettings().getSessionInterval());
                            JalvibexInternal.getInstance().sessionRecorder.start();
                        }

                        // With DetectAppLaunchCrash, a launch crash stored at the previous run
                        // makes pending reports go out synchronously before anything else, and the
                        // flag is then cleared.
                        if (JalvibexCore.getBooleanValue(options, "DetectAppLaunchCrash", false) && core.getResourceStore().hasAppLaunchCrash()) {
                            Logger.debug(logTag, "AppLaunchCrash detected. Synchronous sending", true);
                            SendBundleManager.getInstance().sendPendingReports(appToken);
                            core.getResourceStore().setLaunchCrash(false);
                        }

                        Long lastActiveTime = core.getResourceStore().getLastActiveTime();

                        // The regular send of pending reports gets the last active time from the
                        // store.
                        SendBundleManager.getInstance().sendPendingReports(appToken, lastActiveTime);

                        // Reads and resets the background flag stored by the previous process, so
                        // a launch that happens while an SDK screen was up is known.
                        jalvibex.startedInBackground = core.getResourceStore().consumeBackgroundFlag(false);
                        if (jalvibex.shakeDetector == null) {
                            jalvibex.shakeDetector = new ShakeDetector(jalvibex.shakeListener);
                        }

                        // Any shake already handled before this launch is forgotten, so the next
                        // shake can open a dialog.
                        jalvibex.clearShakeFlag();

                        // Components are added before recording starts; start calls onStart on
                        // each of them.
                        jalvibex.setupComponents(application, activity);

                        // An activity launch while the lifecycle info is not paused clears the
                        // stored background flag, so startOrRestartOnLaunch below runs.
                        if (activity != null) {
                            if (!core.getLifecycleInfo().isPaused()) {
                                if (jalvibex.startedInBackground) {
                                    jalvibex.setStartedInBackground(false);
                                }
                            }
                        }

                        jalvibex.registerTraceListeners();

                        // Callbacks are cleared before the trigger is added, so a launch after
                        // stop does not register a second one. The trigger opens a dialog only
                        // while launched and not in the background.
                        ScreenshotDetector.getInstance()
                                .clearCallbacks()
                                .addCallback(() -> {
                                    if (jalvibex.launched && !jalvibex.startedInBackground) {
                                        showReportDialog(ReportingTriggerType.Screenshot);
                                    }
                                })
                                .setEnabled(JalvibexCore.getInstance().getSettings().isScreenshotEnabled())
                                .attachActivity(activity);

                        // Set last, so the API gates and the trace listener open only after every
                        // earlier step succeeded.
                        jalvibex.launched = true;
                    }

                    // Native crashes found this launch also force a restart. Only when no restart
                    // is needed is the app state set to Foreground directly.
                    prepareToRestartResult.needToRestart |= prepareToRestartResult.hasNativeCrashes;
                    if (!prepareToRestartResult.needToRestart) {
                        jalvibex.handleAppStateChanged(EventRecorder.AppState.Foreground);
                    }

                    // we need to call startOrRestartOnLaunch() only in case we don't start application in background
                    if (!jalvibex.startedInBackground) {
                        jalvibex.startOrRestartOnLaunch(prepareToRestartResult, activity);
                    }

                    // Clears the force-flush flag that restart sets, for first and repeat launches
                    // alike.
                    jalvibex.setForceFlush(false);

                    // A successful launch clears the active and paused flags that stop sets.
                    JalvibexCore.getInstance().getResourceStore().setActive(false);
                    JalvibexCore.getInstance().getResourceStore().setPaused(false);

                    Log.i(simpleName, "Jalvibex launched successfully");
                    // Runs after the recording side is set up. launchModular returns at once when
                    // the modular layer is already running.
                    launchModular(application, appToken, options);
                    LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Launched);

                    boolean relaunched = false;
                    // A relaunch after a JVM crash (the stored flag) or after native crashes
                    // clears the flag and dispatches RelaunchedAfterCrash, and is not also
                    // reported as a process exit.
                    if ( JalvibexCore.getInstance().getResourceStore().wasCrashed() || prepareToRestartResult.hasNativeCrashes) {
                        relaunched = true;
                        JalvibexCore.getInstance().getResourceStore().setCrashed(false);
                        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.RelaunchedAfterCrash);
                    }

                    checkProcessExit(options, relaunched);

                    JalvibexCore.getInstance().flushPendingAttributes();
                    DeviceInfoProvider.getInstance().refresh();

                    // Taken after the other launch steps, so the launch-crash window starts from
                    // here.
                    jalvibex.launchTime = (new Date().getTime());

                    // A process that the resource store reports as restored after a kill is
                    // handled once here.
                    if (JalvibexCore.getInstance().getResourceStore().wasProcessRestored()) {
                        Logger.log(logTag, "Process was restored after kill");
                        JalvibexCore.getInstance().getResourceStore().handleProcessRestore();
                    }

                    // Orphan cleanup runs on the core executor. It catches Throwable, so a failure
                    // cannot reach the launch.
                    JalvibexCore.getInstance().getExecutor().execute(() -> {
                        try {
                            CaptureFileDataManager.getInstance().removeOrphans();
                        } catch (Throwable e) {
                            Logger.log(logTag, "Failed to synchronize references DB with file data", e);
                        }
                    });

                }
            } catch (Exception | OutOfMemoryError e) {
                // A failure inside the locked block is only logged; launched stays false unless
                // the failure came after it was set.
                Log.w(simpleName, "Jalvibex failed to launch");
                Logger.log(logTag, "Failed to launch.", e);
            }
        }
    }

    /**
     * Registers the crash listener and, when native libraries are loaded, configures the crash
     * manager and turns stored native crash reports into submitted issue reports. Example: three
     * pending reports where one fails to open give a count of 2, so hasNativeCrashes is true.
     */
    private static void reportPendingNativeCrashes(PrepareRestartResult prepareToRestartResult) {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexInternal jalvibex = JalvibexInternal.getInstance();

        CrashManager crashManager = core.getCrashManager();
        // With crash reporting disabled, neither the listener nor the native reports are handled.
        if (!core.getSettings().isCrashReportingEnabled()) {
            return;
        }

        crashManager.addListener(jalvibex.crashListener);

        // Without native libraries the JVM crash listener still works, but there are no native
        // reports to read.
        if (!NativeLibLoader.loaded) {
            return;
        }

        boolean needToResendPending = JalvibexCore.getInstance().getSettings().isSendOnLaunch();

        crashManager.configure(needToResendPending, false);
        crashManager.setRecordingId(core.getRecorder().getRecordingId());
        crashManager.setBuildUuid(core.getBuildUuid());

        if (crashManager.hasPendingReports()) {
            List<CrashInfo> reports = crashManager.getPendingReports();
            if (reports != null && !reports.isEmpty()) {
                Logger.debug(logTag, "Found " + reports.size() + " pending native crash reports", true);
                int nativeCrashesCount = 0;
                for (CrashInfo crashInfo : reports) {
                    IssueReportingRequest bundle = IssueReportingRequest.createFromCrashReport(crashInfo, core.getSessionId());
                    // Each report carries a copy of the current video info, so a later change to
                    // the core's info does not alter it.
                    bundle.setGenerationVideoInfo(new CompositeVideoInfo(JalvibexCore.getInstance().getCompositeVideoInfo()));
                    try {
                        // Only a report that opens is submitted and counted. A failure on one
                        // report is logged and the loop goes on with the next.
                        if (bundle.open()) {
                            JalvibexInternal.getInstance().submitReport(bundle, true);
                            nativeCrashesCount++;
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.log(logTag, "Failed to process pending native crash report", e);
                    }
                }

                prepareToRestartResult.hasNativeCrashes = nativeCrashesCount > 0;
            }
        }

        // Pending reports are cleared only in send-on-launch mode, the same flag that was passed
        // to configure.
        if (needToResendPending) {
            crashManager.clearPendingReports();
        }
    }

    /**
     * Runs on every launch. Calling getWebViewRegistry creates the registry early, before any
     * activity starts.
     */
    private static void resetActivityState(Activity activity) {
        ActivityTracker.getInstance().refresh(activity);
        // The WebView registry (WebViewHooks) exists from launch on, so each started activity's WebViews are handled.
        JalvibexCore.getInstance().getWebViewRegistry();
    }

    /**
     * Runs only when the DetectAppExit option is set. The current pid is recorded every time, so one
     * exit is reported at most once.
     */
    private static void checkProcessExit(HashMap<String, Object> options, boolean relaunched) {
        // Without DetectAppExit nothing is checked and no pid is recorded.
        if (!JalvibexCore.getBooleanValue(options, "DetectAppExit", false)) {
            return;
        }

        // The exit monitor compares this process with the one recorded at the previous launch.
        ProcessGuard exitMonitor = ProcessGuard.getInstance();
        // A different process after a non-crash relaunch is logged as a handled exception with its
        // own domain. A crash relaunch has already been reported.
        if (!relaunched && exitMonitor.isOtherProcess()) {
            JalvibexProcessExitException exception = new JalvibexProcessExitException();
            ExceptionLoggingOptions loggingOptions = new ExceptionLoggingOptions();
            loggingOptions.setExceptionDomain("JalvibexAppExit");
            logException(exception, loggingOptions);
        }
        exitMonitor.recordPid();
    }

    /**
     * Does nothing but warn unless launched. Otherwise it dispatches BeforeFeedbackShown, marks
     * the SDK as in the background, and starts the feedback screen from the given context or the
     * top activity.
     */
    public static void showFeedbackActivity(Context context) {
        if (JalvibexInternal.getInstance().launched) {
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeFeedbackShown);
            Logger.debug("API_CALL", "showFeedbackActivity() method called", true);
            JalvibexInternal.getInstance().setStartedInBackground(true);
            if (context == null && JalvibexInternal.getInstance().activityTracker != null) {
                context = ActivityTracker.getInstance().getTopActivity();
            }
            if (context != null) {
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context. REORDER_TO_FRONT brings an existing feedback screen
                // forward.
                int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                if (!(context instanceof Activity)) {
                    flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
                // The feedback screen is the feedback extension's (009), named by its class name.
                Intent intent = new Intent().setClassName(context, "com.jalvibex.library.feedback.FeedbackActivity");
                intent.addFlags(flags);
                context.startActivity(intent);
            }
        }
        else {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    /**
     * Same value as isLaunched. deleteCollectedDataOnDevice uses this one.
     */
    public static boolean getLaunched() {
        return JalvibexInternal.getInstance().launched;
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        // describeValue logs only whether the listener is set.
        Logger.debug("API_CALL", "setOnNewFeedbackListener() method called with " + describeValue(listener) + " parameter", true);
        JalvibexCore.getInstance().getFeedbackController().setListener(listener);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        Logger.debug("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);
        JalvibexCore.getInstance().getFeedbackController().setGreeting(greeting);
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    /**
     * Adds Jalvibex network logging interceptor to the OkHttp client builder.
     * @param builder OkHttp client builder to which a network event interceptor is added.
     * @return Builder with added Jalvibex network interceptor.
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(@NonNull OkHttpClient.Builder builder) {
        // A null builder gives null back and nothing is logged.
        if (builder == null) {
            return null;
        }

        Logger.debug("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);

        return NetworkLogging.addLoggingInterceptor(builder);
    }

    /**
     * Adds Jalvibex network logging interceptor to an existing OkHttp client.
     * @param okHttpClient OkHttp client to which a network event interceptor is added.
     */
    public static void addNetworkLoggingToOkHttpClient(@NonNull com.squareup.okhttp.OkHttpClient okHttpClient) {
        // A null client is ignored. NetworkLogging adds the interceptor to the legacy client in
        // place.
        if (okHttpClient == null) {
            return;
        }

        Logger.debug("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);

        NetworkLogging.addLegacyLoggingInterceptor(okHttpClient);
    }

    /**
     * Adds Jalvibex network logging to a Ktor HTTP client.
     * @param httpClient Ktor HTTP Client instance to which Jalvibex network logging is added.
     */
    public static void addNetworkLoggingToKtorHttpClient(@NonNull HttpClient httpClient) {
        // A null client is ignored. NetworkLogging installs logging on the Ktor client.
        if ( httpClient == null )
            return;

        Logger.debug("API_CALL", "addNetworkLoggingToKtorHttpClient() method called", true);

        NetworkLogging.installKtorLogging(httpClient);
    }

    public static boolean addNetworkLoggingToPicassoDownloader(@NonNull OkHttp3Downloader okHttp3Downloader) {
        // Returns false for a null downloader, otherwise whatever NetworkLogging reports about
        // attaching.
        if (okHttp3Downloader == null) {
            return false;
        }
        return NetworkLogging.attachToPicassoDownloader(okHttp3Downloader);
    }

    public static WebSocket newOkHttpWrappedWebSocket(@NonNull OkHttpClient client, Request request, WebSocketListener listener) {
        // A null client gives null. Otherwise the web socket is created through NetworkLogging so
        // its traffic is logged.
        if (client == null) {
            return null;
        }

        Logger.debug("API_CALL", "newOkHttpWrappedWebSocket() method called", true);
        return NetworkLogging.newLoggingWebSocket(client, request, listener);
    }

    /**
     * Every user log and event method below writes to the core's trace logger. None of them checks
     * launched.
     */
    private static EventRecorder getLogger() {
        return JalvibexCore.getInstance().getTraceLogger();
    }

    /**
     * Logs a string message
     * @param message message to log
     */
    public static void log(String message) {
        getLogger().logMessage(message);
    }

    /**
     * Logs a string message with a specified level
     * @param message message to log
     */
    public static void log(String message, JalvibexLogLevel level) {
        getLogger().logMessageWithLevel(message, level);
    }

    /**
     * Traces a simple name/value pair
     * @param name debug item name
     * @param value debug item value
     */
    public static void trace(String name, Object value) {
        // The value is wrapped in a TraceEvent under the given name.
        getLogger().addUserTrace(name, new TraceEvent().withValue(value));
    }

    /**
     * Add a simple event with specified name
     * @param name event name
     */
    public static void event(String name) {
        getLogger().addUserGeneralEvent(new GeneralEvent().withName(name));
    }

    /**
     * Add an event with specified name and parameters map
     * @param name event name
     * @param params key-value event parameters
     */
    public static void event(String name, HashMap<String, Object> params) {
        getLogger().addUserGeneralEvent(new GeneralEvent().withName(name).withParams(params));
    }

    /**
     * Add an event with specified name, timestamp and parameters map
     * @param name event name
     * @param params key-value event parameters
     * @param timestamp this event will be marked with specified timestamp
     */
    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        // This overload stamps the event with the given timestamp instead of the current time.
        getLogger().addUserGeneralEvent(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    /**
     * Requires launch. The report starts empty with the default severity, and the caller origin is
     * taken from the stack.
     */
    public static void showReportDialog() {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
            return;
        }

        Logger.debug("API_CALL", "showReportDialog() method called", true);
        JalvibexInternal.getInstance().showReportDialogInternal(ReportingTriggerType.DialogFromCode, getCallerOrigin(), null);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    /**
     * The report dialog opens prefilled with the given summary, description, severity and labels.
     */
    public static void showReportDialog(String summary, String description, IssueSeverity severity, @Nullable ArrayList<String> labels) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
            return;
        }

        Logger.debug("API_CALL", "showReportDialog() method with 3 parameters called", true);
        IssueReportingRequest bundle = new IssueReportingRequest(summary, description, severity, labels, JalvibexCore.getInstance().getSessionId());
        JalvibexInternal.getInstance().showReportDialogInternal(ReportingTriggerType.DialogFromCode, getCallerOrigin(), bundle);
    }

    /**
     * For internal triggers such as the screenshot detector. There is no launched check here;
     * callers check it themselves.
     */
    static void showReportDialog(ReportingTriggerType trigger) {
        JalvibexInternal.getInstance().showReportDialogInternal(trigger, getCallerOrigin(), null);
    }

    /**
     * Two shorter overloads: no labels, then video included.
     */
    public static void upload(String summary, String description, IssueSeverity severity) {
        upload(summary, description, severity, null);
    }

    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        upload(summary, description, severity, labels, true);
    }

    /**
     * Sends a bug report with no dialog. It needs launch and a current SDK version, and sendReport
     * attaches a screenshot.
     */
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean includeVideo) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
            return;
        }

        if (!checkVersionNotOutdated()) {
            return;
        }

        Logger.debug("API_CALL", "upload() method with 3 parameters called", true);
        IssueReportingRequest bundle = IssueReportingRequest.createFromBugReport(summary, description, severity, labels, getCallerOrigin(), includeVideo, JalvibexCore.getInstance().getSessionId());
        JalvibexInternal.getInstance().sendReport(bundle, true);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     */
    public static void logException(Throwable throwable) {
        // The plain overload includes video by default.
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        logException(throwable, options);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     * @param errorDomain a string representing an exception domain.
     */
    @Deprecated
    public static void logException(Throwable throwable, String errorDomain) {
        // Deprecated wrapper: video included, with the given domain.
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setExceptionDomain(errorDomain);
        logException(throwable, options);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     * @param labels a set of tags to be associated with the crash report.
     */
    @Deprecated
    public static void logException(Throwable throwable, @Nullable ArrayList<String> labels ) {
        // Deprecated wrapper: video included, with labels.
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setLabels(labels);
        logException(throwable, options);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     * @param labels a set of tags to be associated with the crash report.
     * @param includeVideo whether to include a copy of available video.
     */
    @Deprecated
    public static void logException(Throwable throwable, @Nullable ArrayList<String> labels, boolean includeVideo) {
        // Deprecated wrapper: labels and an explicit video choice.
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        logException(throwable, options);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     * @param errorDomain a string representing an exception domain.
     * @param labels a set of tags to be associated with the crash report.
     * @param includeVideo whether to include a copy of available video.
     */
    @Deprecated
    public static void logException(Throwable throwable, String errorDomain, @Nullable ArrayList<String> labels, boolean includeVideo) {
        // Deprecated wrapper carrying all three settings in one options object.
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        options.setExceptionDomain(errorDomain);
        logException(throwable, options);
    }

    /**
     * Logs given exception.
     * @param throwable an instance of the exception object.
     * @param options more exception logging options as an instance of ExceptionLoggingOptions.
     */
    public static void logException(@Nullable Throwable throwable, @Nullable ExceptionLoggingOptions options ) {
        // The checks run in order: launched, non-null throwable, version. When resources are too
        // low, recording stops first and the exception is logged in its completion callback.
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (throwable == null) {
            return;
        }

        if (!checkVersionNotOutdated()) {
            return;
        }

        Logger.debug("API_CALL", "logException() method called", true);
        if (ResourceChecker.isInsufficient(throwable)) {
            JalvibexInternal.getInstance().stopRecording(true, StopReason.ResourcesInsufficiency,
                    () -> logExceptionInternal(throwable, null, true, false, null, options, false));
        }
        else {
            logExceptionInternal(throwable, null, true, false, null, options, false);
        }
    }

    /**
     * Same flow for an exception already described as ExceptionInfo. handled and processAsHandled
     * are passed through to CrashInfo.
     */
    static void logExceptionInfo(CrashInfo.ExceptionInfo exceptionInfo, boolean handled, boolean processAsHandled, ArrayList<String> labels) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!checkVersionNotOutdated()) {
            return;
        }

        Logger.debug("API_CALL", "logException() method called", true);
        if (ResourceChecker.isInsufficient(exceptionInfo)) {
            JalvibexInternal.getInstance().stopRecording(true, StopReason.ResourcesInsufficiency,
                    () -> logExceptionInternal(null, exceptionInfo, handled, processAsHandled, labels, null, false));
        }
        else {
            logExceptionInternal(null, exceptionInfo, handled, processAsHandled, labels, null, false);
        }
    }

    /**
     * Builds a CrashInfo and an error report and sends them without a screenshot. Only an
     * OutOfMemoryError is caught: the first one stops recording and schedules one retry, and an
     * OOM on the retry is only logged.
     */
    private static void logExceptionInternal(Throwable throwable, CrashInfo.ExceptionInfo exceptionInfo, boolean handled, boolean processAsHandled, ArrayList<String> labels, ExceptionLoggingOptions options, boolean retry) {
        if ((throwable == null) && (exceptionInfo == null)) {
            return;
        }

        try {
            // ExceptionInfo takes precedence whenever both inputs are given.
            CrashInfo crashInfo = (exceptionInfo != null) ? CrashInfo.create(exceptionInfo, handled, processAsHandled) : CrashInfo.create(throwable, handled, options);
            // A handled exception logged with options takes their labels and video choice.
            IssueReportingRequest bundle = (options != null) ? IssueReportingRequest.createFromErrorReport(crashInfo, options, JalvibexCore.getInstance().getSessionId())
                    : IssueReportingRequest.createFromErrorReport(crashInfo, labels, handled, JalvibexCore.getInstance().getSessionId());
            JalvibexInternal.getInstance().sendReport(bundle, false);
        }
        catch (OutOfMemoryError e) {
            if (retry) {
                Logger.log(logTag, "Failed to log exception due to OOM.", e);
            }
            else {
                // The retry asks for garbage collection and waits 1000 ms on the main handler
                // after recording has stopped, then runs once with retry set to true.
                Runnable retryRunnable = () -> {
                    System.gc();
                    ThreadUtils.executeDelayed(ThreadHelper.getMainHandler(), () ->
                            logExceptionInternal(throwable, exceptionInfo, handled, processAsHandled, labels, options, true), 1000);
                };

                JalvibexInternal.getInstance().stopRecording(true, StopReason.ResourcesInsufficiency, retryRunnable);
            }
        }
    }

    /**
     * Adds activity with provided name to the secure activities set.
     * @param name class name of the activity
     */
    public static void addSecureActivity(@NonNull String name) {
        // Empty names are ignored. A secure activity is an excluded name in the activity tracker,
        // and errors are logged instead of thrown.
        if (StringUtils.isEmpty(name)) {
            return;
        }

        Logger.debug("API_CALL", "addSecureActivity() method called for " + name, true);
        try {
            getInstance().activityTracker.addExcludedName(name);
        } catch (Exception | OutOfMemoryError e) {
            Logger.log(logTag, "Failed to add secure activity with name " + name, e);
        }
    }

    /**
     * Removes activity with provided name from the secure activities set.
     * @param name class name of the activity
     */
    public static void removeSecureActivity(@NonNull String name) {
        // Empty names are ignored. The name is removed from the tracker's excluded names.
        if (StringUtils.isEmpty(name)) {
            return;
        }

        Logger.debug("API_CALL", "removeSecureActivity() method called for " + name, true);
        try {
            getInstance().activityTracker.removeExcludedName(name);
        } catch (Exception | OutOfMemoryError e) {
            Logger.log(logTag, "Failed to remove secure activity with name " + name, e);
        }
    }

    /**
     * Checks whether an activity with provided name is in secure activities set.
     * @param name class name of the activity
     * @return flag indicating whether activity is secure
     */
    public static boolean isSecureActivity(@NonNull String name) {
        // An empty name is never secure. Otherwise the tracker's excluded-name check decides.
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        return getInstance().activityTracker.isExcludedName(name);
    }

    /**
     * Pauses recording of video of a current screen.
     */
    public static void pause() {
        // Requires launch. pause is implemented as secure mode on.
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
            return;
        }

        Logger.debug("API CALL", "pause() method called", true);
        JalvibexCore.getInstance().setSecureMode(true);
    }

    /**
     * Resumes recording of video of a current screen.
     */
    public static void resume() {
        // Requires launch. resume turns secure mode off.
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
            return;
        }

        Logger.debug("API CALL", "resume() method called", true);
        JalvibexCore.getInstance().setSecureMode(false);
    }

    public static boolean isResumed() {
        // pause() turns secure mode on, so the SDK is resumed while it is off.
        return !JalvibexCore.getInstance().isSecureMode();
    }

    /**
     * Same value as getLaunched.
     */
    public static boolean isLaunched() {
        return JalvibexInternal.getInstance().launched;
    }

    /**
     * No launched check. An outdated version drops the exception; otherwise it goes to the crash
     * manager as uncaught, with false passed for its last flag.
     */
    public static void onUncaughtException(Thread thread, Throwable throwable) {
        if (!checkVersionNotOutdated()) {
            return;
        }

        Logger.debug("API_CALL", "onUncaughtException() method called", true);
        JalvibexCore.getInstance().getCrashManager().reportUncaught(thread, throwable, false);
    }

    /**
     * Captures the top activity's view tree, but only when launched and prompts are enabled.
     */
    public static void captureViewHierarchy() {
        JalvibexInternal.getInstance().captureLastActivityHierarchy();
    }

    /**
     * None of the rectangle methods below checks launched. They act on the core's secure view
     * manager at once.
     */
    public static void addSecureRectangle(Rect rectangle) {
        Logger.debug("API_CALL", "addSecureRectangle() method called for " + rectangle, true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureRect(rectangle);
    }

    public static void removeSecureRectangle(Rect rectangle) {
        Logger.debug("API_CALL", "removeSecureRectangle() method called for " + rectangle, true);
        JalvibexCore.getInstance().getSecureViewManager().removeSecureRect(rectangle);
    }

    public static void removeAllSecureRectangles() {
        Logger.debug("API_CALL", "removeAllSecureRectangles() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().clearSecureRects();
    }

    /**
     * Returns whatever list the secure view manager hands back.
     */
    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexCore.getInstance().getSecureViewManager().getSecureRects();
    }

    /**
     * Requires launch. The view gets a secure flag with false as the second argument.
     */
    public static void addSecureView(View view) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
            return;
        }

        Logger.debug("API_CALL", "addSecureView() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureViewFlag(view, false);
    }

    /**
     * Requires launch. The activity may be null; the manager decides how the fragment is found.
     */
    public static void addSecureView(Fragment fragment, @Nullable Activity activity) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
            return;
        }

        Logger.debug("API_CALL", "addSecureView() method called with fragment", true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureFragment(fragment, activity, false);
    }

    /**
     * Requires launch. The WebView is registered with the secure view manager.
     */
    public static void addSecureWebView(WebView webView) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
            return;
        }

        Logger.debug("API_CALL", "addSecureWebView() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureWebView(webView);
    }

    /**
     * Replaces the manager's extra rectangles. There is no launched check, and null is passed
     * through.
     */
    public static void setSecureRectsInternal(@Nullable List<Rect> rectangles) {
        JalvibexCore.getInstance().getSecureViewManager().setExtraRects(rectangles);
    }

    /**
     * No launched check. The top activity's view tree goes to the event collector with no extra
     * data. With no top activity, nothing happens.
     */
    public static void checkHierarchyInternal() {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity != null) {
            JalvibexCore jalvibex = JalvibexCore.getInstance();
            jalvibex.getEventCollector().captureViewTree(activity, null);
        }
    }

    /**
     * Uses the view tree capture with the app's additional data, the same path as reports, and
     * only when prompts are enabled and an activity is on top.
     */
    private void captureLastActivityHierarchy() {
        if (JalvibexInternal.getInstance().launched) {
            JalvibexCore jalvibex = JalvibexCore.getInstance();
            if (jalvibex.getSettings().isPromptEnabled()) {
                Activity activity = ActivityTracker.getInstance().getTopActivity();
                if (activity != null) {
                    ViewTreeCapture.getInstance().captureViewTree(activity, additionalDataCapture);
                }
            }
        }
    }

    /**
     * Returns false when not launched or when no activity is given. Otherwise it returns the
     * manager's result for securing the views of that layout.
     */
    public static boolean addSecureViews(@LayoutRes int layout, @NonNull Activity activity) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.addSecureViews()");
            return false;
        }

        if (activity == null) {
            return false;
        }

        Logger.debug("API_CALL", "addSecureViews() method called for layoutId: " + layout, true);
        return JalvibexCore.getInstance().getSecureViewManager().addSecureLayout(layout, activity);
    }

    /**
     * Requires launch. The view is removed from the secure set.
     */
    public static void removeSecureView(View view) {
        if (!JalvibexInternal.getInstance().launched) {
            Log.w(simpleName, "You need to call Jalvibex.launch() method before Jalvibex.removeSecureView()");
            return;
        }

        Logger.debug("API_CALL", "removeSecureView() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().removeSecureView(view);
    }

    /**
     * Sets network event filter.
     * @param filter Network event filter.
     */
    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        // Takes effect in the network monitor even before launch.
        Logger.debug("API_CALL", "setNetworkEventFilter() method called with " + describeValue(filter) + " filter", true);
        NetworkMonitor.getInstance().setEventFilter(filter);
    }

    /**
     * Sets log filter.
     * @param filter Log filter.
     */
    public static void setLogFilter(LogFilter filter) {
        // Takes effect in the log capture manager even before launch.
        Logger.debug("API_CALL", "setLogFilter() method called with " + describeValue(filter) + " filter", true);
        LogCaptureManager.getInstance().setFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        LifecycleEventDispatcher.getInstance().setListener(listener);
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture capturer) {
        // Written under stateLock, the same lock held while view tree captures are started.
        synchronized (getInstance().stateLock) {
            getInstance().additionalDataCapture = capturer;
        }
    }

    /**
     * Sets user email.
     * @param email Email of the user.
     */
    public static void setEmail(String email) {
        // The core stores the email, and the modular environment also receives it as the user
        // identifier.
        Logger.debug("API_CALL", "setEmail() method called with parameter: " + email, true);
        JalvibexCore.getInstance().setUserEmail(email);
        // The report screen fills its email field from the modular layer's user identifier.
        JalvibexEnvironment.getInstance().setUserIdentifier(email);
    }

    /**
     * Gets user email.
     * @return Email of the user.
     */
    public static String getEmail() {
        return JalvibexCore.getInstance().getUserEmail();
    }

    /**
     * Stores a named attribute value.
     * @param name Attribute name
     * @param value Attribute value
     */
    public static void setAttribute(String name, Object value) {
        Logger.debug("API_CALL", "setAttribute() method called for name: " + name + "; value: " + describeValue(value), true);
        JalvibexCore.getInstance().setAttribute(name, value);
    }

    public static void clearAttribute(String name) {
        Logger.debug("API_CALL", "clearAttribute() method called for name: " + name, true);
        // Clearing is the same as setting a null value.
        JalvibexCore.getInstance().setAttribute(name, null);
    }

    public static Object getAttribute(String name) {
        return JalvibexCore.getInstance().getAttribute(name);
    }

    public static void clearAllAttributes() {
        Logger.debug("API_CALL", "clearAllAttributes() method called", true);
        JalvibexCore.getInstance().clearAttributes();
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        // The provider is kept by SendBundleManager, which gathers attachments for reports.
        Logger.debug("API_CALL", "setReportAttachmentsProvider() method called with parameter: " + describeValue(provider), true);
        SendBundleManager.getInstance().setAttachmentsProvider(provider);
    }

    /**
     * Stops Jalvibex to be able to completely launch it again.
     */
    public static void stop() {
        // Only a launched SDK is stopped. Recording stops with the Reporting reason, so with
        // prompts enabled a view tree capture runs before the Stopped event. The store flags are
        // set the opposite way to launch. Even when the stop fails, launched and initialDataSent
        // are reset and the modular layer is stopped.
        if (!JalvibexInternal.getInstance().launched) {
            return;
        }

        try {
            JalvibexInternal.getInstance().stopRecording(true, StopReason.Reporting, null);
            JalvibexCore.getInstance().getResourceStore().setActive(true);
            JalvibexCore.getInstance().getResourceStore().setPaused(true);
        }
        catch (Exception | OutOfMemoryError e) {
            Logger.log(logTag, "stop() method failed", e);
        }
        JalvibexInternal.getInstance().launched = false;
        JalvibexInternal.getInstance().initialDataSent = false;
        stopModular();
    }

    /**
     * True once launch has started the modular layer, until stop(). An extension registered later
     * (JalvibexExtensions.registerExtension) is then launched at once.
     */
    static boolean isStartedOrStarting() {
        // Reads the volatile flag that launchModular sets before its steps and that stopModular
        // clears first.
        return getInstance().modularStarted;
    }

    /**
     * Launch options as the modular layer reads them: keys already of the "com.jalvibex.option." form
     * pass as they are, and the launch options both halves share are copied under the modular keys.
     */
    private static final String[][] MODULAR_OPTION_KEYS = {
            {"endpoint", "com.jalvibex.option.$$ENDPOINT"},
            {"debug", "com.jalvibex.option.$$DEBUG"},
            {"MonitorNetwork", "com.jalvibex.option.capture.network"},
            {"bodySizeLimit", "com.jalvibex.option.capture.network.body-size-limit"},
            {"RecordHttpBodyWithoutType", "com.jalvibex.option.capture.network.body-without-type"},
            {"NdkCrashReport", "com.jalvibex.option.detect.crash-ndk"},
            {"ReportSummaryRequired", "com.jalvibex.option.reporting.ui.summary-required"},
            {"ReportDescriptionRequired", "com.jalvibex.option.reporting.ui.description-required"},
            {"ReportEmailRequired", "com.jalvibex.option.reporting.ui.email-required"},
            {"ReportLabelsEnabled", "com.jalvibex.option.reporting.ui.labels-enabled"},
            {"ReportLabelsRequired", "com.jalvibex.option.reporting.ui.labels-required"},
            {"JalvibexReportPrioritySelector", "com.jalvibex.option.reporting.ui.priority-selector-enabled"},
            {"CaptureLogs", Options.CaptureLogs},
            {Options.CaptureLogsLevel, Options.CaptureLogsLevel},
            {Options.Duration, "com.jalvibex.option.config.duration"},
            {Options.ReportingDefaultBugPriority, "com.jalvibex.option.reporting.defaults.bug-priority"},
    };

    /** The contracts Options constants and the launch options of the same settings. */
    private static final String[][] OPTIONS_CONSTANT_KEYS = {
            {Options.ServiceMode, "ServiceMode"},
            {Options.WifiOnlyUpload, "WifiOnlyUpload"},
            {Options.DetectExit, "DetectAppExit"},
            {Options.DetectHang, "HandleAnr"},
            {Options.DetectCrash, "CrashReport"},
            {Options.DetectEarlyCrash, "DetectAppLaunchCrash"},
            {Options.DetectCrashNdk, "NdkCrashReport"},
            {Options.CaptureLogs, "CaptureLogs"},
            {Options.CaptureScreenshot, "ScreenshotEnabled"},
            {Options.CaptureNetwork, "MonitorNetwork"},
            {Options.CaptureNetworkBodySizeLimit, "bodySizeLimit"},
            {Options.CaptureNetworkBodyWithoutType, "RecordHttpBodyWithoutType"},
            {Options.CaptureViewHierarchy, "ViewHierarchyEnabled"},
            {Options.CaptureVideo, "VideoEnabled"},
            {Options.ReportingTriggerByShake, "ShakeToReport"},
            {Options.ReportingTriggerByScreenshot, "ScreenshotToTrigger"},
            {Options.ReportingTriggerByNotification, "NotificationBarTrigger"},
            {Options.ReportingUISummaryRequired, "ReportSummaryRequired"},
            {Options.ReportingUIDescriptionRequired, "ReportDescriptionRequired"},
            {Options.ReportingUIEmailRequired, "ReportEmailRequired"},
            {Options.ReportingUILabelsEnabled, "ReportLabelsEnabled"},
            {Options.ReportingUILabelsRequired, "ReportLabelsRequired"},
            {Options.ReportingUIPrioritySelectorEnabled, "JalvibexReportPrioritySelector"},
    };

    /**
     * Builds the modular options in two passes. Keys that already have the "com.jalvibex.option."
     * prefix are copied first, and mapped launch options fill only keys still absent, so an
     * explicit prefixed key wins. Values that are not Serializable are dropped, and null options
     * give an empty container.
     */
    static OptionsContainer toModularOptions(HashMap<String, Object> options) {
        HashMap<String, Serializable> map = new HashMap<>();
        if (options != null) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith("com.jalvibex.option.") && entry.getValue() instanceof Serializable) {
                    map.put(entry.getKey(), (Serializable) entry.getValue());
                }
            }
            for (String[] keys : MODULAR_OPTION_KEYS) {
                Object value = options.get(keys[0]);
                // Example: "MonitorNetwork" true together with
                // "com.jalvibex.option.capture.network" false keeps false, because the prefixed
                // key was copied in the first pass.
                if (value instanceof Serializable && !map.containsKey(keys[1])) {
                    map.put(keys[1], (Serializable) value);
                }
            }
        }
        return JalvibexOptionsFactory.createOptionsContainer(map);
    }

    /**
     * Starts the modular half with the launch options: the environment keeps token and options, the
     * coordinators start, and the extensions registered by their init providers are launched. Each
     * step is isolated, so one failing part does not stop the others or the launch.
     */
    private static void launchModular(Application application, String appToken, HashMap<String, Object> options) {
        // A repeat launch while launched keeps the running modular half; relaunch stops it first.
        if (getInstance().modularStarted) {
            return;
        }
        // Options are converted and the session is saved before the flag is set. The flag is set
        // before the steps, so isStartedOrStarting is already true while they run and an extension
        // registered meanwhile is launched at once.
        final OptionsContainer modularOptions = toModularOptions(options);
        JalvibexContextProvider.setApplication(application);
        JalvibexEnvironment.getInstance().persistSession(appToken, modularOptions);
        getInstance().modularStarted = true;
        // Capture starts first and the extensions last. The trigger callback is set before the
        // triggers coordinator starts, so its first trigger already reaches onModularTrigger.
        Runnable[] steps = {
                () -> JalvibexCaptureCoordinator.getInstance().start(modularOptions, System.currentTimeMillis(), null),
                () -> JalvibexDetectionCoordinator.getInstance().start(modularOptions),
                () -> JalvibexNetworkInterceptionCoordinator.getInstance().launch(),
                () -> JalvibexSecureViewsManager.getInstance().start(),
                () -> JalvibexReportingTriggersCoordinator.getInstance().setTriggerCallback(JalvibexInternal::onModularTrigger),
                () -> JalvibexReportingTriggersCoordinator.getInstance().start(modularOptions),
                () -> JalvibexPerformanceCoordinator.getInstance().launch(modularOptions),
                () -> JalvibexExtensions.launchExtensions(modularOptions),
        };
        // Each step has its own try, so a failing coordinator is logged and the rest still start.
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (Throwable e) {
                Logger.log(logTag, "Failed to start a part of the modular layer", e);
            }
        }
    }

    /** A trigger of the modular coordinator opens the report dialog like the triggers of launch. */
    private static void onModularTrigger(ReportingTriggerType trigger) {
        // Triggers that arrive after stop are ignored. Otherwise they use the same dialog path as
        // internal triggers.
        if (getInstance().launched) {
            showReportDialog(trigger);
        }
    }

    /**
     * Does nothing unless the modular layer was started. The flag is cleared first; extensions
     * stop first and capture last, each step isolated as in launchModular.
     */
    private static void stopModular() {
        if (!getInstance().modularStarted) {
            return;
        }
        getInstance().modularStarted = false;
        Runnable[] steps = {
                JalvibexExtensions::stopExtensions,
                () -> JalvibexReportingTriggersCoordinator.getInstance().stop(),
                () -> JalvibexPerformanceCoordinator.getInstance().stop(),
                () -> JalvibexNetworkInterceptionCoordinator.getInstance().stop(),
                () -> JalvibexSecureViewsManager.getInstance().stop(),
                () -> JalvibexDetectionCoordinator.getInstance().stop(),
                () -> JalvibexCaptureCoordinator.getInstance().stop(false, null),
        };
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (Throwable e) {
                Logger.log(logTag, "Failed to stop a part of the modular layer", e);
            }
        }
    }

    /**
     * Drops the capture of the current generation: recording stops and starts again from a fresh
     * recorder (restart), then onFinished runs. Does nothing unless launched.
     */
    static void removeGeneration(boolean releaseAllResources, Runnable onFinished) {
        final JalvibexInternal jalvibex = getInstance();
        if (!jalvibex.launched) {
            return;
        }
        // The restart and onFinished run in the completion of the stop, so they come only after
        // recording has actually stopped or no stop was needed.
        jalvibex.stopRecording(releaseAllResources, StopReason.Other, () -> {
            jalvibex.restart();
            if (onFinished != null) {
                onFinished.run();
            }
        });
    }

    /**
     * Refused while launched; the listener then hears false on the ThreadUtils thread. Otherwise
     * deletion runs on another thread, and the listener hears true only when both the recorder's
     * data and the modular capture data were deleted.
     */
    public static void deleteCollectedDataOnDevice(@Nullable CollectedDataDeletionEventListener listener) {
        if (getLaunched()) {
            Logger.log(logTag, "Jalvibex is launched or being launched at this moment. You can not call Jalvibex.deleteCollectedDataOnDevice() right now");
            Log.w(simpleName, "Jalvibex is launched or being launched at this moment. You can not call Jalvibex.deleteCollectedDataOnDevice() right now");
            if (listener != null) {
                ThreadUtils.post(() -> listener.onDataDeleted(false));
            }
            return;
        }

        ThreadUtils.execute(() -> {
            // The one-element array lets the lambdas below read a result set after they were
            // created.
            Boolean[] deleted = new Boolean[]{ false };
            try {
                JalvibexCore.getInstance().getRecorder().deleteAll();
                deleted[0] = true;
            } catch (Throwable e) {
                Logger.log(logTag, "Failed to delete collected data on device", e);
            }
            // The modular capture's data (files/jalvibex_data) goes too; the listener hears both results.
            JalvibexCaptureCoordinator.getInstance().deleteCaptureDataOnDisk(true, captureDeleted -> {
                if (listener != null) {
                    ThreadUtils.post(() -> listener.onDataDeleted(deleted[0] && captureDeleted));
                }
            });
        });
    }

    public static void relaunch() {
        // The cast picks the HashMap overload, because a bare null would also match the
        // LaunchOptions overload.
        relaunch((HashMap<String, Object>) null);
    }

    public static void relaunch(LaunchOptions options) {
        // The typed options replace those stored in the core before the map form is used.
        JalvibexCore.getInstance().setLaunchOptions(options);
        relaunch(options == null ? null : options.toMap());
    }

    /**
     * Stops Jalvibex and launches it again with provided options if it was previously launched with launch() method. Does nothing and prints warning to logcat if Jalvibex launch() was not called.
     * @param options Launch options.
     */
    public static void relaunch(HashMap<String, Object> options) {
        // appRef is null until some launch reached initialization, so relaunch then only warns.
        if (JalvibexInternal.getInstance().appRef == null) {
            Log.w(simpleName, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        Logger.debug("API_CALL", "relaunch() method called", true);
        // Stops fully, including the modular layer, then launches with the stored application and
        // the core's token. Because stop cleared launched, the first-launch block runs again.
        stop();
        launch(JalvibexInternal.getInstance().appRef.get(), JalvibexCore.getInstance().getAppToken(), options);
    }

    public static String getDeviceId() {
        JalvibexPreferences resourceStore = JalvibexCore.getInstance().getResourceStore();
        // Null while the core has no resource store.
        return resourceStore == null ? null : resourceStore.getDeviceId();
    }

    /**
     * Creates extended report for advanced report composing or adding additional data.
     * Extended report is passed to given callback and should be used with 'upload' method to finish report sending.
     * @param callback Callback that will obtain ExtendedReport object or NULL in case of failure.
     */
    public static void createReport(@Nullable Jalvibex.ExtendedReportCreatedListener callback) {
        // Hands the caller a new ExtendedReport, or null when settings, store or construction are
        // missing. The report's request is flushed without closing the session and opened, and
        // only then is the report stored in pendingExtendedReports and passed to the callback.
        Logger.debug("API_CALL", "createReport() method called", true);

        if (callback == null) {
            return;
        }

        JalvibexCore jalvibex = JalvibexCore.getInstance();
        if (jalvibex.getSettings() == null || jalvibex.getResourceStore() == null)
        {
            callback.onCreated(null);
            return;
        }

        // Callback for getting reporting request when it is ready
        final IssueReportingRequest[] irr = new IssueReportingRequest[1];
        // The provider reads the array slot, so it sees the request assigned after the
        // ExtendedReport exists.
        IssueReportingRequestProvider provider = () -> irr[0];

        ExtendedReport extendedReport;

        try {
            extendedReport = new ExtendedReport(IssueType.Bug, jalvibex.getSettings().getDefaultSeverity(), provider);
        }
        catch (Exception e) {
            Logger.log(logTag, "createReport() method failed", e);
            callback.onCreated(null);
            return;
        }

        // Create reporting request object referencing extended report
        irr[0] = IssueReportingRequest.createFromExtendedReport(extendedReport, getCallerOrigin(), jalvibex.getSessionId());

        // Flush pending report data
        getInstance().flushReport(irr[0], false, () -> irr[0].open(() -> {
            // At this point reporting request should be opened

            // Reference extended report and this reporting request in global storage but don't forget to sync
            synchronized (getInstance().pendingExtendedReports) {
                getInstance().pendingExtendedReports.put(extendedReport, irr[0]);
            }

            // Pass extended report to caller
            callback.onCreated(extendedReport);
        }));
    }

    /**
     * Use to upload extended report that was return in a callback after calling 'createReport' method.
     * @param report Extended report object returned by 'createReport'.
     * @return Returns a flag indicating whether given extended report object was valid for upload.
     */
    public static boolean upload(ExtendedReport report) {
        // Returns true only for a report that createReport registered and that has not been
        // uploaded yet. A second upload of the same report finds no pending entry and returns
        // false. A missing store or an outdated version also drops the entry and returns false.
        JalvibexCore jalvibex = JalvibexCore.getInstance();

        if (jalvibex.getResourceStore() == null || !checkVersionNotOutdated()) {
            if (report != null) {
                // remove from pending reports
                synchronized (getInstance().pendingExtendedReports) {
                    getInstance().pendingExtendedReports.remove(report);
                }
            }
            return false;
        }

        if (report != null) {
            Logger.debug("API_CALL", "upload() method called with ExtendedReport parameter", true);
            // A user upload clears the store's active flag, as launch does.
            jalvibex.getResourceStore().setActive(false);

            // A report left without a severity gets the settings default.
            if (report.getSeverity() == null) {
                report.setSeverity(jalvibex.getSettings().getDefaultSeverity());
            }

            // Remove from pending reports and get corresponding request bundle
            IssueReportingRequest irr;
            synchronized (getInstance().pendingExtendedReports) {
                // Removing the entry here means only one upload can get the request.
                irr = getInstance().pendingExtendedReports.remove(report);
            }

            if (irr != null) {
                // Update sendBundle from extended report values
                irr.SendBundleInfo.updateInfoFromExtendedReport(report);
                // Attach screenshot from extended report
                attachScreenshot(irr, report);

                // Submit report for sending
                getInstance().submitReport(irr, true);
                return true;
            }
        }

        return  false;
    }

    public static void resetVideoCapturePermissionDecision() {
        // Only marks the stored decision for reset; the decision itself is handled elsewhere.
        JalvibexCore.getInstance().getResourceStore().setPermissionDecisionReset(true);
    }

    private static String getCallerOrigin() {
        // Index 0 is getStackTrace and index 1 is this method. Frames in com.jalvibex.library are
        // skipped, and the first frame outside it is returned as text. Returns null when every
        // frame is inside the library.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Example: for the frames getStackTrace, getCallerOrigin, showReportDialog in the library,
        // then app.MainActivity.onClick, the library frame is skipped and the text of the onClick
        // frame is returned.
        if ( elements != null && elements.length > 2 ) {
            int i = 2;
            while ( i < elements.length && elements[i].getClassName() != null && elements[i].getClassName().startsWith("com.jalvibex.library") )
                i++;

            if ( i < elements.length ) {
                return elements[i].toString();
            }
        }

        return null;
    }

    /**
     * Logs the wrapper type, version and build when a "wrapper_info" map is given. Any error there
     * is swallowed. The SDK version line is always logged.
     */
    private static void logWrapperInfo(HashMap<String, Object> options) {

        try {
            if ( options != null && options.containsKey("wrapper_info") ) {
                HashMap wrapperInfo = (HashMap) options.get("wrapper_info");
                if ( wrapperInfo != null ) {
                    Log.d(simpleName, "Jalvibex wrapper " + wrapperInfo.get("type") + " ver:" + wrapperInfo.get("version") + " build:" + wrapperInfo.get("build"));
                }
            }
        } catch (Exception e) {
        }

        Log.d(simpleName, "Jalvibex Android SDK ver:6.0.1 build:62176b75");
    }

    /**
     * Reads the manifest meta-data. A token that differs from the one passed to launch only gives
     * a warning. Any failure, such as absent meta-data, leaves the UUID null, which then falls
     * back to the core's custom build UUID.
     */
    private static String readBuildUuid(Application app, String appToken) {
        String buildUUID = null;

        try {
            Context context = app;
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String tokenFromManifest = info.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if ( tokenFromManifest != null && !tokenFromManifest.equals(appToken) ) {
                Logger.warn(logTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            buildUUID = info.metaData.getString("com.jalvibex.android.BUILD_UUID");
        }
        catch (Exception e) {
        }

        if (buildUUID == null) {
            buildUUID = JalvibexCore.getInstance().getCustomBuildUuid();
        }

        return buildUUID;
    }

    /**
     * Prefers the given UUID. Otherwise the core generates one from the app token.
     */
    private static void applyBuildUuid(String appToken, String buildUUID) {
        if (buildUUID != null) {
            JalvibexCore.getInstance().setBuildUuid(buildUUID);
        }
        else {
            JalvibexCore.getInstance().generateBuildUuid(appToken);
        }
    }

    /**
     * Only in video modes. The segment name comes from the current time and session number, the
     * segment is saved, and that time becomes the core's last event timestamp.
     */
    private void finishVideoSegment() {
        if (JalvibexCore.getInstance().getVideoMode().hasVideo()) {
            long timestamp = System.currentTimeMillis();
            int sessionNumber = JalvibexCore.getInstance().getRecorder().getSessionNumber();
            String uuid = JalvibexCore.getInstance().getRecorder().createSegmentName(timestamp, sessionNumber);

            JalvibexCore.getInstance().getTraceLogger().saveVideo(uuid, timestamp, true);
            JalvibexCore.getInstance().setLastEventTimestamp(timestamp);
        }
    }

    /**
     * Flushes the current session's segment first when asked, then either restarts from a fresh
     * recorder or starts with the given activity.
     */
    private void startOrRestartOnLaunch(PrepareRestartResult prepareToRestartResult, Activity activity) {
        Logger.log(logTag, "Calling startOrRestartOnLaunch(activity) with activity " + activity);
        if (prepareToRestartResult.needToFlush) {
            SendBundleManager.getInstance().flushSegment(JalvibexCore.getInstance().getRecorder().getSessionNumber());
        }

        if (prepareToRestartResult.needToRestart) {
            Logger.debug(logTag, "Calling restart() inside startOrRestartOnLaunch() with NeedToRestart==true", true);
            restart();
        } else {
            Logger.debug(logTag, "Calling start(activity) inside startOrRestartOnLaunch() with activity " + activity + " with NeedToRestart==false", true);
            start(activity);
        }
    }

    /**
     * Decides what the launch must do before recording. A density change means restart and flush.
     * A backup restore or an SDK version change wipes the recorder and store and restarts. Stored
     * restart, restore or crash flags also force a restart. Example: a stored density of 2.0 with
     * a current 3.0 gives restart and flush.
     */
    @NonNull
    private PrepareRestartResult prepareToRestart() {
        PrepareRestartResult result = new PrepareRestartResult(false);
        JalvibexCore jalvibex = JalvibexCore.getInstance();

        Float prevScreenDensity = jalvibex.getCompositeVideoInfo().getScreenDensity();
        Float currentScreenDensity = DeviceInfoProvider.getInstance().getScreenDensity();
        if (prevScreenDensity != null && !currentScreenDensity.equals(prevScreenDensity)) {
            Logger.debug(logTag, "Restart on dp changed.", true);
            result.needToRestart = true;
            result.needToFlush = true;
        }

        // Restoring from backup happens before the version check, so either one leads to the same
        // wipe.
        boolean restored = BackupManager.restoreFromBackup(jalvibex);

        String prevVersion = jalvibex.getResourceStore().getAppVersion();
        String currentVersion = "6.0.1";
        boolean versionsAreSame = VersionUtils.isSameVersion(prevVersion, currentVersion);

        // The wipe also recreates the device identity and clears the backup, so the restarted
        // session starts from an empty store that still has ids.
        if (restored || !versionsAreSame) {
            jalvibex.getRecorder().deleteAll();
            jalvibex.getResourceStore().clean();
            // clean() also removed the device ids that initialize() made; the session needs them.
            DeviceIdentitySetup.ensureIdentity(jalvibex);
            BackupManager.clearBackup(jalvibex);
            result.needToRestart = true;
        }

        // A changed SDK version resets the stored version code and records the current version.
        // With the same version, an outdated SDK only gets a warning.
        if (!versionsAreSame) {
            Logger.debug(logTag, StringUtils.format("Jalvibex version changed from {0} to {1}", new Object[]{prevVersion, currentVersion}), true);
            jalvibex.getResourceStore().setVersionCode(0);
            jalvibex.getResourceStore().setAppVersion(currentVersion);
        }
        else if (jalvibex.isVersionOutdated()) {
            Log.w(simpleName, StringUtils.format("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", new Object[]{prevVersion}));
        }

        if (restored) {
            Logger.debug(logTag, "Restored from backup", true);
        }

        // The stored restart flag also asks for a flush; the restore flag asks only for a restart.
        if (jalvibex.getResourceStore().isRestartRequired()) {
            result.needToRestart = true;
            result.needToFlush = true;
        }
        if (jalvibex.getResourceStore().isRestoreRequired()) {
            result.needToRestart = true;
        }

        if (jalvibex.getResourceStore().wasCrashed()) {
            result.needToRestart = true;
        }

        return result;
    }

    /**
     * Used when the app returns to the foreground. A changed density is accepted as the new value
     * at once, so only one restart follows.
     */
    private boolean restartIfDensityChanged() {
        if (DeviceInfoProvider.getInstance().isScreenDensityChanged()) {
            Logger.debug(logTag, "Restart on dp changed.", true);
            DeviceInfoProvider.getInstance().updateScreenDensity();
            return true;
        }

        return false;
    }

    /**
     * Flushes with the session closed, opens the report, optionally attaches a screenshot, and
     * submits. When prompts are enabled, the report is not from an ANR, and an activity is on top,
     * the view tree is captured first and the submit runs as its completion.
     */
    private void sendReport(final IssueReportingRequest bundle, final boolean includeScreenshot) {
        Runnable submitLogic = () -> flushReport(bundle, true, () -> {
            bundle.open(() -> {
                if (includeScreenshot) {
                    attachScreenshot(bundle, null);
                }

                submitReport(bundle, true);
            });
        });

        if ( !bundle.isDerivedFromAnrError() && JalvibexCore.getInstance().getSettings().isPromptEnabled()) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity != null) {
                ViewTreeCapture.getInstance().captureViewTree(activity, additionalDataCapture, submitLogic, 0);
                return;
            }
        }

        submitLogic.run();
    }

    /**
     * An extended report's screenshot takes priority over the bundle's. The annotated flag comes
     * only from an extended report whose screenshot was changed; one changed to none removes the
     * bundle's.
     */
    private static void attachScreenshot(final IssueReportingRequest bundle, ExtendedReport report) {
        Bitmap screenshot;
        boolean annotated = false;
        if (report != null) {
            screenshot = report.getScreenshot();
            annotated = report.isScreenshotChanged();
        }
        else {
            // Without an extended report, the screenshot is the one flushReport may have cached on
            // the bundle.
            screenshot = bundle.getScreenshot();
        }

        if (screenshot != null) {
            bundle.setScreenshot(screenshot);
            bundle.SendBundleInfo.ScreenshotAttrs = new ScreenshotAttrs(screenshot, annotated);
            if ( annotated )
                bundle.setAnnotatedScreenshot(report.getScreenshot());
        }
        else if ( annotated )
            com.jalvibex.library.util.FastFileUtils.deletePath(JalvibexCore.getInstance().getStorage().initialScreenshotPath(bundle.UUID));

        if ( screenshot != null )
            screenshot.recycle();
    }

    /**
     * Closing the feedback screen clears the background flag, so the next activity start can
     * restart recording.
     */
    static void onFeedbackActivityClosed() {
        if (getInstance().startedInBackground) {
            getInstance().setStartedInBackground(false);
        }
    }

    /**
     * Called when the report screen closes. The background and shake flags are reset first. An
     * accepted report becomes a Bug and goes through the after-created filter when one is set,
     * otherwise it is submitted at once. A rejected report is discarded. The pending request must
     * still be set when this runs.
     */
    static void onSendBundleActivityResult(boolean isSendBundleAccepted, SendBundleInfo updatedBundleInfo) {
        getInstance().setStartedInBackground(false);
        getInstance().clearShakeFlag();

        getInstance().pendingRequest.SendBundleInfo = updatedBundleInfo;
        IssueReportingRequest bundle = getInstance().pendingRequest;
        if (isSendBundleAccepted) {
            updatedBundleInfo.Type = IssueType.Bug;

            if (getInstance().reportFieldsFilter != null) {
                SendBundleInfo sendBundleInfo = bundle.SendBundleInfo;
                ReportFields reportFields = new ReportFields(sendBundleInfo.Summary,
                        sendBundleInfo.Description, sendBundleInfo.Labels, sendBundleInfo.Severity);
                Logger.debug(logTag, "onSendBundleActivityResult(): changeFieldsAfterReportCreated() is called", true);
                // The after-created listener submits the report and clears pendingRequest once the
                // filter calls back.
                getInstance().reportFieldsFilter.changeFieldsAfterReportCreated(reportFields, getInstance().mAfterReportCreatedListener);
            } else {
                getInstance().submitReport(bundle, true);
                getInstance().pendingRequest = null;
            }
        }
        else {
            // Submitting with false discards the bundle in SendBundleManager instead of sending
            // it.
            getInstance().submitReport(bundle, false);
            getInstance().pendingRequest = null;
        }
    }

    /**
     * Returns false when not launched or while capture has not started, and cancels the
     * notification in that case. Otherwise it reuses the pending request or creates one from the
     * screen's info, makes sure it is flushed and opened, passes it to the callback, and marks the
     * SDK as in the background.
     */
    static boolean onSendBundleActivityStarted(Context applicationContext, SendBundleInfo sendBundleInfo, final Callback irrOpenComplete) {
        if (!getInstance().launched || getInstance().state == LifecycleState.ListenersResumed) {
            Logger.log(logTag, "Hide notification from onSendBundleActivityStarted() method");
            JalvibexCore.getInstance().getNotificationHelper().cancelNotification(applicationContext);

            return false;
        }

        if (getInstance().pendingRequest == null) {
            getInstance().pendingRequest = new IssueReportingRequest(sendBundleInfo, JalvibexCore.getInstance().getSessionId());
        }

        final IssueReportingRequest irr = getInstance().pendingRequest;

        // A request that is already open goes straight to the callback, without another flush.
        if (!irr.isOpened()) {
            getInstance().flushReport(irr, true, () -> irr.open(() -> {
                if (irrOpenComplete != null) {
                    irrOpenComplete.execute(irr);
                }
            }));
        } else {
            if (irrOpenComplete != null) {
                irrOpenComplete.execute(irr);
            }
        }

        getInstance().setStartedInBackground(true);
        return true;
    }

    /**
     * Sets report fields filter implementation.
     * @param filter Fields filter implementation that allows to change fields after creating
     */
    public static void setReportFieldsFilter(ReportFieldsFilter filter) {
        Logger.debug(logTag, "setReportFieldsFilter() is set", true);
        // Not synchronized. The value is read when a dialog opens and when a report is accepted.
        getInstance().reportFieldsFilter = filter;
    }

    /**
     * Null summary, description or labels keep the current values, but severity is always
     * replaced, even with null.
     */
    private void applyReportFields(ReportFields reportFields, IssueReportingRequest bundle) {
        if (reportFields.getSummary() != null) {
            bundle.SendBundleInfo.Summary = reportFields.getSummary();
        }
        if (reportFields.getDescription() != null) {
            bundle.SendBundleInfo.Description = reportFields.getDescription();
        }
        if (reportFields.getLabels() != null) {
            bundle.SendBundleInfo.Labels = reportFields.getLabels();
        }
        bundle.SendBundleInfo.Severity = reportFields.getSeverity();
    }

    /**
     * Does nothing while the lifecycle info reports paused. A missing bundle becomes an empty one
     * with the default severity. With a fields filter, the dialog waits for the filter's callback;
     * without one, it opens at once.
     */
    private void showReportDialogInternal(ReportingTriggerType trigger, String callerOrigin , IssueReportingRequest bundle) {
        if (JalvibexCore.getInstance().getLifecycleInfo().isPaused())
            return;

        if ( bundle == null )
            bundle = new IssueReportingRequest("", "", JalvibexCore.getInstance().getSettings().getDefaultSeverity(), new ArrayList<String>(), JalvibexCore.getInstance().getSessionId());

        // Set before either path, so both filter listeners and the report screen work on this
        // request.
        pendingRequest = bundle;

        if (reportFieldsFilter != null) {
            reportingTrigger = trigger;
            reportingCallOrigin = callerOrigin;

            SendBundleInfo sendBundleInfo = bundle.SendBundleInfo;
            ReportFields reportFields = new ReportFields(sendBundleInfo.Summary,
                    sendBundleInfo.Description, sendBundleInfo.Labels, sendBundleInfo.Severity);
            Logger.debug(logTag, "showReportDialogInternal(): addFieldsBeforeReportCreated() is called", true);
            reportFieldsFilter.addFieldsBeforeReportCreated(reportFields, mBeforeReportCreatedListener);
        } else {
            showDialogForIssueRequest(bundle, trigger, callerOrigin);
        }
    }

    /**
     * Needs a valid top activity, launch, and a state past ListenersResumed. It then runs, in
     * order, an optional view tree capture, a flush that closes the session, an open, and the
     * report screen start posted to the ThreadUtils thread.
     */
    private void showDialogForIssueRequest(final IssueReportingRequest bundle, final ReportingTriggerType trigger, final String callerOrigin) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (!ActivityUtils.isValid(activity)) {
            Logger.warn(logTag, "Last activity is not valid in showDialogForIssueRequest()");
            return;
        }

        if ((!getInstance().launched) || (getInstance().state == LifecycleState.ListenersResumed)) {
            Logger.log(logTag, "Invalid state for reporting bug");
            return;
        }

        final Activity finalActivity = activity;
        Runnable sendBundleActivityStartAction = () -> {
            // The trigger name and caller origin are stored as the report's issue source before
            // the screen opens.
            CreateIssueRequest.Source source = new CreateIssueRequest.Source(trigger == null ? null : trigger.toString());
            source.origin = callerOrigin;
            bundle.SendBundleInfo.IssueSource = source;
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportShown);
            try {
                if (pendingRequest == null) {
                    pendingRequest = bundle;
                }
                if (!JalvibexIssueReportingCoordinator.getInstance().showReportScreen(bundle,
                        trigger == null ? ReportingTriggerType.Unknown : trigger, callerOrigin)) {
                    throw new IllegalStateException("The report screen did not start");
                }
                // Once the report screen has started, the SDK counts as in the background until
                // the result comes back.
                setStartedInBackground(true);
            } catch (Throwable e) {
                // On failure the request is dropped only if it is still this bundle, the shake
                // flag is reset, and the fields are cleared to defaults. The report is then sent
                // directly with a screenshot, and a toast tells the user.
                if (pendingRequest == bundle) {
                    pendingRequest = null;
                }
                Logger.log(logTag, "Failed to start BugReportingActivity", e);
                clearShakeFlag();
                SendBundleInfo sendBundleInfo = bundle.SendBundleInfo;
                if (sendBundleInfo != null) {
                    sendBundleInfo.Summary = "";
                    sendBundleInfo.Description = "";
                    sendBundleInfo.Labels = null;
                    sendBundleInfo.Severity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
                }
                sendReport(bundle, true);
                Toast.makeText(finalActivity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
            }
        };

        Runnable bundleOpen = () -> bundle.open(() -> ThreadUtils.post(sendBundleActivityStartAction));
        Runnable showSendBundle = () -> flushReport(bundle, true, bundleOpen);

        if (JalvibexCore.getInstance().getSettings().isPromptEnabled()) {
            // A finishing activity is replaced with the current top activity. When that is null,
            // the capture is skipped and the flush runs directly.
            if (activity.isFinishing()) {
                activity = ActivityTracker.getInstance().getTopActivity();
            }

            if (activity != null) {
                ViewTreeCapture.getInstance().captureViewTree(activity, additionalDataCapture, showSendBundle, 0);
                return;
            }
        }

        showSendBundle.run();
    }

    /**
     * While capture is active, flushing and the callback go to ScreenCapture. Otherwise the video
     * info and, when screenshots are enabled (unset: when recording is allowed), the cached current
     * frame are attached, and the callback runs on this thread.
     */
    private void flushReport(IssueReportingRequest bundle, boolean closeSession, Runnable openCallback) {
        // Transactions still open go into the session (as active snapshots) before the report takes its events.
        JalvibexPerformanceCoordinator.getInstance().flushActiveTransactions();
        // Capture owns the flush while active, and the callback runs when ScreenCaptureManager
        // calls it.
        if (ScreenCaptureManager.getInstance().isCaptureActive()) {
            ScreenCaptureManager.getInstance().flushReports(bundle, closeSession, openCallback);
            return;
        }

        // Without video the open fragment gets its duration now, so its events go into the report.
        if (closeSession) {
            ScreenCaptureManager.getInstance().closeFragmentsWithoutVideo();
        }
        // The bundle gets a copy of the current video info, so later changes to the core's info do
        // not reach it.
        bundle.setGenerationVideoInfo(new CompositeVideoInfo(JalvibexCore.getInstance().getCompositeVideoInfo()));

        if (JalvibexCore.getInstance().getConfig().resolveScreenshotEnabled(JalvibexCore.getInstance().isRecordingAllowed())) {
            // The cached frame of the default display, if there is one, becomes the bundle's
            // screenshot.
            Bitmap cachedScreenshot = (Bitmap) ScreenCaptureManager.getInstance().getBitmaps().get(DisplayUtils.getDefaultDisplayId());
            if (cachedScreenshot != null) {
                bundle.setScreenshot(cachedScreenshot);
            }
        }

        if (openCallback != null) {
            openCallback.run();
        }
    }

    /**
     * Any pending backup restore is cleared first. sendReportFile chooses between queueing the
     * bundle for sending and discarding it.
     */
    private void submitReport(IssueReportingRequest bundle, boolean sendReportFile) {
        if (BackupManager.hasPendingRestore(JalvibexCore.getInstance().getResourceStore())) {
            BackupManager.clearPendingRestore(JalvibexCore.getInstance());
        }

        if (sendReportFile) {
            SendBundleManager.getInstance().submit(bundle);
        }
        else {
            SendBundleManager.getInstance().discard(bundle);
        }
    }

    /**
     * Installs one composite system trace sink made of this class's listener, the send queue's
     * observer and the core's custom listener, in that order.
     */
    private void registerTraceListeners() {
        EventSink traceObserver = traceListener;
        EventSink reportQueueObserver = SendBundleManager.getInstance().getTraceObserver();
        EventSink customObserver = JalvibexCore.getInstance().getTraceListener();

        List<EventSink> observers = Arrays.asList(traceObserver, reportQueueObserver, customObserver);
        CompositeListener compositeTraceObserver = new CompositeListener(observers);

        JalvibexCore.getInstance().getTraceLogger().setSystemTraceSink(compositeTraceObserver);
    }

    /**
     * Adds each part at most once: the system info collector, the activity tracker with its
     * callbacks, a view tracker in video modes, log capture, network monitoring, the feedback
     * controller and the ANR watchdog. Their order in components is their onStart and onStop
     * order.
     */
    private void setupComponents(Application application, Activity activity) {
        JalvibexCore jalvibex = JalvibexCore.getInstance();

        if ( jalvibex.getSystemInfoCollector() == null ) {
            SystemInfoCollector systemInfoCollector = new SystemInfoCollector(application);
            jalvibex.setSystemInfoCollector(systemInfoCollector);
            components.add(systemInfoCollector);
        }

        // we need ActivityTracker for secure activities and activity callbacks
        if (activityTracker.getDelegateCallbacks() == null) {
            activityTracker.setDelegateCallbacks(activityCallbacks);
            // The launch activity becomes the tracker's top activity only if none is set yet.
            activityTracker.setTopActivityIfAbsent(activity);
            application.registerActivityLifecycleCallbacks(activityTracker);
            components.add(activityTracker);
            jalvibex.addListener(activityTracker);
        }

        if (jalvibex.getCaptureListener() == null) {
            // A view tracker is made only in video modes. With no launch activity, the top
            // activity is used, which may be null.
            if (jalvibex.getVideoMode().hasVideo()) {
                if (activity == null) {
                    activity = ActivityTracker.getInstance().getTopActivity();
                }

                ViewTracker captureListener = new ViewTracker(activity);
                JalvibexCore.getInstance().setCaptureListener(captureListener);
                components.add(captureListener);
            }
        }

        if (logCollector == null) {
            // Log capture is added only when the settings enable log collection.
            if (jalvibex.getSettings().isLogCollectionEnabled()) {
                logCollector = LogCaptureManager.getInstance();
                components.add(logCollector);
            }
        }

        if (!NetworkMonitor.getInstance().isInitialized()) {
            // Network monitoring is initialized and added only when event collection is enabled.
            if (jalvibex.getSettings().isEventCollectionEnabled()) {
                NetworkMonitor.getInstance().initialize();
                components.add(NetworkMonitor.getInstance());
            }
        }

        if (!components.contains(jalvibex.getFeedbackController())) {
            components.add(jalvibex.getFeedbackController());
        }

        // The ANR watchdog watches the main thread while recording runs.
        if (anrWatchdog == null && jalvibex.getSettings().isHandleAnr()) {
            anrWatchdog = new AnrWatchdog();
            anrWatchdog.setEnabled(jalvibex.getSettings().isAnrIgnoreDebugger());
            components.add(anrWatchdog);
        }
    }

    /**
     * Starts a new generation under stateLock. A reason that is not stable becomes
     * RecordingNotStarted, the video info is cleared, force flush is turned on, the recorder is
     * reset, and start is posted with the top activity. Started is then dispatched.
     */
    private void restart() {
        Logger.log(logTag, "restart");

        synchronized (stateLock) {
            JalvibexCore jalvibex = JalvibexCore.getInstance();
            if (!jalvibex.getNoVideoReason().isStable()) {
                jalvibex.setNoVideoReason(NoVideoReason.RecordingNotStarted);
                Logger.debug(logTag,"restart(): NoVideoReason.RecordingNotStarted", true);
            }

            jalvibex.getCompositeVideoInfo().clear();

            setForceFlush(true);

            jalvibex.getRecorder().reset();

            Logger.debug(logTag, "Calling start() inside restart()", true);
            startWithoutActivity();
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Started);
        }
    }

    private void setForceFlush(boolean value) {
        JalvibexCore.getInstance().getTraceLogger().setForceFlush(value);
    }

    /**
     * Starts every component and marks ListenersResumed without starting capture. clearDatabase
     * does not change what this method does.
     */
    void resumeListeners(boolean clearDatabase) {
        for (LifecycleCallback component : (ArrayList<LifecycleCallback>) components) {
            component.onStart();
        }
        setState(LifecycleState.ListenersResumed);
    }

    /**
     * Used where no activity is at hand. The top activity may be null, which stops V2 capture
     * until an activity callback calls start again.
     */
    private void startWithoutActivity() {
        Logger.debug(logTag, "Calling start() without activity", true);
        start(ActivityTracker.getInstance().getTopActivity());
    }

    /**
     * All the work is posted to the ThreadUtils thread and runs under stateLock. A fully started
     * capture is left as it is. From Paused or PauseRequested the components and session recorder
     * start and the state becomes ListenersResumed; from the two intermediate states those steps
     * are skipped. Screen capture then resumes.
     */
    private void start(final Activity activity) {
        Logger.debug(logTag, "Calling start(activity) with activity " + activity, true);
        ThreadUtils.post(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                synchronized (stateLock) {
                    try {
                        JalvibexCore jalvibex = JalvibexCore.getInstance();
                        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
                        // Density is recorded before the early return, so prepareToRestart
                        // compares with it at the next launch.
                        jalvibex.getCompositeVideoInfo().setScreenDensity(deviceInfoProvider.getScreenDensity());

                        if (JalvibexInternal.this.state == LifecycleState.ScreenCaptureResumeFinished) {
                            return;
                        }

                        jalvibex.updateDiskMemoryLevel(true);
                        // Low disk storage sets LowDiskMemory as the no-video reason, unless a
                        // stable reason is already set.
                        if (jalvibex.getDiskMemoryLevel() != DiskMemoryLevel.Normal && !jalvibex.getNoVideoReason().isStable()) {
                            jalvibex.setNoVideoReason(NoVideoReason.LowDiskMemory);
                            Logger.debug(logTag,"start(activity): NoVideoReason.LowDiskMemory", true);
                        }

                        if (JalvibexInternal.this.state != LifecycleState.ListenersResumed && JalvibexInternal.this.state != LifecycleState.ScreenCaptureResumeStarted) {
                            // We should start this elements only once
                            for (LifecycleCallback component : (ArrayList<LifecycleCallback>) components) {
                                component.onStart();
                            }

                            if ( JalvibexInternal.this.sessionRecorder != null )
                                JalvibexInternal.this.sessionRecorder.start();

                            setState(LifecycleState.ListenersResumed);

                            // Runs once per launch: the first start after launch finishes a video
                            // segment.
                            if (!JalvibexInternal.this.initialDataSent) {
                                finishVideoSegment();
                                JalvibexInternal.this.initialDataSent = true;
                            }
                        }

                        JalvibexInternal.this.startScreenCaptureResume(activity);
                    }
                    catch (OutOfMemoryError | Exception e) {
                        Logger.log(logTag, "Failed to start", e);
                    }
                }
            }
        });
    }

    /**
     * Applies any pending service-mode change, then in V2 mode needs a usable, unfinished activity
     * that is not excluded. Only after these checks does the state become
     * ScreenCaptureResumeStarted and the capture listener get installed.
     */
    private void startScreenCaptureResume(Activity activity) {
        Logger.debug(logTag, "Calling startScreenCaptureResume(activity) with activity " + activity, true);

        if (JalvibexInternal.this.serviceStart != null) {
            JalvibexCore.getInstance().onLaunchedFromServiceChanged(JalvibexInternal.this.serviceStart.startedFromService);
            JalvibexInternal.this.serviceStart = null;
        }

        InternalVideoMode mode = JalvibexCore.getInstance().getVideoMode();
        boolean isV2Mode = (mode == InternalVideoMode.V2);

        // V2 mode needs an activity to capture. Returning without changing state leaves it
        // ListenersResumed, so the next onActivityCreated or onActivityStarted calls start again.
        if (activity == null && isV2Mode) {
            return;
        }

        if (isV2Mode && ActivityUtils.isExcluded(activity)) {
            return;
        }

        if (activity != null && activity.isFinishing() && isV2Mode) {
            Logger.debug(logTag, "startScreenCaptureResume(activity): Activity " + activity + " is finishing. ScreenCapture.start() aborted", true);
            return;
        }

        setState(LifecycleState.ScreenCaptureResumeStarted);

        ScreenCaptureManager.getInstance().setListener(screenCaptureListener);

        boolean isScreenCapturePermissionActivity = (activity instanceof ScreenCaptureRequestPermissionsActivity) && ActivityUtils.isValid(activity);
        // The video mode is applied only when the application is still referenced, the permission
        // activity is not ignored, and the given activity is not itself a valid permission
        // activity. Otherwise the state stays ScreenCaptureResumeStarted, and onActivityDestroyed
        // of the permission activity retries.
        boolean youCanStartRecordingNow = (getApplicationRef() != null) && !activityTracker.isIgnored(ScreenCaptureRequestPermissionsActivity.class) && (!isScreenCapturePermissionActivity);

        if (youCanStartRecordingNow) {
            ScreenCaptureManager.getInstance().applyVideoMode(mode);
        }
    }

    private Application getApplicationRef() {
        return appRef == null ? null : appRef.get();
    }

    static void stopOnThisThread(boolean releaseAllResources) {
        // Stops synchronously on the caller's thread, with no thread check and no completion.
        JalvibexInternal.getInstance().stopRecordingInternal(releaseAllResources, StopReason.Other, null);
    }

    /**
     * On the ThreadUtils thread the stop runs directly. From other threads it is posted and the
     * caller waits at most three seconds. On timeout or interrupt the caller returns while the
     * stop is still queued, and the interrupt is swallowed.
     */
    private void stopRecording(final boolean releaseAllResources, final StopReason reason, final Runnable onFinished) {
        if (ThreadUtils.isOnThread()) {
            stopRecordingInternal(releaseAllResources, reason, onFinished);
            return;
        }

        final Semaphore semaphore = new Semaphore(0);

        ThreadUtils.post(() -> {
            stopRecordingInternal(releaseAllResources, reason, onFinished);
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Acts by state. In the two starting states it only marks PauseRequested and completes, and
     * onDisplayShown finishes the stop later. When fully started it tears down through finishStop.
     * From Paused or PauseRequested it only runs onFinished, with no Stopped event.
     */
    private void stopRecordingInternal(final boolean releaseAllResources, final StopReason reason, final Runnable onFinished) {
        Runnable finishRunnable = () -> {
            Logger.debug(logTag, "Recording stopped", true);
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Stopped);
            if (onFinished != null) {
                onFinished.run();
            }
        };
        synchronized (stateLock) {
            if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                setState(LifecycleState.PauseRequested);
                finishRunnable.run();
            }
            else if (state == LifecycleState.ScreenCaptureResumeFinished) {
                finishStop(releaseAllResources, reason, finishRunnable);
            }
            else {
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }
    }

    /**
     * Teardown order: cancel the notification, stop the shake detector, release the capture
     * sources, stop every component and the session recorder, then set Paused. A Reporting stop
     * with prompts enabled captures the view tree and passes onFinished to it as its completion.
     */
    private void finishStop(boolean releaseAllResources, StopReason reason, Runnable onFinished) {
        if ( AppContextProvider.getApplication() != null ) {
            JalvibexCore.getInstance().getNotificationHelper().cancelNotification(AppContextProvider.getApplication());
        }

        shakeDetector.stop();

        releaseScreenCapture(releaseAllResources);

        for (LifecycleCallback component : (ArrayList<LifecycleCallback>) components) {
            component.onStop();
        }

        if ( sessionRecorder != null )
            sessionRecorder.stop();

        setState(LifecycleState.Paused);

        if (reason == StopReason.Reporting && JalvibexCore.getInstance().getSettings().isPromptEnabled()) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity != null) {
                ViewTreeCapture.getInstance().captureViewTree(activity, additionalDataCapture, onFinished, 0);
                return;
            }
        }

        if (onFinished != null) {
            onFinished.run();
        }
    }

    private void releaseScreenCapture(boolean releaseAllResources) {
        // releaseAllResources is passed on to ScreenCaptureManager, which decides how much to
        // free.
        ScreenCaptureManager.getInstance().releaseSources(releaseAllResources);
    }

    /**
     * In service mode the app only counts as in the background. Going to the background stores the
     * time and tears down without taking stateLock. Returning to the foreground may undo a pause
     * request, then either starts or, after a long absence or a density change, flushes and
     * restarts.
     */
    private void handleAppStateChanged(EventRecorder.AppState state) {
        JalvibexCore jalvibex = JalvibexCore.getInstance();
        if (jalvibex.isServiceMode()) {
            jalvibex.setAppInBackground(true);
            return;
        }

        JalvibexPreferences storage = jalvibex.getResourceStore();

        if (state == EventRecorder.AppState.Background) {
            jalvibex.setAppInBackground(true);
            storage.setBackgroundTime(System.currentTimeMillis());
            this.finishStop(true, StopReason.Background, null);
            return;
        }

        jalvibex.setAppInBackground(false);

        boolean isPauseRequested = false;
        synchronized (stateLock) {
            // A stop that only reached PauseRequested is undone by going back to the previous
            // state, so capture that was starting goes on.
            if (this.state == LifecycleState.PauseRequested) {
                setState(this.previousState);
                isPauseRequested = true;
            }

            // Continues only from Paused, or when the undone pause restored ListenersResumed.
            // Example: a pause requested during ScreenCaptureResumeStarted returns to that state
            // and stops here, leaving the start in progress.
            if (this.state != LifecycleState.Paused && (!isPauseRequested || this.state != LifecycleState.ListenersResumed)) {
                return;
            }
        }

        Long lastActiveTime = storage.getLastActiveTime();
        // With no stored last active time, this is a plain start.
        if (lastActiveTime == null) {
            startWithoutActivity();
            return;
        }

        storage.markResumed();
        // Time away in whole seconds. Example: last active at 100 000 ms and now 400 000 ms gives
        // 300; if that is above the core's maximum recording time, the segment is flushed and a
        // restart follows.
        int runningTime = (int) ((System.currentTimeMillis() - lastActiveTime) / TimeConstants.MILLISECONDS_IN_SECOND);
        if (restartIfDensityChanged() || runningTime > jalvibex.getMaxRecordingTime()) {
            Logger.debug(logTag, "Calling restart() inside handleAppStateChanged()", true);
            SendBundleManager.getInstance().flushSegment(jalvibex.getRecorder().getSessionNumber());
            restart();
        }
        else {
            // For a short absence, capture fragments are removed as for a recreated activity, and
            // recording starts again.
            ScreenCaptureManager.getInstance().removeFragments(false);
            Logger.debug(logTag, "Calling start() inside handleAppStateChanged()", true);
            startWithoutActivity();
        }
    }

    /**
     * Setting the same state again does nothing and keeps previousState, so previousState always
     * differs from state after a change.
     */
    private void setState(LifecycleState newState) {
        if (this.state == newState) {
            return;
        }

        this.previousState = this.state;
        this.state = newState;

        Logger.log(logTag, "change state to " + this.state);
    }

    /**
     * Kept in memory and in the resource store, so the next launch can read it with
     * consumeBackgroundFlag.
     */
    private void setStartedInBackground(boolean value) {
        this.startedInBackground = value;
        JalvibexCore.getInstance().getResourceStore().setStartedInBackground(value);
    }

    /**
     * A missing key or a null value gives the default. The value must be a Boolean.
     */
    private static boolean readServiceMode(HashMap<String, Object> options, boolean defaultValue) {
        if (options != null && options.containsKey("ServiceMode")) {
            Boolean serviceMode = (Boolean) options.get("ServiceMode");
            return serviceMode != null ? serviceMode : defaultValue;
        }

        return defaultValue;
    }

    /**
     * When not launched, it only stops polling. With notifications enabled and an activity
     * started, it polls, calling itself back, until the top activity is visible and ready, then
     * stops polling and shows the notification. Errors are logged. With no started activity it
     * does nothing.
     */
    private void showNotificationWhenNeeded() {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        boolean isForegroundInstance = ActivityTracker.getInstance().hasStartedActivities();

        JalvibexCore jalvibex = JalvibexCore.getInstance();
        if (!launched) {
            jalvibex.getNotificationHelper().stopPolling();
            return;
        }

        if (jalvibex.getSettings().isNotificationEnabled()) {
            if (isForegroundInstance) {
                if (!ActivityState.isVisible(activity)) {
                    jalvibex.getNotificationHelper().startPolling(() -> showNotificationWhenNeeded());
                    return;
                }

                if (!ActivityState.isReady(activity)) {
                    jalvibex.getNotificationHelper().startPolling(() -> showNotificationWhenNeeded());
                    return;
                }

                jalvibex.getNotificationHelper().stopPolling();

                try {
                    jalvibex.getNotificationHelper().showNotification(AppContextProvider.getApplication());
                } catch (Throwable e) {
                    Logger.log(logTag, "Failed to show notification", e);
                }
            }
        }
    }

    /**
     * Posted, so the refresh runs only after work already queued on that thread.
     */
    private static void updateSecureViews() {
        // The secure view manager is reset on the ThreadUtils thread, after work already posted.
        ThreadUtils.post(() -> JalvibexCore.getInstance().getSecureViewManager().refreshAllViews());
    }

    /**
     * The usual order is Paused, ListenersResumed, ScreenCaptureResumeStarted,
     * ScreenCaptureResumeFinished. PauseRequested marks a stop asked for before capture finished
     * starting.
     */
    private enum LifecycleState {
        Paused,
        ListenersResumed,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * Logs a warning with the stored version and returns false when the core reports the SDK as
     * outdated.
     */
    private static boolean checkVersionNotOutdated() {
        JalvibexCore jalvibex = JalvibexCore.getInstance();
        if (jalvibex.isVersionOutdated()) {
            String currentAppVersion = jalvibex.getResourceStore().getAppVersion();
            Log.w(simpleName, StringUtils.format("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", new Object[]{currentAppVersion}));
            return false;
        }

        return true;
    }

    /**
     * Lets API logs say whether an argument is set without logging its value.
     */
    private static String describeValue(Object o) {
        return o == null ? "null" : "not null";
    }

    /**
     * Only Reporting changes what finishStop does, by adding a view tree capture before
     * completion.
     */
    private enum StopReason {
        Reporting,
        Background,
        InternalUI,
        ResourcesInsufficiency,
        Other
    }

    /**
     * Result of prepareToRestart. reportPendingNativeCrashes sets hasNativeCrashes, and
     * launchInternal folds it into needToRestart.
     */
    private static class PrepareRestartResult {

        boolean needToRestart;
        boolean needToFlush;
        boolean hasNativeCrashes;

        PrepareRestartResult(boolean needToRestart){
            this.needToRestart = needToRestart;
        }
    }

    /**
     * Lets the next shake open a dialog again.
     */
    private void clearShakeFlag() {
        this.shakeHandled = false;
    }

    /**
     * Holds a service-mode choice from a repeat launch until startScreenCaptureResume reads it.
     */
    private static class ServiceStart {

        final boolean startedFromService;

        public ServiceStart(boolean startedFromService) {
            this.startedFromService = startedFromService;
        }
    }
}
