/*
 * Collects the ways a user can ask for a report (a screenshot gesture, a device shake, a
 * notification bar entry and a broadcast) and forwards each one to a single settable callback as a
 * ReportingTriggerType. One process-wide instance listens to the application tracker. Going to
 * background tears the detectors down, and returning to foreground rebuilds them from the options
 * kept in TriggerState. start records its options even while in background, so the next foreground
 * event can replay it. stop forgets those options, while pause and resume only gate dispatch and
 * leave every detector registered.
 */
package com.jalvibex.library.reporting.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication.ApplicationState;
import com.jalvibex.library.shared.util.ScreenshotGestureDetector;
import com.jalvibex.library.ShakeDetector;
import com.jalvibex.library.ui.ForegroundNotificationProvider;

import java.lang.ref.WeakReference;

public final class JalvibexReportingTriggersCoordinator {
    private static final String LOG_TAG = "JalvibexReportingTriggersCoordinator";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile JalvibexReportingTriggersCoordinator INSTANCE;

    /**
     * Every detector reports through this listener, so the pause check and callback lookup in
     * dispatchTrigger apply to each trigger kind alike.
     */
    private final Callback1<ReportingTriggerType> triggerListener = (type -> JalvibexReportingTriggersCoordinator.this.dispatchTrigger(type));
    /**
     * Records what should be restored on the next foreground event, separate from started, which
     * reflects whether detectors are actually registered right now.
     */
    private final TriggerState state;

    private Callback1<ReportingTriggerType> triggerCallback;
    /**
     * Volatile because pause and resume write it without the lock while dispatchTrigger reads it
     * under the lock.
     */
    private volatile boolean paused;

    /**
     * True only from a completed foreground start until teardown, and guards start against
     * registering twice.
     */
    private boolean started;
    private ShakeDetector shakeDetector;
    private ScreenshotGestureDetector screenshotDetector;
    private BroadcastReceiver broadcastReceiver;

    public static @NonNull JalvibexReportingTriggersCoordinator getInstance() {
        if (INSTANCE == null) {
            synchronized (JalvibexReportingTriggersCoordinator.class) {
                if (INSTANCE == null) {
                    INSTANCE = new JalvibexReportingTriggersCoordinator();
                }
            }
        }

        return INSTANCE;
    }

    private JalvibexReportingTriggersCoordinator() {
        this.triggerCallback = null;
        this.state = new TriggerState();

        this.paused = false;
        this.started = false;
        this.shakeDetector = null;
        this.screenshotDetector = null;
        this.broadcastReceiver = null;

        // From construction onward, application state changes arrive at onApplicationStateChanged.
        JalvibexTrackerApplication.getInstance().addBoundListener(this, this::onApplicationStateChanged);
    }

    /**
     * Only stop passes true. A background teardown keeps the remembered options so the following
     * foreground event can restart with them.
     */
    private synchronized void teardown(boolean shouldResetState) {
        if (shouldResetState) {
            this.state.reset();
        }

        // The state reset runs before this return, so stopping a coordinator that never started
        // still clears its remembered options.
        if (!this.started) return;

        this.disableScreenshotTrigger();
        this.disableShakeTrigger();
        this.dismissNotification();
        this.disableBroadcastTrigger();

        this.started = false;
    }

    private void enableScreenshotTrigger(@NonNull OptionsContainer options) {
        boolean enable = options.getOption("com.jalvibex.option.reporting.triggers.screenshot", false);
        // A detector that was never created needs nothing when disabled. An existing one is only
        // toggled, so screen capture detection is registered once for the life of this instance.
        if (!enable && screenshotDetector == null) return;
        if (screenshotDetector != null) {
            screenshotDetector.setEnabled(enable);
            return;
        }

        Context ctx = JalvibexContextProvider.getContext();
        if (ctx == null) {
            JalvibexLogger.w(LOG_TAG, "Failed to register screenshot trigger, because context is null");
            return;
        }

        this.screenshotDetector = new ScreenshotGestureDetector();
        // Existing callbacks are cleared before adding the one that forwards to triggerListener.
        this.screenshotDetector.removeAllCallbacks()
                .addCallback(() -> triggerListener.run(ReportingTriggerType.Screenshot))
                .setEnabled(true)
                .registerScreenCaptureDetection(ctx);
    }

    private void disableScreenshotTrigger() {
        if (this.screenshotDetector != null) {
            this.screenshotDetector.setEnabled(false);
        }
    }

