/*
 * Runs a single, process-wide capture pipeline. Pluggable data providers feed an aggregator and a
 * part manager that write per-generation folders on disk. Start, stop and generation switches are
 * posted to one event handler and serialized under stateLock. The current generation is persisted
 * in preferences, so a process restarted after a low-memory kill can resume writing into the
 * previous generation. The rest of the class fans calls out to providers in insertion order
 * (events, filters, snapshot hooks, memory trims, contract lookup), reference-counts generation
 * folders held by readers, and hands export work to a lazily created exporter on its own thread.
 */
package com.jalvibex.library.capture;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.EighthBuiltInProvider;
import com.jalvibex.library.EleventhBuiltInProvider;
import com.jalvibex.library.FifthBuiltInProvider;
import com.jalvibex.library.FourthBuiltInProvider;
import com.jalvibex.library.NinthBuiltInProvider;
import com.jalvibex.library.SecondBuiltInProvider;
import com.jalvibex.library.SeventhBuiltInProvider;
import com.jalvibex.library.SixthBuiltInProvider;
import com.jalvibex.library.TenthBuiltInProvider;
import com.jalvibex.library.ThirdBuiltInProvider;
import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExportEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureInfoProvider;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManagerSession;
import com.jalvibex.library.contracts.capture.JalvibexCaptureProcessState;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.exchange.EventFilter;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator;
import com.jalvibex.library.interception.webview.JalvibexWebViewInterceptionCoordinator;
import com.jalvibex.library.interception.webview.WebViewUtils;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.ndk.JalvibexNativeLoader;
import com.jalvibex.library.shared.process.JalvibexProcessInfoProvider;
import com.jalvibex.library.shared.process.ProcessInfo;
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.threading.JalvibexThreadChecker;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class JalvibexCaptureCoordinator {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * coordinator to another thread.
     */
    private static volatile JalvibexCaptureCoordinator instance;

    /**
     * Three separate monitors: exporterLock only guards lazy exporter creation, stateLock guards
     * processState, options and provider start/stop, and generationLock guards the reference
     * counts, so acquiring or releasing a generation never waits on a running start or stop.
     */
    private final Object exporterLock = new Object();
    private final Object stateLock = new Object();
    private final Object generationLock = new Object();

    /**
     * Maps a boxed generation id to an Integer holder count; an entry exists only while its count
     * is at least one, because releaseGeneration removes it on the last release.
     */
    private final HashMap generationRefCounts = new HashMap();

    /**
     * Handed to every provider through dataProviderInit; its getters read the live fields on each
     * call, so providers always see the current state and options, read without taking stateLock.
     */
    private final JalvibexCaptureInfoProvider infoProvider = new JalvibexCaptureInfoProvider() {
        @Override
        @NonNull
        public JalvibexCaptureProcessState getCaptureState() {
            return processState;
        }

        @Override
        @Nullable
        public <C> C getContractImplementation(@NonNull Class<C> clazz) {
            return JalvibexCaptureCoordinator.this.getContractImplementation(clazz);
        }

        @Override
        @Nullable
        public OptionsContainer getCurrentOptions() {
            return options;
        }
    };

    /**
     * Built once in the constructor and shared by all providers; the aggregator wraps the part
     * manager, and dataProviderInit bundles both with eventHandler and infoProvider.
     */
    private final CapturePartManagerImpl partManager;
    private final CaptureAggregatorImpl aggregator;
    private final CaptureDataProviderInitImpl dataProviderInit;
    /**
     * CopyOnWriteArraySet iterates a snapshot in insertion order, so a provider added while a loop
     * runs is not seen by that loop and causes no ConcurrentModificationException. Insertion order
     * also sets provider priority for event dispatch and contract lookup.
     */
    private final CopyOnWriteArraySet providers = new CopyOnWriteArraySet();
    /**
     * Holds Callback1 listeners that receive each new generation id, or 0 when capture stops.
     */
    private final CopyOnWriteArraySet generationListeners = new CopyOnWriteArraySet();
    private final Handler eventHandler;

    /**
     * Becomes Running only at the end of a successful startCapture and returns to Stopped in
     * stopCapture; autoStartProvider, deleteCaptureDataOnDisk and handleForeground all branch on
     * it.
     */
    private JalvibexCaptureProcessState processState = JalvibexCaptureProcessState.Stopped;
    /**
     * Guards addBuiltInProviders so the built-in set is instantiated once per coordinator, even
     * across repeated start calls.
     */
    private boolean providersLoaded;
    /**
     * Options from the most recent start; stopCapture leaves them in place, so code that reads
     * them also checks processState.
     */
    private OptionsContainer options;
    private volatile CaptureExporter exporter;
    /**
     * Zero means no active generation: set by startCapture and switchGenerationSync, and reset to
     * 0 by stopCapture.
     */
    private long currentGeneration = 0L;

    /**
     * Forwards every trim level to each registered provider; each call has its own try/catch, so
     * one failing provider does not stop the others from being notified.
     */
    @VisibleForTesting
    static final class MemoryPressureCallback implements ComponentCallbacks2 {
        private final JalvibexCaptureCoordinator coordinator;

        MemoryPressureCallback(JalvibexCaptureCoordinator coordinator) {
            this.coordinator = coordinator;
        }

        @Override
        public void onTrimMemory(int level) {
            for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) coordinator.providers) {
                try {
                    provider.onTrimMemory(level);
                } catch (Throwable error) {
                    JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                            "onTrimMemory(" + level + ") dispatch failed for " + provider.getComponentName(), error);
                }
            }
        }

        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            // Intentionally empty: coordinator does not react to configuration changes.
        }

        @Override
        public void onLowMemory() {
            // Low-memory is mapped to TRIM_MEMORY_COMPLETE, so providers only have to handle
            // onTrimMemory.
            onTrimMemory(TRIM_MEMORY_COMPLETE);
        }
    }
    /**
     * Created once and reused across start/stop cycles; registeredContext records the application
     * context it was registered on, which unregister needs.
     */
    private ComponentCallbacks2 memoryCallback;
    private boolean memoryCallbackRegistered;
    private Context registeredContext;

    /**
     * Bound once so each foreground/background change posts the same Runnable instead of
     * allocating a new lambda.
     */
    private final Runnable onBackgroundTask = this::handleBackground;
    private final Runnable onForegroundTask = this::handleForeground;

    /**
     * Order matters: the event handler must exist before the part manager and provider init that
     * take it, and the data entries are registered before any provider is added. The
     * application-state listener is attached last, so background/foreground tracking begins on the
     * first getInstance call, before start.
     */
    private JalvibexCaptureCoordinator() {
        eventHandler = JalvibexHandlers.getEvents();
        partManager = new CapturePartManagerImpl(eventHandler);
        aggregator = new CaptureAggregatorImpl(partManager);
        dataProviderInit = new CaptureDataProviderInitImpl(aggregator, partManager, eventHandler, infoProvider);
        registerBuiltInEntries();
        JalvibexTrackerApplication.getInstance().addListener(this::onApplicationStateChanged);
    }

    /**
     * Registers each built-in provider's data entries through static registrars, separately from
     * creating the providers in addBuiltInProviders; each registrar is isolated so one failure
     * does not skip the rest.
     */
    private static void registerBuiltInEntries() {
        JalvibexCaptureDataEntryRegistry registry = CaptureDataEntryRegistry.getInstance();
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) CryptoSessionHelper::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) SecondBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) ThirdBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) FourthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) FifthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) SixthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) SeventhBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) EighthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) NinthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) TenthBuiltInProvider::registerEntries);
        registerEntry(registry, (Callback1<JalvibexCaptureDataEntryRegistry>) EleventhBuiltInProvider::registerEntries);
    }

    /**
     * Any Throwable from the registrar is logged and swallowed, which lets registerBuiltInEntries
     * continue with the next registrar.
     */
    private static void registerEntry(JalvibexCaptureDataEntryRegistry registry, Callback1 registrar) {
        try {
            registrar.run(registry);
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to register built-in entry", error);
        }
    }

    /**
     * Lazily creates the singleton with double-checked locking on the class object; the volatile
     * field makes the unsynchronized first read valid.
     */
    public static JalvibexCaptureCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexCaptureCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexCaptureCoordinator();
                }
            }
        }
        return instance;
    }

    // Registers a ComponentCallbacks2 on the application Context so that providers
    // receive memory trim notifications. Idempotent while a Context is held.
    private void registerMemoryCallbacks() {
        // When the flag is set and a Context is held, the call returns at once, so repeated starts
        // register the callback only once.
        if (memoryCallbackRegistered) {
            if (registeredContext == null) {
                // Flag lost its Context (unexpected but defensive). Reset and re-register.
                memoryCallbackRegistered = false;
            } else {
                return;
            }
        }
        // With no Context the flag stays false, so the next startCapture tries again.
        Context candidate = JalvibexContextProvider.getContext();
        if (candidate == null) {
            return;
        }
        // Registering on the application context ties the callback to the process rather than to a
        // single component; the same context is stored for the matching unregister.
        Context app = candidate.getApplicationContext();
        if (memoryCallback == null) {
            memoryCallback = new MemoryPressureCallback(this);
        }
        // The flag and context are set only after registration succeeds, so a failed attempt is
        // retried on the next start.
        try {
            app.registerComponentCallbacks(memoryCallback);
            registeredContext = app;
            memoryCallbackRegistered = true;
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                    "Failed to register ComponentCallbacks2 for memory pressure", error);
        }
    }

    /**
     * Reverses registerMemoryCallbacks; it is a no-op when nothing is registered.
     */
    private void unregisterMemoryCallbacks() {
        if (!memoryCallbackRegistered) {
            return;
        }
        ComponentCallbacks2 callback = memoryCallback;
        // With no callback object there is nothing to unregister, so only the bookkeeping is
        // reset.
        if (callback == null) {
            memoryCallbackRegistered = false;
            registeredContext = null;
            return;
        }
        Context target = registeredContext;
        // If the stored context is gone, the current application context is tried instead, because
        // unregistering needs the same application-level context.
        if (target == null) {
            Context fallback = JalvibexContextProvider.getContext();
            if (fallback != null) {
                target = fallback.getApplicationContext();
            }
        }
        // Returning here leaves the flag true with a null context; registerMemoryCallbacks treats
        // exactly that combination as stale and re-registers on the next start.
        if (target == null) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                    "ComponentCallbacks2 unregister skipped: no Context available; callback may remain registered until process death",
                    null);
            return;
        }
        try {
            target.unregisterComponentCallbacks(callback);
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                    "Failed to unregister ComponentCallbacks2 for memory pressure", error);
        }
        // The flags are cleared even when unregister threw, so a later start registers afresh
        // instead of returning early.
        memoryCallbackRegistered = false;
        registeredContext = null;
    }

    /**
     * Called under stateLock on every generation change, including 0 on stop; each listener is
     * isolated so one throwing does not block the rest.
     */
    private void notifyGenerationListeners(final long generation) {
        for (Callback1 listener : (CopyOnWriteArraySet<Callback1>) generationListeners) {
            try {
                listener.run(generation);
            } catch (Throwable error) {
                JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Error notifying generation listener", error);
            }
        }
    }

    /**
     * Starts a provider that was added while capture is already running, on the event thread,
     * using the current options. Does nothing if capture is not running.
     */
    private void autoStartProvider(final JalvibexCaptureDataProviderBase provider) {
        // The options and the timestamp are taken now, when the provider is added, not when the
        // posted task runs.
        final OptionsContainer container;
        synchronized (stateLock) {
            container = options;
            if (!processState.isRunning() || container == null) {
                return;
            }
        }
        final long timestamp = TimeUtils.monotonicWallTimeMillis();
        // The running check is repeated inside the task because capture may have stopped between
        // posting and execution; stateLock keeps the provider's start from interleaving with
        // stopCapture.
        JalvibexHandlerWrapper.runOn(eventHandler, () -> {
            synchronized (stateLock) {
                if (!processState.isRunning()) {
                    return;
                }
                try {
                    provider.start(container, timestamp);
                } catch (Throwable error) {
                    JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                            "Failed to auto-start late-registered capture provider "
                                    + provider.getClass().getName(), error);
                }
            }
        });
    }

    /**
     * Always runs on eventHandler through start(). The native library, built-in providers and
     * manifest providers are set up before taking stateLock; because capture is not yet running,
     * those additions are not auto-started, and the loop below starts them.
     */
    private void startCapture(Handler handler, OptionsContainer options, long timestamp, Callback1 callback) {
        JalvibexNativeLoader.loadDefaultNativeLib();

        addBuiltInProviders();
        loadComponentsFromManifest();

        synchronized (stateLock) {
            // A second start is reported as success, on the aux handler rather than the caller's
            // handler.
            if (processState.isRunning()) {
                JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "Cannot start capture when it is already running");
                Callback1.run(JalvibexHandlers.getAux(), callback, true);
                return;
            }

            // Resuming requires that the previous process was killed for low memory and that its
            // recorded timestamp falls inside the restart window derived from the options.
            final int lastProcessId = CapturePreferences.getInstance().getLastProcessId();
            final ProcessInfo previousProcessInfo = CaptureUtils.findPreviousProcessInfo(lastProcessId);
            final long previousProcessTimestamp = previousProcessInfo != null ? previousProcessInfo.timestamp : 0L;
            final boolean isLowMemoryKill = CaptureUtils.wasKilledByLowMemory(lastProcessId);

            boolean canResume = isLowMemoryKill && CaptureUtils.isWithinRestartWindow(previousProcessTimestamp, timestamp, options);

            final String currentAppToken = JalvibexEnvironment.getInstance().getAppToken();
            // A missing current app token, or one that differs from the stored token, also rules
            // out resuming.
            if (canResume && (currentAppToken == null || !CaptureUtils.isSameAppToken(currentAppToken))) {
                canResume = false;
            }

            // A new generation id is the launch timestamp. Example: launch at 5000 ms with a
            // stored generation of 3000 and resume allowed gives generation 3000; a stored value
            // of 0 (left by a clean stop) cancels the resume and gives 5000.
            long generation = timestamp;
            if (canResume) {
                final CapturePreferences prefs = CapturePreferences.getInstance();
                final long storedGen = prefs.getLastGeneration();
                if (storedGen > 0) {
                    generation = storedGen;
                } else {
                    canResume = false;
                }
            }

            // Internal logs move to a fresh generation only when capture is not resuming, so a
            // resumed session keeps appending to the same internal log generation.
            if (!canResume) {
                CaptureInternalLogs.getInstance().switchGeneration();
            }

            // The generation is published to listeners and saved before the part manager starts,
            // so anything querying it during startup sees the new id.
            currentGeneration = generation;
            notifyGenerationListeners(generation);
            this.options = options;

            // The preferences written here are what the next process reads to decide whether it
            // can resume: generation, this pid and the app token.
            CapturePreferences.getInstance()
                    .setLastGeneration(generation)
                    .setLastProcessId(JalvibexProcessInfoProvider.getInstance().getPid())
                    .setLastAppToken(currentAppToken);

            // The part manager receives the resume flag and the previous process timestamp; every
            // provider is then started with the same options and launch timestamp.
            partManager.start(options, timestamp, generation, canResume, previousProcessTimestamp);

            for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
                provider.start(options, timestamp);
            }

            if (WebViewUtils.isWebViewSupportAvailable()) {
                JalvibexWebViewInterceptionCoordinator.getInstance().launch();
            }

            // Running is set only after every provider has started, so late additions until this
            // point are not auto-started twice.
            processState = JalvibexCaptureProcessState.Running;
            registerMemoryCallbacks();

            // Files of all other generations are removed once the current one is known; on resume
            // the reused generation's files are kept.
            partManager.removeOtherGenerationsFiles(generation);
            CaptureFileStorage.getInstance().synchronizeSnapshots();

            // The success callback goes to the handler captured by start(), which is the caller's
            // handler or the aux handler.
            Callback1.run(handler, callback, true);
        }
    }

    /**
     * The handler is null when called from stopSync. The whole teardown runs under stateLock, so
     * it cannot interleave with startCapture, switchGenerationSync or a late provider start.
     */
    private void stopCapture(Handler handler, boolean releaseAllResources, Callback1 callback) {
        synchronized (stateLock) {
            if (processState.isStopped()) {
                JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "Cannot stop capture when it is already stopped");
                Callback1.run(handler, callback, true);
                return;
            }

            // One timestamp is shared by every provider stop and the part manager stop, so all of
            // them close at the same instant.
            final long timestamp = TimeUtils.monotonicWallTimeMillis();

            // The memory callback and WebView interception are removed first, so no trim dispatch
            // or intercepted data reaches providers that are stopping.
            unregisterMemoryCallbacks();
            JalvibexWebViewInterceptionCoordinator.getInstance().stop();

            for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
                provider.stop(timestamp, releaseAllResources);
            }

            // The flush comes after providers stop and before the part manager stops, so entries
            // providers emitted while stopping still reach the part manager.
            aggregator.flush();

            partManager.stop(timestamp);

            processState = JalvibexCaptureProcessState.Stopped;

            // Runs while currentGeneration still holds the stopping generation, so that
            // generation's files survive and only the others are deleted.
            if (releaseAllResources) {
                partManager.removeOtherGenerationsFiles(currentGeneration);
            }

            // Persisting 0 makes startCapture refuse to resume and makes
            // isPreviousCaptureSessionResumable return false after a clean stop.
            currentGeneration = 0L;
            notifyGenerationListeners(0L);
            CapturePreferences.getInstance().setLastGeneration(0L);

            Callback1.run(handler, callback, true);
        }
    }

    /**
     * Ignored while stopped. An id of 0 or less is replaced by the current time; the public
     * switchGeneration always passes 0, so its generations are timestamp-based.
     */
    private void switchGenerationSync(long generationId, boolean removePreviousGenerations) {
        synchronized (stateLock) {
            if (processState == JalvibexCaptureProcessState.Stopped) {
                JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "Cannot switch generation when capture is stopped");
                return;
            }

            final long timestamp = TimeUtils.monotonicWallTimeMillis();
            if (generationId <= 0) {
                generationId = timestamp;
            }

            // The part manager switches first, then the in-memory id, listeners, saved preference
            // and internal logs follow, all under stateLock.
            partManager.switchGeneration(generationId, timestamp, false);
            currentGeneration = generationId;
            notifyGenerationListeners(generationId);
            CapturePreferences.getInstance().setLastGeneration(generationId);
            CaptureInternalLogs.getInstance().switchGeneration();

            // With removePreviousGenerations true, every generation except the new one is deleted
            // from disk.
            if (removePreviousGenerations) {
                partManager.removeOtherGenerationsFiles(generationId);
            }
        }
    }

    /**
     * The before-create call also passes isTerminationRequested; the after-create call receives
     * only the request. A provider that throws is logged and the loop continues.
     */
    private void notifySnapshotListeners(ReportingRequest reportingRequest, boolean isBeforeCreate, boolean isTerminationRequested) {
        for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            try {
                if (isBeforeCreate) {
                    provider.onBeforeSnapshotCreated(reportingRequest, isTerminationRequested);
                } else {
                    provider.onAfterSnapshotCreated(reportingRequest);
                }
            } catch (Throwable error) {
                JalvibexLogger.e(
                        JalvibexCaptureCoordinator.class.getSimpleName(),
                        "Data copy request [before: + " + isBeforeCreate + "] for component "
                                + provider.getComponentName() + " failed",
                        error
                );
            }
        }
    }

    /**
     * Lazy double-checked creation; the exporter field is volatile for the unsynchronized first
     * read.
     */
    private CaptureExporter getExporter() {
        if (exporter == null) {
            synchronized (exporterLock) {
                if (exporter == null) {
                    exporter = new CaptureExporter();
                }
            }
        }
        return exporter;
    }

    /**
     * Only BACKGROUND and FOREGROUND are acted on; both are moved onto the event thread, where the
     * handlers check they are running.
     */
    private void onApplicationStateChanged(JalvibexTrackerApplication.ApplicationState state) {
        if (state == JalvibexTrackerApplication.ApplicationState.BACKGROUND) {
            JalvibexHandlerWrapper.runAsapOn(eventHandler, onBackgroundTask);
        } else if (state == JalvibexTrackerApplication.ApplicationState.FOREGROUND) {
            JalvibexHandlerWrapper.runAsapOn(eventHandler, onForegroundTask);
        }
    }

    /**
     * The background timestamp is cleared before the stopped check, so a value left from an
     * earlier background period is never measured against a later foreground.
     */
    private void handleForeground() {
        JalvibexThreadChecker.requiresSpecificHandler(eventHandler);

        final long lastBgTimestamp = CapturePreferences.getInstance().getLastBackgroundTimestamp();
        if (lastBgTimestamp <= 0) {
            return;
        }

        CapturePreferences.getInstance().setLastBackgroundTimestamp(0L);

        if (processState == JalvibexCaptureProcessState.Stopped) {
            return;
        }

        final long timestamp = TimeUtils.monotonicWallTimeMillis();
        // Integer division in whole seconds. Example: backgrounded at 10000 ms and resumed at
        // 75500 ms gives 65500 / 1000 = 65 s.
        final long durationSeconds = (timestamp - lastBgTimestamp) / TimeUtils.MILLISECONDS_IN_SECOND;

        // The limit is the smaller of the built-in constant and the configured duration option.
        // Example: a configured 30 s below the constant makes 30 the limit, so 65 s triggers a new
        // generation.
        int maxDuration = CaptureConstants.CAPTURE_MAX_BACKGROUND_DURATION_SEC;
        OptionsContainer opts = this.options;
        if (opts != null) {
            Integer configDuration = (Integer) opts.getOption("com.jalvibex.option.config.duration");
            if (configDuration != null) {
                maxDuration = Math.min(configDuration, maxDuration);
            }
        }

        if (durationSeconds >= maxDuration) {
            // Posts a switch that also deletes older generations, so a long background period
            // starts a fresh capture on return.
            switchGeneration(true);
        }
    }

    /**
     * Records when the app went to the background and flushes pending entries; must run on
     * eventHandler.
     */
    private void handleBackground() {
        JalvibexThreadChecker.requiresSpecificHandler(eventHandler);

        CapturePreferences.getInstance().setLastBackgroundTimestamp(TimeUtils.monotonicWallTimeMillis());
        aggregator.flush();
    }

    /**
     * Reads the application meta-data and adds each non-empty value whose key starts with the
     * capture component prefix as a provider class name. Any exception while reading skips the
     * remaining keys. Returns this for chaining.
     */
    @NonNull
    public JalvibexCaptureCoordinator loadComponentsFromManifest() {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "No context to load components from");
            return this;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle == null) {
                return this;
            }

            for (String key : bundle.keySet()) {
                if (key.startsWith("com.jalvibex.components.capture")) {
                    String componentClassName = bundle.getString(key, "");
                    if (!StringUtils.isNullOrEmpty(componentClassName)) {
                        addProvider(componentClassName);
                    }
                }
            }
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to load components from manifest", error);
        }
        return this;
    }

    /**
     * Requires a stored generation above 0, a previous process with a positive timestamp, and an
     * elapsed time below the configured duration. Example: a duration of 60 s, a previous process
     * at 1000000 ms and now at 1050000 ms gives 50000 < 60000, so true. Unlike startCapture it
     * checks neither the low-memory kill nor the app token.
     */
    public boolean isPreviousCaptureSessionResumable() {
        final CapturePreferences prefs = CapturePreferences.getInstance();
        final long storedGeneration = prefs.getLastGeneration();

        if (storedGeneration <= 0) {
            return false;
        }

        ProcessInfo processInfo = JalvibexProcessInfoProvider.getInstance().getPreviousProcessInfo();
        if (processInfo == null || processInfo.timestamp <= 0) {
            return false;
        }

        final int maxDuration = JalvibexEnvironment.getInstance().getOptions()
                .getOption("com.jalvibex.option.config.duration", Integer.valueOf(CaptureConstants.CAPTURE_MAX_DEFAULT_DURATION_SEC)).intValue();
        final long currentTimestamp = TimeUtils.monotonicWallTimeMillis();
        return (currentTimestamp - processInfo.timestamp) < (maxDuration * TimeUtils.MILLISECONDS_IN_SECOND);
    }

    /**
     * Allowed only while stopped; otherwise the callback gets false on the main handler. Deletion
     * runs on the storage thread, and the result is false only when deleting snapshots throws.
     */
    public void deleteCaptureDataOnDisk(final boolean includingIntermediate, @Nullable final Callback1<Boolean> completionCallback) {
        if (processState != JalvibexCaptureProcessState.Stopped) {
            Callback1.run(JalvibexHandlers.getMain(), completionCallback, false);
            return;
        }

        JalvibexHandlerWrapper.runOnStorageThread(() -> {
            // Generations below Long.MAX_VALUE are removed: ids are timestamps, so no generation is kept.
            partManager.removeOtherGenerationsFilesSync(Long.MAX_VALUE);

            boolean success = true;
            if (includingIntermediate) {
                try {
                    CaptureFileStorage.getInstance().deleteAllSnapshots();
                } catch (Throwable error) {
                    JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to delete all snapshots", error);
                    success = false;
                }
            }
            Callback1.run(JalvibexHandlers.getMain(), completionCallback, success);
        });
    }

    /**
     * The caller's handler, or the aux handler, is captured now so the completion callback returns
     * there after startCapture runs on the event thread.
     */
    public void start(@NonNull final OptionsContainer options, final long launchTimestamp, @Nullable final Callback1<Boolean> completionCallback) {
        final Handler handler = JalvibexHandlers.getCurrentHandler(JalvibexHandlers.getAux());
        JalvibexHandlerWrapper.runOn(eventHandler, () -> startCapture(handler, options, launchTimestamp, completionCallback));
    }

    /**
     * Same handler capture as start; the teardown itself runs on eventHandler.
     */
    public void stop(final boolean releaseAllResources, @Nullable final Callback1<Boolean> completionCallback) {
        Handler finalHandler = JalvibexHandlers.getCurrentHandler(JalvibexHandlers.getAux());
        JalvibexHandlerWrapper.runOn(eventHandler, () -> stopCapture(finalHandler, releaseAllResources, completionCallback));
    }

    /**
     * Runs the teardown on the calling thread and passes no handler for the callback.
     */
    public void stopSync(boolean releaseAllResources, @Nullable Callback1<Boolean> completionCallback) {
        stopCapture(null, releaseAllResources, completionCallback);
    }

    /**
     * Passes 0 so the new generation id comes from the current time.
     */
    public void switchGeneration(final boolean removePreviousGenerations) {
        JalvibexHandlerWrapper.runOn(eventHandler, () -> switchGenerationSync(0, removePreviousGenerations));
    }

    public void dispatchEvent(@NonNull String eventName, @Nullable Map<String, Object> eventData) {
        dispatchEvent(TimeUtils.monotonicWallTimeMillis(), eventName, eventData);
    }

    /**
     * The timestamp is taken by the caller, not when the posted task runs.
     */
    public void dispatchEvent(final long timestamp, @NonNull final String eventName, @Nullable final Map<String, Object> eventData) {
        JalvibexHandlerWrapper.runOn(eventHandler, () -> dispatchEventSync(timestamp, eventName, eventData));
    }

    /**
     * Providers are asked in insertion order, and the first one returning true consumes the event,
     * so later providers never see it.
     */
    public void dispatchEventSync(long timestamp, @NonNull String eventName, @Nullable Map<String, Object> eventData) {
        for (final JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            if (provider.handleEvent(timestamp, eventName, eventData)) {
                break;
            }
        }
    }

    /**
     * Every provider is asked, because |= always evaluates its right side; the result is true if
     * any provider accepted the filter.
     */
    public <R> boolean setDataFilter(@NonNull Class<R> filterTargetType, @Nullable EventFilter<R> filterCallback) {
        boolean filterApplied = false;
        for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            filterApplied |= provider.setDataFilter(filterTargetType, filterCallback);
        }
        return filterApplied;
    }

    /**
     * Runs on the calling thread: before-hooks, a flush when terminating, then a sync marker entry
     * through the aggregator before the part manager cuts the snapshot and returns its time range,
     * which may be null. The after-hooks run last.
     */
    @Nullable
    public long[] createSnapshot(@NonNull ReportingRequest reportingRequest, boolean isTerminating) {
        notifySnapshotListeners(reportingRequest, true, isTerminating);

        if (isTerminating) {
            aggregator.flush();
        }

        CaptureDataEntrySnapshotSync snapshotEntry = new CaptureDataEntrySnapshotSync();
        aggregator.addEntry(snapshotEntry);

        final long[] snapshotTimeRange = partManager.createSnapshot(
                snapshotEntry, null, reportingRequest.getId(), reportingRequest.getPartsFolderPath(), isTerminating
        );

        notifySnapshotListeners(reportingRequest, false, isTerminating);

        return snapshotTimeRange;
    }

    /**
     * Returns null and counts nothing when the folder is missing. Each success increments the
     * count, so two acquires of one generation leave a count of 2.
     */
    @Nullable
    public String acquireGeneration(long generation) {
        synchronized (generationLock) {
            String folderPath = CaptureFileStorage.getInstance().getGenerationFolderPath(generation);
            if (!new File(folderPath).isDirectory()) {
                return null;
            }
            Integer refCount = (Integer) generationRefCounts.get(generation);
            generationRefCounts.put(generation, refCount == null ? 1 : refCount + 1);
            return folderPath;
        }
    }

    /**
     * Unknown generations are ignored. Example: a count of 2 becomes 1 with no cleanup; a count of
     * 1 removes the entry and deletes every generation except the current one, outside the lock.
     */
    public void releaseGeneration(long generation) {
        final boolean shouldCleanup;
        synchronized (generationLock) {
            Integer refCount = (Integer) generationRefCounts.get(generation);
            if (refCount == null) {
                return;
            }
            if (refCount <= 1) {
                generationRefCounts.remove(generation);
                shouldCleanup = true;
            } else {
                generationRefCounts.put(generation, refCount - 1);
                shouldCleanup = false;
            }
        }
        if (shouldCleanup) {
            partManager.removeOtherGenerationsFiles(currentGeneration);
        }
    }

    /**
     * Returns a copy taken under the lock so callers can iterate without holding generationLock;
     * the empty case returns the shared immutable empty set.
     */
    Set getActiveGenerations() {
        synchronized (generationLock) {
            return generationRefCounts.isEmpty()
                    ? Collections.emptySet()
                    : new HashSet(generationRefCounts.keySet());
        }
    }

    /**
     * Reports the part manager's pending low-memory state.
     */
    public boolean isDataTruncated() {
        return partManager.isLowMemoryPending();
    }

    /**
     * Looks for the snapshot parts folder inside the generation folder; returns false when that
     * path is empty or not a directory, otherwise the result of the copy.
     */
    public boolean copyGenerationPartsTo(@NonNull String generationPath, @NonNull String targetPartsPath) {
        final String partsFolderName = JalvibexFileStorageInfo.getInstance().getSnapshotPartsFolderName();
        String partsPath = FilenameUtils.concat(generationPath, partsFolderName);
        if (StringUtils.isNullOrEmpty(partsPath)) {
            return false;
        }
        if (!new File(partsPath).isDirectory()) {
            return false;
        }
        return FileUtils.copyDirectorySafe(partsPath, targetPartsPath);
    }

    /**
     * Never returns null: a missing path or failed load gives an empty session built with 0. The
     * session path is set to the generation folder, not to its parts subfolder.
     */
    @NonNull
    public JalvibexCapturePartManagerSession loadGenerationSession(@NonNull String generationPath) {
        final String partsFolderName = JalvibexFileStorageInfo.getInstance().getSnapshotPartsFolderName();
        String partsPath = FilenameUtils.concat(generationPath, partsFolderName);
        if (StringUtils.isNullOrEmpty(partsPath)) {
            return new CapturePartManagerSessionImpl(0);
        }
        CapturePartManagerSessionImpl session = CapturePartManagerSessionImpl.loadFromPath(partsPath);
        if (session == null) {
            session = new CapturePartManagerSessionImpl(0);
        }
        session.setPath(generationPath);
        return session;
    }

    @NonNull
    public String getGenerationFolderPath(long generation) {
        return CaptureFileStorage.getInstance().getGenerationFolderPath(generation);
    }

    /**
     * Reads the stored pid; once startCapture has run it holds this process's pid, not the
     * previous one's.
     */
    public int getPreviousProcessId() {
        return CapturePreferences.getInstance().getLastProcessId();
    }

    /**
     * Reads the stored generation, which startCapture overwrites and stopCapture sets to 0.
     */
    public long getPreviousGeneration() {
        return CapturePreferences.getInstance().getLastGeneration();
    }

    /**
     * Read without stateLock; 0 while stopped.
     */
    public long getCurrentGeneration() {
        return currentGeneration;
    }

    /**
     * A listener added while capture runs is called at once with the current generation, so it
     * does not wait for the next change.
     */
    public void addGenerationListener(@NonNull Callback1<Long> listener) {
        generationListeners.add(listener);
        long gen = currentGeneration;
        if (gen != 0) {
            try {
                listener.run(gen);
            } catch (Throwable error) {
                JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Error notifying generation listener", error);
            }
        }
    }

    public void removeGenerationListener(@NonNull Callback1<Long> listener) {
        generationListeners.remove(listener);
    }

    /**
     * Deletes on the storage thread; errors are only logged and the caller is not told.
     */
    public void deleteSnapshot(@NonNull final String snapshotId) {
        JalvibexHandlerWrapper.runOnStorageThread(() -> {
            try {
                CaptureFileStorage.getInstance().deleteSnapshot(snapshotId);
            } catch (Throwable error) {
                JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to delete snapshot", error);
            }
        });
    }

    /**
     * Export runs on the export thread, and the resulting entries go to the caller's handler, or
     * the main handler if the caller has none.
     */
    public void exportSnapshotResource(
            @NonNull final String snapshotId,
            @NonNull final long[] timeRange,
            @NonNull final String resourceTypeId,
            @NonNull final String outputPath,
            @NonNull final JalvibexCaptureExportEntry.Factory entryFactory,
            @Nullable final OptionsContainer options,
            @NonNull final Callback1<List<JalvibexCaptureExportEntry>> completionCallback
    ) {
        final Handler handler = JalvibexHandlers.getCurrentHandler(JalvibexHandlers.getMain());
        JalvibexHandlerWrapper.runOnExportThread(() -> {
            List<JalvibexCaptureExportEntry> entries = getExporter().exportSnapshotResource(
                    snapshotId, timeRange, resourceTypeId, outputPath, entryFactory, options
            );
            Callback1.run(handler, completionCallback, entries);
        });
    }

    /**
     * Runs on the calling thread and creates the exporter on first use.
     */
    @NonNull
    public List<JalvibexCaptureExportEntry> exportSnapshotSync(@NonNull String snapshotId, @NonNull long[] timeRange, @NonNull JalvibexCaptureExportEntry.Factory entryFactory) {
        return getExporter().exportSnapshot(snapshotId, timeRange, entryFactory);
    }

    /**
     * Same as the overload above, with an explicit output path and optional options.
     */
    @NonNull
    public List<JalvibexCaptureExportEntry> exportSnapshotSync(
            @NonNull String snapshotId,
            @NonNull long[] timeRange,
            @NonNull String outputPath,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory,
            @Nullable OptionsContainer options
    ) {
        return getExporter().exportSnapshot(snapshotId, timeRange, outputPath, entryFactory, options);
    }

    /**
     * NetworkEventConsumer and its subtypes always come from the network interception coordinator.
     * Any other contract goes to the first provider, in insertion order, that returns a non-null
     * implementation.
     */
    public <C> C getContractImplementation(@Nullable Class<C> contract) {
        if (contract == null) {
            return null;
        }
        if (NetworkEventConsumer.class.isAssignableFrom(contract)) {
            return contract.cast(JalvibexNetworkInterceptionCoordinator.getInstance().getNetworkEventConsumer());
        }
        for (JalvibexCaptureDataProviderBase provider : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            Object implementation = provider.getContractImplementation(contract);
            if (implementation != null) {
                return (C) implementation;
            }
        }
        return null;
    }

    /**
     * Runs once per coordinator; the order here is the priority order for event dispatch and
     * contract lookup.
     */
    void addBuiltInProviders() {
        if (providersLoaded) {
            return;
        }
        providersLoaded = true;

        addProvider(new CryptoSessionHelper(dataProviderInit));
        addProvider(new SecondBuiltInProvider(dataProviderInit));
        addProvider(new ThirdBuiltInProvider(dataProviderInit));
        addProvider(new FourthBuiltInProvider(dataProviderInit));
        addProvider(new FifthBuiltInProvider(dataProviderInit));
        addProvider(new SixthBuiltInProvider(dataProviderInit));
        addProvider(new SeventhBuiltInProvider(dataProviderInit));
        addProvider(new EighthBuiltInProvider(dataProviderInit));
        addProvider(new NinthBuiltInProvider(dataProviderInit));
        addProvider(new TenthBuiltInProvider(dataProviderInit));
        addProvider(new EleventhBuiltInProvider(dataProviderInit));
    }

    /**
     * Skips null, classes that are not providers and class names already loaded. A failed entry
     * registration is only a warning, and the provider is still created. It is added and
     * auto-started under stateLock, so this cannot race a start or stop.
     */
    @NonNull
    public <T extends JalvibexCaptureDataProviderBase<?>> JalvibexCaptureCoordinator addProvider(@Nullable Class<T> componentClass) {
        if (componentClass == null) {
            return this;
        }

        if (!JalvibexCaptureDataProviderBase.class.isAssignableFrom(componentClass)) {
            return this;
        }

        final String componentName = componentClass.getName();
        for (JalvibexCaptureDataProviderBase existing : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            if (existing.getClass().getName().equals(componentName)) {
                return this;
            }
        }

        boolean registered = CaptureDataEntryRegistry.getInstance().registerViaProvider(componentClass);
        if (!registered) {
            JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to register data entry for component " + componentName);
        }

        try {
            // The provider class must declare a constructor taking JalvibexCaptureDataProviderInit.
            // Any failure is logged and nothing is added.
            Constructor<T> constructor = componentClass.getDeclaredConstructor(JalvibexCaptureDataProviderInit.class);
            JalvibexCaptureDataProviderBase provider = constructor.newInstance(dataProviderInit);
            synchronized (stateLock) {
                providers.add(provider);
                autoStartProvider(provider);
            }
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to instantiate capture component", error);
        }
        return this;
    }

    /**
     * Duplicates are detected by exact class, so a second instance of a loaded class is ignored;
     * its data entry is registered through the instance before it is added.
     */
    @NonNull
    public JalvibexCaptureCoordinator addProvider(@Nullable JalvibexCaptureDataProviderBase<?> provider) {
        if (provider == null) {
            return this;
        }

        final Class providerClass = provider.getClass();
        for (JalvibexCaptureDataProviderBase existing : (CopyOnWriteArraySet<JalvibexCaptureDataProviderBase>) providers) {
            if (existing.getClass() == providerClass) {
                return this;
            }
        }

        try {
            provider.registerDataEntry(CaptureDataEntryRegistry.getInstance());
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(),
                    "Failed to register data entry for component " + providerClass.getName(), error);
        }

        synchronized (stateLock) {
            providers.add(provider);
            autoStartProvider(provider);
        }
        return this;
    }

    /**
     * Each name goes through addProvider(String), so bad names are logged and skipped without
     * stopping the loop.
     */
    @NonNull
    public JalvibexCaptureCoordinator addProviders(@Nullable List<String> componentNames) {
        if (componentNames == null) {
            return this;
        }
        for (String className : componentNames) {
            addProvider(className);
        }
        return this;
    }

    /**
     * Same as the List overload for arrays; the null check covers only the array, and null or
     * empty elements are skipped by addProvider(String).
     */
    @NonNull
    public JalvibexCaptureCoordinator addProviders(@Nullable String[] componentNames) {
        if (componentNames == null) {
            return this;
        }
        for (String className : componentNames) {
            addProvider(className);
        }
        return this;
    }

    /**
     * Resolves the class by name and delegates to addProvider(Class), which rejects classes that
     * are not providers. A missing class is logged as a warning, other failures as errors.
     */
    @NonNull
    public <T extends JalvibexCaptureDataProviderBase<?>> JalvibexCaptureCoordinator addProvider(@Nullable String componentClassPath) {
        if (StringUtils.isNullOrEmpty(componentClassPath)) {
            return this;
        }

        try {
            Class<T> clazz = (Class<T>) Class.forName(componentClassPath);
            addProvider(clazz);
        } catch (ClassNotFoundException | ClassCastException nfe) {
            JalvibexLogger.w(JalvibexCaptureCoordinator.class.getSimpleName(), "Capture component [" + componentClassPath + "] not found");
        } catch (Throwable error) {
            JalvibexLogger.e(JalvibexCaptureCoordinator.class.getSimpleName(), "Failed to instantiate capture component", error);
        }
        return this;
    }

    /**
     * toArray gives one consistent snapshot, so the length and names match even if providers are
     * added concurrently; names come out in insertion order.
     */
    @NonNull
    public String[] getLoadedProvidersList() {
        final Object[] snapshot = providers.toArray();
        final String[] names = new String[snapshot.length];
        int index = 0;
        for (Object provider : snapshot) {
            names[index++] = provider.getClass().getName();
        }
        return names;
    }
}
