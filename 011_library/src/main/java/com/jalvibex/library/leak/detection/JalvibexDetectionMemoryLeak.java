package com.jalvibex.library.leak.detection;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderControllingOption;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderName;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionProviderBase;
import com.jalvibex.library.leak.MemoryLeakMode;
import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.contracts.options.LeakOptions;
import com.jalvibex.library.leak.common.LeakReportBuilder;
import com.jalvibex.library.leak.deep.DeepAnalysisParams;
import com.jalvibex.library.leak.deep.DeepAnalysisTask;
import com.jalvibex.library.leak.deep.DeepDumpController;
import com.jalvibex.library.leak.deep.DeepDumpGate;
import com.jalvibex.library.leak.deep.DeepDumpStats;
import com.jalvibex.library.leak.deep.DeepLeakOrchestrator;
import com.jalvibex.library.leak.deep.DumpModeResolver;
import com.jalvibex.library.leak.deep.InProcessHeapDumper;
import com.jalvibex.library.leak.deep.MemorySnapshot;
import com.jalvibex.library.leak.deep.SharkHprofStripper;
import com.jalvibex.library.leak.deep.SharkLeakAnalyzer;
import com.jalvibex.library.leak.watch.ActivityWatchSource;
import com.jalvibex.library.leak.watch.FragmentSupport;
import com.jalvibex.library.leak.watch.FragmentWatchSource;
import com.jalvibex.library.leak.watch.LeakMonitor;
import com.jalvibex.library.leak.watch.RetainedObjectWatcher;
import com.jalvibex.library.leak.watch.ViewModelSupport;
import com.jalvibex.library.leak.watch.ViewModelWatchSource;
import com.jalvibex.library.leak.watch.compose.ComposeSupport;
import com.jalvibex.library.leak.watch.compose.ComposeViewWatchSource;
import com.jalvibex.library.leak.watch.compose.CompositionLeakWatcher;
import com.jalvibex.library.leak.watch.compose.NavBackStackEntryWatchSource;
import com.jalvibex.library.shared.jobs.BackgroundJobNetworkRequirements;
import com.jalvibex.library.shared.jobs.JalvibexBackgroundJobManager;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.process.JalvibexProcessInfoProvider;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detection provider for memory leaks. It watches objects for retention, reports each confirmed
 * leak, and can optionally run a deep heap dump whose analysis is reported with a memory-leak
 * bundle attached. It does nothing unless the base class reports it started and enabled.
 */
@JalvibexDetectionProviderName("memory_leak")
@JalvibexDetectionProviderControllingOption("com.jalvibex.option.detect.memory_leaks")
public class JalvibexDetectionMemoryLeak extends JalvibexDetectionProviderBase {
    private static final String TAG = "JalvibexDetectionMemoryLeak";

    /**
     * Used both as the first check delay and as the retention threshold given to checkAndReport.
     * Later checks back off from this value.
     */
    private static final long RETENTION_DELAY_MS = 5_000L;
    /**
     * Backoff cap. Check delays run 5 s, 10 s, 20 s, 40 s, then stay at 60 s.
     */
    private static final long MAX_BACKOFF_MS = 60_000L;
    /**
     * Battery levels from 0 to 19 percent block a deep dump; 20 percent and above pass.
     */
    private static final int MIN_BATTERY_PCT = 20;
    /**
     * Fixed-name capture target inside the per-process folder. The sweep always deletes it,
     * whatever its age.
     */
    static final String RAW_HPROF_NAME = "jalvibex-leak.hprof";
    private static final String STRIPPED_HPROF_NAME = "jalvibex-leak.hprof-stripped";
    /**
     * Deep hprofs are named prefix + wall-clock millis + suffix, for example
     * "jalvibex-leak-deep-1700000000000.hprof". The sweep matches on both the prefix and the suffix.
     */
    private static final String DEEP_HPROF_PREFIX = "jalvibex-leak-deep-";
    private static final String DEEP_HPROF_SUFFIX = ".hprof";
    // Age after which a leftover deep hprof is swept.
    private static final long STALE_DEEP_HPROF_MS = 24L * 60L * 60L * 1000L;

    // Leftover hprofs swept once per process.
    private static final AtomicBoolean sHprofSweepDone = new AtomicBoolean(false);
    // Maximum length of the process folder tag.
    private static final int MAX_PROCESS_TAG_LEN = 64;