    private void enableShakeTrigger(@NonNull OptionsContainer options) {
        boolean enable = options.getOption("com.jalvibex.option.reporting.triggers.shake", false);
        // A disabled shake trigger stops any existing detector but keeps the object, so a later
        // start reuses it.
        if (!enable) {
            if (this.shakeDetector != null) {
                this.shakeDetector.stop();
            }

            return;
        }

        if (this.shakeDetector == null) {
            this.shakeDetector = new ShakeDetector(() -> triggerListener.run(ReportingTriggerType.ShakeDevice));
        }

        // Failures are logged rather than thrown, so start still goes on to enable the
        // notification and broadcast triggers.
        try {
            this.shakeDetector.start(ShakeDetector.Sensitivity.HIGH);
        } catch (Throwable e) {
            JalvibexLogger.e(LOG_TAG, "Failed to register shake trigger", e);
        }
    }

    private void disableShakeTrigger() {
        if (this.shakeDetector != null) {
            try {
                this.shakeDetector.stop();
            } catch (Throwable e) {
                JalvibexLogger.e(LOG_TAG, "Failed to unregister shake trigger", e);
            }
        }
    }

    private void enableNotificationTrigger(@NonNull OptionsContainer options) {
        boolean enable = options.getOption("com.jalvibex.option.reporting.triggers.notification-bar", false);
        if (!enable) {
            this.dismissNotification();
            return;
        }

        // On success nothing more is needed. Otherwise the same checks run again once the provider
        // reports it is ready.
        if (tryShowNotification()) return;

        // Retry once the notification provider is ready
        ForegroundNotificationProvider.getInstance().runWhenReady(this::tryShowNotification);
    }

    private void dismissNotification() {
        ForegroundNotificationProvider.getInstance().reset().hideNotification();
    }

    /**
     * Returns true only when a notification was shown. Each gate (started, a started activity,
     * notification support, permission) returns false without showing anything. A deferred retry
     * that runs after teardown finds started false and dismisses instead.
     */
    private boolean tryShowNotification() {
        if (!this.started) {
            this.dismissNotification();
            return false;
        }

        if (!JalvibexTrackerActivity.getInstance().hasStartedActivities()) {
            return false;
        }

        if (!ForegroundNotificationProvider.canShowNotifications()) {
            return false;
        }

        if (!ForegroundNotificationProvider.hasNotificationPermission()) {
            return false;
        }

        // Any notification already shown is hidden before a new one is requested.
        ForegroundNotificationProvider.getInstance().hideNotification();

        try {
            return ForegroundNotificationProvider.getInstance().showNotification();
        } catch (Throwable e) {
            JalvibexLogger.e(LOG_TAG, "Failed to show notification", e);
            return false;
        }
    }

