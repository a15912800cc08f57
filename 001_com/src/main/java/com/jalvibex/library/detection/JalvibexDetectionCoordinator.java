/*
 * Runs the detection providers as a singleton and gives them a shared DataHandler, through which
 * their reports reach the reporting coordinator. The constructor registers seven built-in provider
 * slots. start adds providers named in the manifest, runs the early-crash check, then starts every
 * provider under the set's lock with one timestamp, and opens the early-crash window last. While
 * options is non-null the coordinator counts as running. Providers added during that time are
 * started at once, and removed ones are stopped. stop closes the window, stops the providers and
 * clears options.
 */
package com.jalvibex.library.detection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.JalvibexLifecycle;
import com.jalvibex.library.DetectionProviderSlot1;
import com.jalvibex.library.DetectionProviderSlot2;
import com.jalvibex.library.DetectionProviderSlot3;
import com.jalvibex.library.DetectionProviderSlot4;
import com.jalvibex.library.DetectionProviderSlot5;
import com.jalvibex.library.DetectionProviderSlot6;
import com.jalvibex.library.DetectionProviderSlot7;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArraySet;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexDetectionCoordinator {

    private static final String TAG = "JalvibexDetectionCoordinator";

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile JalvibexDetectionCoordinator instance;
    /**
     * Non-null only between start and stop; written under the providers monitor, which also
     * serializes starting and stopping.
     */
    private volatile OptionsContainer options = null;
    private final @NonNull JalvibexDetectionDataHandler dataHandler;
    /**
     * The same set is shared with DataHandler. Copy-on-write lets DataHandler iterate it without
     * the lock while this class changes it under the set's monitor.
     */
    private final @NonNull CopyOnWriteArraySet<JalvibexDetectionProviderBase> providers;

    /**
     * The set must exist before DataHandler captures it, and dataHandler must exist before
     * registerDefaultProviders passes it to each slot.
     */
    private JalvibexDetectionCoordinator() {
        providers = new CopyOnWriteArraySet<>();
        dataHandler = new DataHandler(providers);
        registerDefaultProviders();
    }

    @NonNull
    public static JalvibexDetectionCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexDetectionCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexDetectionCoordinator();
                }
            }
        }
        return instance;
    }

    /**
     * Goes through the instance overload, so duplicates are rejected by equality. options is still
     * null here, so no slot is started.
     */
    private void registerDefaultProviders() {
        this.addProvider(new DetectionProviderSlot1(this.dataHandler))
        .addProvider(new DetectionProviderSlot2(this.dataHandler))
        .addProvider(new DetectionProviderSlot3(this.dataHandler))
        .addProvider(new DetectionProviderSlot4(this.dataHandler))
        .addProvider(new DetectionProviderSlot5(this.dataHandler))
        .addProvider(new DetectionProviderSlot6(this.dataHandler))
        .addProvider(new DetectionProviderSlot7(this.dataHandler));
    }

    public void start(@NonNull OptionsContainer options) {
        loadProvidersFromManifest();
        final EarlyCrashDetector ecd = EarlyCrashDetector.getInstance();
        // Taken before the first report so the later comparison picks up only crashes recorded
        // while providers start. Example: a marker of 1 is reported now, and if a provider start
        // raises it to 2, it is reported again.
        final int countBeforeCheck = ecd.readConsecutiveCount();
        if (ecd.reportIfEarlyCrash()) {
            JalvibexLifecycle.dispatchRelaunchedAfterCrashOnce();
        }
        final long currentTime = TimeUtils.monotonicWallTimeMillis();
        synchronized (this.providers) {
            this.options = options;
            for (final @NonNull JalvibexDetectionProviderBase provider : this.providers) {
                provider.start(options, currentTime);
            }
        }
        if (ecd.readConsecutiveCount() > countBeforeCheck && ecd.reportIfEarlyCrash()) {
            JalvibexLifecycle.dispatchRelaunchedAfterCrashOnce();
        }
        // Opened only after every provider has started, so only reports raised later can be
        // counted by the window.
        ecd.startWindow();
    }

    public void stop() {
        // Closed first, so synchronous reports raised while providers stop see no open window and
        // are not counted as early crashes.
        EarlyCrashDetector.getInstance().closeWindow();
        final long currentTime = TimeUtils.monotonicWallTimeMillis();
        synchronized (this.providers) {
            for (final @NonNull JalvibexDetectionProviderBase provider : this.providers) {
                provider.stop(currentTime, false);
            }
            this.options = null;
        }
    }

    /**
     * Duplicates are matched by class name, not by equality. The type needs a constructor taking a
     * single JalvibexDetectionDataHandler, which may be non-public. The instance is put straight
     * into the set, so it is not started here even if the coordinator is already running. Null,
     * unrelated or failing types are ignored or logged, and the coordinator is always returned.
     */
    @NonNull
    public <T extends JalvibexDetectionProviderBase> JalvibexDetectionCoordinator addProvider(Class<T> providerType) {
        if (providerType == null) {
            return this;
        }
        // Needed because the String overload's unchecked cast can hand over any class.
        if (!JalvibexDetectionProviderBase.class.isAssignableFrom(providerType)) {
            return this;
        }
        synchronized (this.providers) {
            final String targetClassName = providerType.getName();
            for (final JalvibexDetectionProviderBase provider : this.providers) {
                if (provider.getClass().getName().equals(targetClassName)) {
                    // provider is already in the list
                    return this;
                }
            }
            try {
                Constructor ctor = providerType.getDeclaredConstructor(JalvibexDetectionDataHandler.class);
                if (!ctor.isAccessible()) {
                    ctor.setAccessible(true);
                }
                JalvibexDetectionProviderBase provider = (JalvibexDetectionProviderBase) ctor.newInstance(this.dataHandler);
                this.providers.add(provider);
            } catch (Exception e) {
                JalvibexLogger.e(TAG, "Failed to instantiate capture component", e);
            }
            return this;
        }
    }

    @NonNull
    public <T extends JalvibexDetectionProviderBase> JalvibexDetectionCoordinator addProvider(String providerTypeName) {
        try {
            Class<T> providerType = (Class<T>)Class.forName(providerTypeName);
            this.addProvider(providerType);
        } catch (ClassNotFoundException | ClassCastException e) {
            JalvibexLogger.w(TAG, "Detection component [" + providerTypeName + "] not found");
        }
        return this;
    }

    /**
     * Every metadata key starting with the detection prefix names a provider class in its string
     * value. Example: a value of x.y.MyProvider leads to addProvider("x.y.MyProvider"). Empty
     * values are skipped, and any Throwable is logged so that start goes on.
     */
    void loadProvidersFromManifest() {
        final Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            JalvibexLogger.w(TAG, "No context to load detection components from");
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            final Bundle reportingConfig = packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
            if (reportingConfig == null) {
                return;
            }

            for (String key : reportingConfig.keySet()) {
                if (key == null) {
                    continue;
                }
                if (!key.startsWith("com.jalvibex.components.detection")) {
                    continue;
                }
                String providerType = reportingConfig.getString(key, "");
                if (StringUtils.isNullOrEmpty(providerType)) {
                    continue;
                }
                this.addProvider(providerType);
            }
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to load detection components from manifest", e);
        }
    }

    /**
     * Duplicates are rejected by set equality. If the coordinator is already started, the
     * component is started immediately, under the lock. If that start records an early crash,
     * pending reports are synchronized.
     */
    @NonNull
    public <T extends JalvibexDetectionProviderBase> JalvibexDetectionCoordinator addProvider(
            @NonNull T component) {
        final OptionsContainer options;
        final EarlyCrashDetector ecd = EarlyCrashDetector.getInstance();
        boolean crashRecorded = false;
        synchronized (this.providers) {
            if (!this.providers.add(component)) {
                return this;
            }
            options = this.options;
            if (options != null) {
                // start later components right away
                int countBefore = ecd.readConsecutiveCount();
                component.start(options, TimeUtils.monotonicWallTimeMillis());
                crashRecorded = ecd.readConsecutiveCount() > countBefore;
            }
        }
        // Reported outside the lock, so synchronizeNow does not run while the providers monitor is
        // held.
        if (crashRecorded) {
            ecd.reportIfEarlyCrash();
        }
        return this;
    }

    /**
     * An unregistered component is ignored. A registered one is stopped outside the lock, with
     * true as the second argument, only when the coordinator is running.
     */
    public <T extends JalvibexDetectionProviderBase> void removeProvider(
            @NonNull T component) {
        boolean shouldStop;
        synchronized (this.providers) {
            if (!this.providers.remove(component)) {
                return;
            }
            shouldStop = this.options != null;
        }
        if (shouldStop) {
            component.stop(TimeUtils.monotonicWallTimeMillis(), true);
        }
    }

    @NonNull
    public JalvibexDetectionDataHandler getDataHandler() {
        return this.dataHandler;
    }

    /**
     * Increments the count without checking the window, unlike notifyEarlyCrashIfWithinWindow.
     */
    public void notifyEarlyCrash() {
        EarlyCrashDetector.getInstance().recordEarlyCrash();
    }

    public void notifyEarlyCrashIfWithinWindow(long launchTimeMs) {
        if (isWithinEarlyCrashWindow(launchTimeMs)) {
            EarlyCrashDetector.getInstance().recordEarlyCrash();
        }
    }

    public boolean isWithinEarlyCrashWindow(long launchTimeMs) {
        // The value is compared straight against WINDOW_MS. Example: 4999 gives true, while 5000
        // or -1 give false.
        return launchTimeMs >= 0 && launchTimeMs < EarlyCrashDetector.WINDOW_MS;
    }

    /**
     * Passed to every provider as its link to reporting. It holds the live provider set so that
     * Java-crash notices reach providers added later.
     */
    private static final class DataHandler implements JalvibexDetectionDataHandler {

        private final @NonNull CopyOnWriteArraySet<JalvibexDetectionProviderBase> components;

        DataHandler(@NonNull CopyOnWriteArraySet<JalvibexDetectionProviderBase> components) {
            this.components = components;
        }

        @Override
        public void handleReportingRequest(boolean isSynchronicRequested, @NonNull ReportingRequest request) {
            final JalvibexIssueReportingCoordinator coordinator = JalvibexIssueReportingCoordinator.getInstance();
            // Synchronous path: counts an early crash if the window is open, notifies with a no-op
            // callback, then persists on the caller's thread without uploading. Async path: once
            // notified, persists and uploads on the aux thread.
            if (isSynchronicRequested) {
                if (EarlyCrashDetector.getInstance().isWindowOpen()) {
                    EarlyCrashDetector.getInstance().recordEarlyCrash();
                }
                coordinator.notifyBeforeReportCreated(request, true, Callback.NOOP);
                request.persist();
            } else {
                coordinator.notifyBeforeReportCreated(request, false, () -> JalvibexHandlerWrapper.runOnAuxThread(() -> {
                    request.persist();
                    coordinator.processAndUploadReportingRequest(request, null);
                }));
            }
        }

        @Override
        public void notifyJavaCrashHandled() {
            // Every registered provider is told, including the one that reported the crash.
            for (final @NonNull JalvibexDetectionProviderBase component : components) {
                component.onJavaCrashHandled();
            }
        }
    }
}