    // Read from the SDK pool thread as well as the caller thread.
    private volatile RetainedObjectWatcher mWatcher;
    private volatile LeakMonitor mMonitor;
    private ActivityWatchSource mActivitySource;
    private FragmentWatchSource mFragmentSource;
    private ViewModelWatchSource mViewModelSource;
    private ComposeViewWatchSource mComposeViewSource;
    // Assigned/read under mNavLock.
    private volatile NavBackStackEntryWatchSource mNavSource;
    private final Object mNavLock = new Object();

    // Create/teardown of the optional watch sources runs off the main thread and can be cut short
    // by stop(); mDeferredLock guards release and the null-check of the monitor so sources are
    // never created against a torn-down or never-created monitor.
    private final Object mDeferredLock = new Object();

    // Deep dump state: mode, gating and the on-demand orchestrator.
    private volatile DeepLeakOrchestrator mDeepOrchestrator;
    private volatile DeepDumpController mDeepController;
    private volatile DeepDumpStats mDeepStats;
    private volatile MemoryLeakMode mDeepMode;
    private volatile boolean mDeepDeferToJob;
    private volatile boolean mDeepDebuggable;
    private volatile float mDeepSampleRate = LeakOptions.MEMORY_DEEP_SAMPLE_RATE_DEFAULT;

    private final Object mScheduleLock = new Object();
    /**
     * Holds at most one pending check. Guarded by mScheduleLock together with mBackoffMs.
     */
    private ScheduledFuture<?> mNextCheck;
    private long mBackoffMs = RETENTION_DELAY_MS;

    public JalvibexDetectionMemoryLeak(@NonNull JalvibexDetectionDataHandler dataHandler) {
        super(dataHandler);
    }

    @Override
    public void start(@NonNull OptionsContainer options, long timestamp) {
        super.start(options, timestamp);

        // super.start may leave the provider stopped or disabled. In that case nothing here is
        // created, and the public watch methods stay no-ops.
        if (!isStarted() || !isEnabled()) {
            return;
        }

        try {
            // Core watcher and Activity source are set up on the caller thread.
            mWatcher = new RetainedObjectWatcher();
            mMonitor = new LeakMonitor(mWatcher, this::dispatchLeakReport);

            Context appContext = getContext().getApplicationContext();
            // Without an Application context, only the core watcher runs. No Activity or optional
            // sources are registered, no hprof sweep runs and deep detection is never set up.
            if (appContext instanceof Application) {
                Application application = (Application) appContext;

                mActivitySource = new ActivityWatchSource(mMonitor);
                mActivitySource.register(application);

                // The optional (Jetpack) watch sources and deep detection are set up on the pool thread.
                JalvibexHandlerWrapper.runOnPoolThread(() -> initDeferredWatchSources(options, application));
            }

            mMonitor.setOnObjectWatched(this::onObjectWatched);
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to start memory-leak detection", t);
        }
    }

    private void initDeferredWatchSources(@NonNull OptionsContainer options, @NonNull Application application) {
        try {
            synchronized (mDeferredLock) {
                if (!isStarted()) {
                    return;
                }
                // The monitor is read once, so every source below is bound to the same instance. A
                // null value means stop() has already cleared it.
                LeakMonitor monitor = mMonitor;
                if (monitor == null) {
                    return;
                }

                if (FragmentSupport.isAvailable()) {
                    mFragmentSource = new FragmentWatchSource(monitor);
                    mFragmentSource.register(application);
                }

                if (ViewModelSupport.isAvailable()) {
                    mViewModelSource = new ViewModelWatchSource(monitor);
                    mViewModelSource.register(application);
                }

                if (ComposeSupport.isComposeUiAvailable()) {
                    mComposeViewSource = new ComposeViewWatchSource(monitor);
                    mComposeViewSource.register(application);
                }
            }

            // Deep-dump setup runs whether or not any of the optional watch sources above was available.
            initDeepDetection(options, application);
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to set up deferred leak watch sources", t);
        }
    }