    private void enableBroadcastTrigger(@NonNull OptionsContainer options) {
        boolean enable = options.getOption("com.jalvibex.option.reporting.triggers.broadcast", false);
        if (!enable) {
            this.disableBroadcastTrigger();
            return;
        }

        // An already registered receiver is kept, so repeated starts don't add a second receiver.
        if (this.broadcastReceiver != null) return;

        Context ctx = JalvibexContextProvider.getContext();
        if (ctx == null) {
            JalvibexLogger.w(LOG_TAG, "Failed to register broadcast trigger, because context is null");
            return;
        }

        this.broadcastReceiver = new TriggerReceiver(this);

        try {
            IntentFilter filter = new IntentFilter(TriggerReceiver.ACTION_TRIGGER_REPORT);
            // The sender must hold a permission named from the package, e.g. "com.example.app"
            // gives "com.example.app.permission.JALVIBEX_TRIGGER_REPORT".
            String permission = ctx.getPackageName() + TriggerReceiver.PERMISSION_TRIGGER_REPORT_SUFFIX;
            // From API 33 the flags overload is available. RECEIVER_NOT_EXPORTED limits delivery
            // to the app itself, and older versions rely on the permission alone.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(this.broadcastReceiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(this.broadcastReceiver, filter, permission, null);
            }
        } catch (Throwable e) {
            JalvibexLogger.e(LOG_TAG, "Failed to register broadcast trigger receiver", e);
            // Cleared so the next start tries again and disableBroadcastTrigger doesn't try to
            // unregister a receiver that was never registered.
            this.broadcastReceiver = null;
        }
    }

    private void disableBroadcastTrigger() {
        if (this.broadcastReceiver == null) return;

        Context ctx = JalvibexContextProvider.getContext();
        // Without a context the receiver can't be unregistered. Dropping the reference still lets
        // a later enable register a fresh one.
        if (ctx == null) {
            this.broadcastReceiver = null;
            return;
        }

        try {
            ctx.unregisterReceiver(this.broadcastReceiver);
        } catch (Throwable e) {
            JalvibexLogger.e(LOG_TAG, "Failed to unregister broadcast trigger receiver", e);
        }

        this.broadcastReceiver = null;
    }

    /**
     * Runs under the same lock as start and teardown, so a state change can't interleave with
     * them. Foreground restarts only if start was called and stop has not been called since.
     */
    private synchronized void onApplicationStateChanged(@NonNull ApplicationState state) {
        if (state == ApplicationState.BACKGROUND) {
            this.teardown(false);
            return;
        }

        if (state == ApplicationState.FOREGROUND && this.state.active && this.state.options != null) {
            // start calls state.begin, which clears paused, so the value is saved first and
            // written back to both flags. For example, pause, then background, then foreground
            // leaves the coordinator still paused.
            boolean wasPaused = this.state.paused;
            this.start(this.state.options);
            this.paused = wasPaused;
            this.state.paused = wasPaused;
        }
    }

    /**
     * The callback runs while holding the instance lock, so setTriggerCallback waits until
     * dispatch finishes.
     */
    private synchronized void dispatchTrigger(@NonNull ReportingTriggerType type) {
        if (this.paused) return;

        if (this.triggerCallback != null) {
            this.triggerCallback.run(type);
        }
    }

    public synchronized void start(@NonNull OptionsContainer options) {
        // A second start while started ignores its new options. They only take effect after stop
        // and a fresh start.
        if (this.started) return;

        // Recorded before the foreground check, so a start made while in background is carried out
        // on the next FOREGROUND event.
        state.begin(options);

        if (!JalvibexTrackerApplication.getInstance().isForeground()) {
            return;
        }

        // A fresh start always begins unpaused, whatever pause was called before.
        this.paused = false;
        this.enableScreenshotTrigger(options);
        this.enableShakeTrigger(options);
        this.enableNotificationTrigger(options);
        this.enableBroadcastTrigger(options);
        this.started = true;
    }

    /**
     * Unlike a background teardown, also forgets the options, so later foreground events don't
     * restart anything.
     */
    public void stop() {
        teardown(true);
    }

    public void pause() {
        // The field gates dispatch immediately, and the copy in state survives a background and
        // foreground restart.
        this.paused = true;
        this.state.paused = true;
    }

    public void resume() {
        this.paused = false;
        this.state.paused = false;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public synchronized void setTriggerCallback(@Nullable Callback1<ReportingTriggerType> callback) {
        this.triggerCallback = callback;
    }

    private static final class TriggerState {
        /**
         * paused mirrors the outer flag across restarts, active is set by begin and cleared by
         * reset, and options are what a foreground restart replays.
         */
        public boolean paused;
        public boolean active;
        public OptionsContainer options;

        void reset() {
            this.paused = false;
            this.active = false;
            this.options = null;
        }

        void begin(OptionsContainer options) {
            this.paused = false;
            this.active = true;
            this.options = options;
        }
    }

    private static final class TriggerReceiver extends BroadcastReceiver {
        static final String ACTION_TRIGGER_REPORT = "com.jalvibex.intent.action.TRIGGER_REPORT";
        static final String PERMISSION_TRIGGER_REPORT_SUFFIX = ".permission.JALVIBEX_TRIGGER_REPORT";

        /**
         * Held weakly so the receiver, while registered with the context, doesn't keep the
         * coordinator strongly reachable.
         */
        private final WeakReference<JalvibexReportingTriggersCoordinator> coordinatorRef;

        TriggerReceiver(@NonNull JalvibexReportingTriggersCoordinator coordinator) {
            this.coordinatorRef = new WeakReference<>(coordinator);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            JalvibexReportingTriggersCoordinator coordinator = this.coordinatorRef.get();
            if (coordinator == null) return;

            // Triggers only for the report action, even though the filter is registered with that
            // action alone.
            if (!ACTION_TRIGGER_REPORT.equals(intent.getAction())) return;
            coordinator.dispatchTrigger(ReportingTriggerType.Broadcast);
        }
    }
}