    private void initDeepDetection(@NonNull OptionsContainer options, @NonNull Context appContext) {
        try {
            MemoryLeakMode mode = MemoryLeakMode.fromOption(
                    options.<Object>getOption("com.jalvibex.option.detect.memory_leaks.mode"));
            boolean debuggable = isHostDebuggable(appContext);

            // Sweep leftover hprofs even when deep is disabled by mode. The fixed-name capture and
            // stripped files are always removed; unique deep hprofs only once fully aged.
            File hprofDir = deepHprofDir();
            // The flag is static, so a stop/start cycle in the same process does not sweep again.
            // A null folder leaves the flag unset, so a later start can still sweep.
            if (hprofDir != null && sHprofSweepDone.compareAndSet(false, true)) {
                long now = System.currentTimeMillis();
                // The base folder is swept too.
                File parent = deepHprofParentDir();
                sweepOrphanedHprofs(hprofDir, now, STALE_DEEP_HPROF_MS);
                // The parent is swept with the same rules, so fixed-name and aged deep hprofs
                // sitting directly in the base folder are removed too.
                sweepOrphanedHprofs(parent, now, STALE_DEEP_HPROF_MS);
                // Other processes' folders are swept of aged files.
                sweepStaleProcessDirs(parent, hprofDir.getName(), now, STALE_DEEP_HPROF_MS);
            }

            // This check comes after the sweep on purpose, so leftovers are cleared even when the
            // mode disables deep dumps.
            if (!DumpModeResolver.isDeepEnabled(mode, debuggable) || hprofDir == null) {
                return;
            }

            File captureTarget = new File(hprofDir, RAW_HPROF_NAME);

            synchronized (mDeferredLock) {
                // This is re-checked under the lock because stop() may have run during the sweep.
                // That keeps a controller from being installed after stop() has already dropped
                // the deep state.
                if (!isStarted()) {
                    return;
                }
                mDeepOrchestrator = new DeepLeakOrchestrator(
                        new InProcessHeapDumper(),
                        new SharkLeakAnalyzer(),
                        this::dispatchDeepReport,
                        captureTarget,
                        mode,
                        new SharkHprofStripper());
                // Stats are kept per process.
                mDeepStats = DeepDumpStats.create(processTag());
                mDeepMode = mode;
                mDeepDebuggable = debuggable;
                // The default 1.0 samples every dump in, because Math.random() is always below
                // 1.0. A rate of 0 never samples in, and 0.25 samples in about one dump in four.
                mDeepSampleRate = options.getOption("com.jalvibex.option.detect.memory_leaks.deep_sample_rate", LeakOptions.MEMORY_DEEP_SAMPLE_RATE_DEFAULT);
                // Non-debuggable builds defer analysis of the stripped dump to a background job;
                // debuggable builds analyze in place.
                mDeepDeferToJob = !debuggable;
                mDeepController = new DeepDumpController(
                        mode,
                        debuggable,
                        new TrackerBackgrounding(),
                        this::buildGateInputs,
                        this::runDeepDump);
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to initialize deep leak detection", t);
        }
    }

    @Override
    public void stop(long timestamp, boolean releaseAllResources) {
        super.stop(timestamp, releaseAllResources);

        synchronized (mScheduleLock) {
            if (mNextCheck != null) {
                // false lets a check that is already running finish. Its rearm step then sees
                // isStarted() and schedules nothing.
                mNextCheck.cancel(false);
                mNextCheck = null;
            }
            // Resetting here means a later start begins again from the 5 s delay.
            mBackoffMs = RETENTION_DELAY_MS;
        }

        LeakMonitor monitor = mMonitor;
        if (monitor != null) {
            // The callback is detached first, so objects watched during teardown do not schedule
            // new checks.
            monitor.setOnObjectWatched(null);
        }

        if (mActivitySource != null) {
            mActivitySource.unregister();
            mActivitySource = null;
        }

        synchronized (mNavLock) {
            if (mNavSource != null) {
                mNavSource.unregisterAll();
                mNavSource = null;
            }
        }

        if (mWatcher != null) {
            mWatcher.clear();
            mWatcher = null;
        }

        // Once this is null, watchObject, watchNavController, watchComposition and
        // reportStrictModeViolation all return early.
        mMonitor = null;

        // Release the optional sources under the lock so a deferred init running concurrently
        // either finishes registration before we unregister it here, or sees !isStarted() and
        // bails out without creating anything.
        synchronized (mDeferredLock) {
            if (mFragmentSource != null) {
                mFragmentSource.unregister();
                mFragmentSource = null;
            }
            if (mViewModelSource != null) {
                mViewModelSource.unregister();
                mViewModelSource = null;
            }
            if (mComposeViewSource != null) {
                mComposeViewSource.unregister();
                mComposeViewSource = null;
            }

            // Stop the deep-dump controller and drop the deep-dump state.
            DeepDumpController controller = mDeepController;
            if (controller != null) {
                controller.stop();
            }
            mDeepOrchestrator = null;
            mDeepController = null;
            mDeepStats = null;
            mDeepMode = null;
            mDeepDeferToJob = false;
        }
    }

    @VisibleForTesting
    protected boolean isHostDebuggable(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @VisibleForTesting
    ActivityWatchSource getActivitySourceForTest() {
        return mActivitySource;
    }

    @VisibleForTesting
    void setWatcherForTest(RetainedObjectWatcher watcher) {
        mWatcher = watcher;
    }

    @VisibleForTesting
    void setMonitorForTest(LeakMonitor monitor) {
        mMonitor = monitor;
    }

    @VisibleForTesting
    RetainedObjectWatcher getWatcherForTest() {
        return mWatcher;
    }

    @VisibleForTesting
    FragmentWatchSource getFragmentSourceForTest() {
        return mFragmentSource;
    }

    @VisibleForTesting
    ViewModelWatchSource getViewModelSourceForTest() {
        return mViewModelSource;
    }

    @VisibleForTesting
    ComposeViewWatchSource getComposeViewSourceForTest() {
        return mComposeViewSource;
    }

    @VisibleForTesting
    NavBackStackEntryWatchSource getNavSourceForTest() {
        return mNavSource;
    }

    @VisibleForTesting
    DeepLeakOrchestrator getDeepOrchestratorForTest() {
        return mDeepOrchestrator;
    }

    @VisibleForTesting
    void setDeepOrchestratorForTest(DeepLeakOrchestrator orchestrator) {
        mDeepOrchestrator = orchestrator;
    }

    @VisibleForTesting
    DeepDumpController getDeepControllerForTest() {
        return mDeepController;
    }

    @VisibleForTesting
    void setDeepControllerForTest(DeepDumpController controller) {
        mDeepController = controller;
    }

    @VisibleForTesting
    void setDeepStatsForTest(DeepDumpStats stats) {
        mDeepStats = stats;
    }

    @VisibleForTesting
    void setDeepModeForTest(MemoryLeakMode mode) {
        mDeepMode = mode;
    }

    @VisibleForTesting
    void setDeepDeferToJobForTest(boolean deferToJob) {
        mDeepDeferToJob = deferToJob;
    }

    @VisibleForTesting
    boolean isDeferToJobForTest() {
        return mDeepDeferToJob;
    }

    /** Watch an arbitrary object for retention. */
    @SuppressWarnings("unused")
    public void watchObject(@NonNull Object object, @Nullable String description) {
        LeakMonitor monitor = mMonitor;
        if (monitor != null) {
            monitor.watchObject(object, description);
        }
    }

    /** Capture a Navigation-compose {@code NavController} to watch its back-stack entries. */
    @SuppressWarnings("unused")
    public void watchNavController(@NonNull Object navController) {
        LeakMonitor monitor = mMonitor;
        if (monitor == null || !ComposeSupport.isNavigationAvailable()) {
            return;
        }
        NavBackStackEntryWatchSource navSource;
        synchronized (mNavLock) {
            // Created lazily under mNavLock, so concurrent callers share one source. It is bound
            // to the monitor that was current at the first call.
            if (mNavSource == null) {
                mNavSource = new NavBackStackEntryWatchSource(monitor);
            }
            navSource = mNavSource;
        }
        // watch is called outside the lock, so a slow registration does not block other callers or
        // stop().
        navSource.watch(navController);
    }

    /**
     * Watch a composition target and return its {@link CompositionLeakWatcher}.
     * Returns {@code null} when Compose Runtime is unavailable or the monitor is not ready.
     */
    @SuppressWarnings("unused")
    @Nullable
    public Object watchComposition(@NonNull Object target) {
        LeakMonitor monitor = mMonitor;
        if (monitor == null || !ComposeSupport.isComposeRuntimeAvailable()) {
            return null;
        }
        // Each call returns a new watcher bound to the current monitor. The return type is Object,
        // so callers are not tied to Compose classes.
        return new CompositionLeakWatcher(monitor, target);
    }

    @VisibleForTesting
    void onObjectWatched() {
        synchronized (mScheduleLock) {
            if (!isStarted()) {
                return;
            }
            // New activity resets the backoff to 5 s. An already pending check is kept rather than
            // rescheduled.
            mBackoffMs = RETENTION_DELAY_MS;
            if (mNextCheck == null) {
                mNextCheck = LeakCheckScheduler.scheduleOnce(this::runCheck, RETENTION_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    @VisibleForTesting
    void runCheck() {
        synchronized (mScheduleLock) {
            // This is cleared before the check runs, so that both rearmIfPending and an
            // onObjectWatched call made during the check can schedule the next one.
            mNextCheck = null;
        }

        LeakMonitor monitor = mMonitor;
        if (monitor != null) {
            try {
                // The number of leaks reported in this pass decides whether a deep dump is
                // considered. A throw skips the deep trigger but still reaches the rearm step.
                maybeTriggerDeep(monitor.checkAndReport(RETENTION_DELAY_MS));
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Memory-leak check failed", t);
            }
        }

        rearmIfPending();
    }

    // While objects are still watched, schedule the next check with a doubling delay capped at
    // MAX_BACKOFF_MS; otherwise reset the delay.
    private void rearmIfPending() {
        synchronized (mScheduleLock) {
            // A non-null mNextCheck means onObjectWatched already scheduled a check while this one
            // was running. That check keeps the 5 s delay it was given.
            if (!isStarted() || mNextCheck != null) {
                return;
            }
            RetainedObjectWatcher watcher = mWatcher;
            if (watcher != null && watcher.hasWatched()) {
                long delayMs = mBackoffMs;
                // The current delay is used now and the doubled value is stored for the next time.
                // For example, 40 s is used and 60 s, not 80 s, is stored.
                mBackoffMs = Math.min(delayMs * 2L, MAX_BACKOFF_MS);
                mNextCheck = LeakCheckScheduler.scheduleOnce(this::runCheck, delayMs, TimeUnit.MILLISECONDS);
                return;
            }
            // With nothing left watched, the next watched object starts again from 5 s.
            mBackoffMs = RETENTION_DELAY_MS;
        }
    }

    // A confirmed (reported) leak is handed to the deep-dump controller.
    @VisibleForTesting
    void maybeTriggerDeep(int leaksReported) {
        // Zero or a negative count never reaches the controller.
        if (leaksReported <= 0) {
            return;
        }
        DeepDumpController controller = mDeepController;
        if (controller != null) {
            controller.onLeakConfirmed();
        }
    }

    // Every deep dump runs on the SDK pool thread.
    @VisibleForTesting
    void runDeepDump() {
        // Work is posted so the controller's caller does not block on the dump.
        JalvibexHandlerWrapper.runOnPoolThread(this::doRunDeepDump);
    }

    @VisibleForTesting
    void doRunDeepDump() {
        DeepLeakOrchestrator orchestrator = mDeepOrchestrator;
        // The orchestrator is null when deep mode is off, setup has not finished, or stop() has
        // run.
        if (orchestrator == null) {
            return;
        }

        // Keys of the currently retained objects; empty when there is no watcher.
        RetainedObjectWatcher watcher = mWatcher;
        // An empty set is passed on unchanged, so a dump can still run when there is no watcher.
        Set<String> retainedKeys = watcher != null ? watcher.getRetainedKeys() : Collections.<String>emptySet();

        try {
            if (mDeepDeferToJob) {
                deferDeepAnalysis(orchestrator, retainedKeys);
            } else {
                // Device state is captured now, before analysis.
                orchestrator.analyzeAndReport(
                        retainedKeys,
                        MemorySnapshot.capture(JalvibexContextProvider.getContext()));
            }
        } finally {
            // The dump is recorded in finally, so a failed dump or analysis still counts toward
            // the per-version caps read in buildGateInputs. Any exception still propagates after
            // it is recorded.
            DeepDumpStats stats = mDeepStats;
            if (stats != null) {
                stats.recordDump(appVersionKey(), System.currentTimeMillis());
            }
        }
    }

    @VisibleForTesting
    void deferDeepAnalysis(@NonNull DeepLeakOrchestrator orchestrator, @NonNull Set<String> keys) {
        File stripped = orchestrator.dumpAndStrip();
        // A null result means there is no file to hand off, so no job is scheduled.
        if (stripped == null) {
            return;
        }

        // Move the stripped file to a unique path owned by the job.
        File jobHprof = persistStrippedHprof(stripped);
        if (jobHprof == null) {
            // The stripped file is removed here so it does not linger until the next process
            // sweep.
            deleteQuietly(stripped);
            return;
        }

        MemoryLeakMode mode = mDeepMode;
        DeepAnalysisParams params = new DeepAnalysisParams(
                jobHprof.getAbsolutePath(),
                keys,
                mode != null ? mode : DeepAnalysisParams.DEFAULT_MODE,
                MemorySnapshot.capture(JalvibexContextProvider.getContext()));

        boolean scheduled = false;
        try {
            scheduled = JalvibexBackgroundJobManager.getInstance().scheduleJob(
                    DeepAnalysisTask.class,
                    BackgroundJobNetworkRequirements.NO,
                    params.toPersistableBundle());
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to schedule deep analysis job", t);
        }

        // Once scheduled, the job owns the file. Otherwise it is deleted here, because nothing
        // else would remove it before it ages past 24 hours.
        if (!scheduled) {
            JalvibexLogger.w(TAG, "Deep analysis job not scheduled; deleting hprof");
            deleteQuietly(jobHprof);
        }
    }

    /**
     * Moves a stripped dump to a unique deep-hprof path in the same folder. Returns the new file, or
     * {@code null} if it could not be renamed into place.
     */
    @Nullable
    @VisibleForTesting
    File persistStrippedHprof(@NonNull File stripped) {
        // The target is in the same folder as the stripped file, so renameTo never has to move it
        // across filesystems.
        File uniqueHprof = new File(stripped.getParentFile(),
                DEEP_HPROF_PREFIX + System.currentTimeMillis() + DEEP_HPROF_SUFFIX);
        if (stripped.renameTo(uniqueHprof)) {
            return uniqueHprof;
        }
        JalvibexLogger.w(TAG, "Could not move stripped hprof to a unique path");
        return null;
    }

    /**
     * Base folder holding deep-leak hprofs for this app, shared by all processes.
     * {@code null} when no storage folder is available.
     */
    @Nullable
    @VisibleForTesting
    File deepHprofParentDir() {
        String storageFolder = getStorageFolderPath();
        return storageFolder == null ? null : new File(storageFolder);
    }

    /**
     * Folder this process writes its deep-leak hprof into: {@code <storage>/<process>/}, keyed by
     * the sanitized current process name.
     * {@code null} when no storage folder is available; creates the folder (best effort).
     */
    @Nullable
    @VisibleForTesting
    File deepHprofDir() {
        File parent = deepHprofParentDir();
        if (parent == null) {
            return null;
        }
        File dir = new File(parent, processTag());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Filesystem-safe tag for the current process, from the process name, or from the pid when the
     * name is unavailable.
     */
    @NonNull
    @VisibleForTesting
    String processTag() {
        JalvibexProcessInfoProvider processInfoProvider = JalvibexProcessInfoProvider.getInstance();
        String name = processInfoProvider.getCurrentProcessName();
        if (name == null || name.isEmpty()) {
            // The fallback tag has the form "pid" plus the number, for example "pid4321".
            name = "pid" + processInfoProvider.getPid();
        }
        return sanitizeProcessTag(name);
    }

    // Letters, digits, '.', '-' and '_' are kept; everything else becomes '_'. Truncated to
    // MAX_PROCESS_TAG_LEN; an empty result becomes "default".
    @NonNull
    @VisibleForTesting
    static String sanitizeProcessTag(@NonNull String name) {
        // Example: "com.example:remote" becomes "com.example_remote". Non-ASCII letters also
        // become '_'. Input past 64 characters is cut, so two long names that share the same first
        // 64 characters map to the same folder.
        StringBuilder safe = new StringBuilder(Math.min(name.length(), MAX_PROCESS_TAG_LEN));
        for (int i = 0; i < name.length() && safe.length() < MAX_PROCESS_TAG_LEN; i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            safe.append(allowed ? c : '_');
        }
        // "default" only results from an empty input, since every input character produces one
        // output character.
        return safe.length() == 0 ? "default" : safe.toString();
    }

    /**
     * Deletes the fixed-name capture and stripped hprofs under {@code dir}, plus unique deep-leak
     * hprofs whose last-modified time is at least {@code maxAgeMs} old. Returns the number of files
     * removed.
     */
    @VisibleForTesting
    static int sweepOrphanedHprofs(@Nullable File dir, long nowMs, long maxAgeMs) {
        if (dir == null) {
            return 0;
        }

        int removed = 0;
        removed += deleteFileQuietly(new File(dir, RAW_HPROF_NAME));
        removed += deleteFileQuietly(new File(dir, STRIPPED_HPROF_NAME));

        // listFiles returns null when the path is missing or unreadable. The fixed-name deletions
        // above still count in that case.
        File[] candidates = dir.listFiles();
        if (candidates == null) {
            return removed;
        }
        for (File candidate : candidates) {
            String name = candidate.getName();
            boolean deepHprof = name.startsWith(DEEP_HPROF_PREFIX) && name.endsWith(DEEP_HPROF_SUFFIX);
            // File.lastModified returns 0 when the time cannot be read, which makes that file look
            // old enough to delete.
            if (deepHprof && nowMs - candidate.lastModified() >= maxAgeMs) {
                removed += deleteFileQuietly(candidate);
            }
        }
        return removed;
    }

    /**
     * Sweeps per-process subdirectories under {@code parent} other than {@code ownTag}: entries older
     * than {@code maxAgeMs} are deleted and directories left empty are removed. Returns files removed.
     */
    @VisibleForTesting
    static int sweepStaleProcessDirs(@Nullable File parent, @NonNull String ownTag,
                                     long nowMs, long maxAgeMs) {
        if (parent == null) {
            return 0;
        }
        File[] children = parent.listFiles();
        if (children == null) {
            return 0;
        }

        int removed = 0;
        for (File child : children) {
            // This process's own folder is skipped, because its files were already swept with the
            // fixed-name rules. Plain files in the parent are skipped as well.
            if (!child.isDirectory() || ownTag.equals(child.getName())) {
                continue;
            }
            File[] entries = child.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    // Here any entry old enough is deleted, not only hprofs. A non-empty subfolder
                    // fails to delete and counts as 0.
                    if (nowMs - entry.lastModified() >= maxAgeMs) {
                        removed += deleteFileQuietly(entry);
                    }
                }
            }
            // Prune only if now empty.
            File[] remaining = child.listFiles();
            if (remaining != null && remaining.length == 0) {
                //noinspection ResultOfMethodCallIgnored
                child.delete();
            }
        }
        return removed;
    }

    /** Deletes {@code file} if present, tolerating failures. Returns 0 or 1. */
    private static int deleteFileQuietly(@NonNull File file) {
        try {
            // Returns 1 only when the file existed and delete succeeded. A missing file counts as
            // 0.
            return file.exists() && file.delete() ? 1 : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void deleteQuietly(@NonNull File file) {
        try {
            if (file.exists() && !file.delete()) {
                JalvibexLogger.w(TAG, "Could not delete hprof: " + file.getName());
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Error deleting hprof", t);
        }
    }

    @NonNull
    private String appVersionKey() {
        JalvibexTrackerApplication tracker = JalvibexTrackerApplication.getInstance();
        // The key is "version/build", for example "2.3/45". Dump stats are counted per key.
        return tracker.getAppVersion() + "/" + tracker.getAppBuild();
    }

    private static boolean isSystemLowMemory(@NonNull Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                // With no service to ask, the system is treated as not low on memory, so this
                // signal does not block a dump.
                return false;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.lowMemory;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isLowRamDevice(@NonNull Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager != null && activityManager.isLowRamDevice();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isBatteryOk(@NonNull Context context) {
        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager == null) {
                // Can't read battery state -> don't block the dump on a missing signal.
                return true;
            }
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Negative capacity means the platform couldn't read charge; treat as unknown/ok rather
            // than blocking every deep dump on a broken level signal.
            return capacity < 0 || capacity >= MIN_BATTERY_PCT;
        } catch (Throwable t) {
            return true;
        }
    }

    @VisibleForTesting
    DeepDumpGate.Inputs buildGateInputs(boolean alreadyDumpedThisProcess) {
        Context context = getContext();
        String versionKey = appVersionKey();
        DeepDumpStats stats = mDeepStats;
        return DeepDumpGate.Inputs.builder()
                .sampledIn(sampledIn())
                .alreadyDumpedThisProcess(alreadyDumpedThisProcess)
                .nowWallMs(System.currentTimeMillis())
                .lastDumpAtWallMs(stats != null ? stats.lastDumpAtWallMs(versionKey) : 0L)
                .versionDumpCount(stats != null ? stats.dumpCountForVersion(versionKey) : 0)
                .systemLowMemory(isSystemLowMemory(context))
                .batteryOk(isBatteryOk(context))
                .lowRamDevice(isLowRamDevice(context))
                .bypassFrequencyCaps(mDeepDebuggable)
                .build();
    }

    @VisibleForTesting
    boolean sampledIn() {
        return Math.random() < mDeepSampleRate;
    }

    // The report is built on the SDK pool thread.
    private void dispatchLeakReport(@NonNull LeakInfo leak) {
        JalvibexHandlerWrapper.runOnPoolThread(() -> doDispatchLeakReport(leak));
    }

    @VisibleForTesting
    void doDispatchLeakReport(@NonNull LeakInfo leak) {
        try {
            ReportingRequest request = createErrorReport();
            if (request.open(false)) {
                LeakReportBuilder.populate(request, leak);
                handleReportingRequest(false, request);
            } else {
                JalvibexLogger.w(TAG, "Failed to open leak reporting request");
                // A request that fails to open is still completed, so it is not left open. The
                // true argument marks it as failed.
                request.complete(true);
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to dispatch leak report", t);
        }
    }

    // Attaches the memory-leak bundle to the report.
    @VisibleForTesting
    void dispatchDeepReport(@NonNull LeakInfo leak, @NonNull String bundleJson) {
        try {
            ReportingRequest request = createErrorReport();
            if (request.open(false)) {
                LeakReportBuilder.populate(request, leak);
                LeakReportBuilder.attachMemoryLeakBundle(request, bundleJson);
                handleReportingRequest(false, request);
            } else {
                JalvibexLogger.w(TAG, "Failed to open deep leak reporting request");
                request.complete(true);
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to dispatch deep leak report", t);
        }
    }

    /**
     * Reports a leak observed by StrictMode through the standard dispatch path. No-op until the
     * monitor is up or when the violation carries no leak label.
     */
    public void reportStrictModeViolation(@NonNull Throwable violation) {
        if (mMonitor == null) {
            return;
        }
        // A null label means the violation is not one this provider reports, so it is dropped.
        String leakReference = StrictModeViolations.leakLabel(violation);
        if (leakReference == null) {
            return;
        }
        // The stack is read on the calling thread, before the work is handed to the pool.
        StackTraceElement[] violationStack = violation.getStackTrace();
        JalvibexHandlerWrapper.runOnPoolThread(() -> doDispatchStrictModeReport(leakReference, violationStack));
    }

    @VisibleForTesting
    void doDispatchStrictModeReport(@NonNull String leakReference, @Nullable StackTraceElement[] violationStack) {
        try {
            ReportingRequest request = createErrorReport();
            if (request.open(false)) {
                LeakReportBuilder.populateFromStrictModeViolation(request, leakReference, violationStack);
                handleReportingRequest(false, request);
            } else {
                JalvibexLogger.w(TAG, "Failed to open StrictMode leak reporting request");
                request.complete(true);
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to dispatch StrictMode leak report", t);
        }
    }

    // Backgrounding backed by the application tracker's state.
    private static final class TrackerBackgrounding implements DeepDumpController.Backgrounding {
        /**
         * Holds the one listener that unregister removes. A second register replaces the reference
         * held here.
         */
        private volatile JalvibexTrackerApplication.ApplicationStateChangeListener mListener;

        @Override
        public boolean isBackgrounded() {
            return JalvibexTrackerApplication.getInstance().isBackground();
        }

        @Override
        public void register(@NonNull Runnable onBackground) {
            JalvibexTrackerApplication.ApplicationStateChangeListener listener = nextState -> {
                // Only a move to BACKGROUND triggers the callback. Other state changes are
                // ignored.
                if (nextState == JalvibexTrackerApplication.ApplicationState.BACKGROUND) {
                    onBackground.run();
                }
            };
            mListener = listener;
            JalvibexTrackerApplication.getInstance().addListener(listener);
        }

        @Override
        public void unregister() {
            JalvibexTrackerApplication.ApplicationStateChangeListener listener = mListener;
            if (listener != null) {
                JalvibexTrackerApplication.getInstance().removeListener(listener);
                mListener = null;
            }
        }
    }

}
