/*
 * Turns activity start, resume, pause and stop events from ActivityTracker into app-wide STARTED,
 * FOREGROUND and BACKGROUND states, held by one lazily built singleton. Counters of started and
 * resumed activities detect the first start and the first resume. When the resumed count drops to
 * zero, a check is posted to the main looper for 700 ms later. BACKGROUND fires only if nothing
 * resumed in that time and no activity is still started. Each change passes a compare-and-set,
 * then goes to every plain listener and every bound value of ObservableBase, and its time is
 * stored.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AppLifecycleTracker extends ObservableBase {
    /**
     * Volatile is required for the double-checked locking in getInstance, so another thread cannot
     * see a partly built instance.
     */
    private static volatile AppLifecycleTracker instance;

    private final Handler handler;

    private final AtomicInteger startCount = new AtomicInteger(0);
    private final AtomicInteger resumeCount = new AtomicInteger(0);
    private final AtomicLong lastChangeTime = new AtomicLong(0);
    /**
     * Because the state starts as STARTED, dispatching STARTED does nothing until the state has
     * moved away, though onStarted still clears startable.
     */
    private final AtomicReference<AppState> state = new AtomicReference<>(AppState.STARTED);

    /**
     * True while the next first resume should announce FOREGROUND. That resume clears it, and the
     * delayed check sets it again only when no activity is resumed.
     */
    private volatile boolean foregroundPending = true;
    /**
     * Cleared after a STARTED dispatch and set again only when BACKGROUND is dispatched, so
     * STARTED fires at most once per background-to-foreground cycle.
     */
    private volatile boolean startable = true;
    /**
     * Copied from the stopping activity's isChangingConfigurations(). While true, the first start
     * and first resume of the recreated activity dispatch nothing. It stays set until an activity
     * that is not changing configuration stops.
     */
    private volatile boolean changingConfig = false;

    /**
     * Stays null until a PackageManager answer is stored. The early false returns do not fill it,
     * so a later call tries again.
     */
    private Boolean instantAppCache = null;

    public enum AppState {
        STARTED,
        STOPPED,
        FOREGROUND,
        BACKGROUND,
    }

    /** Told of each change of the app state, with the time of the change. */
    public interface AppStateListener {
        void onAppStateChanged(AppState newState, AppState previous, long timestamp);
    }

    public static AppLifecycleTracker getInstance() {
        if (instance == null) {
            synchronized (AppLifecycleTracker.class) {
                if (instance == null) {
                    instance = new AppLifecycleTracker();
                }
            }
        }
        return instance;
    }

    private AppLifecycleTracker() {
        this.handler = new Handler(Looper.getMainLooper());
        // This runs before registerListener, while no listener can exist yet, so an initial
        // FOREGROUND only sets the state and lastChangeTime.
        initialState();
        registerListener();
    }

    private void onStarted() {
        // Only the 0 to 1 step counts; a second activity starting over the first raises the count
        // to 2 and is ignored.
        if (this.startCount.incrementAndGet() == 1 && this.startable) {
            if (!this.changingConfig) {
                dispatchState(AppState.STARTED);
                this.startable = false;
            }
        }
    }

    private void onResumed() {
        if (this.resumeCount.incrementAndGet() == 1) {
            if (!this.changingConfig) {
                // If foregroundPending is false, no delayed check ran since the last foreground.
                // This resume then only cancels the check a recent pause posted: a pause at t and
                // a resume at t+300 ms remove it before it would run at t+700 ms.
                if (this.foregroundPending) {
                    dispatchState(AppState.FOREGROUND);
                    this.foregroundPending = false;
                } else {
                    this.handler.removeCallbacks(delayedCheck);
                }
            }
        }
    }

    private void onPaused() {
        int count = this.resumeCount.decrementAndGet();
        // Clamping to zero stops an unmatched pause from driving the count negative, which would
        // block the 0 to 1 test in onResumed.
        if (count < 0) {
            this.resumeCount.set(0);
            count = 0;
        }
        if (count == 0) {
            // Posted only when the last resumed activity pauses; delayedCheck makes the decision
            // 700 ms later.
            this.handler.postDelayed(delayedCheck, 700);
        }
    }

    private void onStopped(Activity activity) {
        boolean changing = activity.isChangingConfigurations();
        // Recorded before checkBackground, so a stop during rotation sets the flag that the
        // recreated activity's start and resume will read.
        this.changingConfig = changing;
        if (this.startCount.decrementAndGet() < 0) {
            this.startCount.set(0);
        }
        // Fires BACKGROUND at once only if foregroundPending is already true, for example after a
        // delayed check that ran before this stop; otherwise the posted check fires it later.
        checkBackground();
        if (!changing) {
            this.changingConfig = false;
        }
    }

    /**
     * resetForeground must run first so that checkBackground sees foregroundPending set when
     * nothing resumed during the delay.
     */
    private final Runnable delayedCheck = () -> {
        resetForeground();
        checkBackground();
    };

    private void resetForeground() {
        if (this.resumeCount.get() == 0) {
            this.foregroundPending = true;
        }
    }

    private void checkBackground() {
        // Both conditions are required; setting startable lets the next first start dispatch
        // STARTED again.
        if (this.startCount.get() == 0 && this.foregroundPending) {
            dispatchState(AppState.BACKGROUND);
            this.startable = true;
        }
    }

    private void dispatchState(AppState newState) {
        AppState previous = this.state.get();
        // An equal state, or a lost compare-and-set race, dispatches nothing, so this path cannot
        // report the same state twice in a row.
        if (newState != previous && this.state.compareAndSet(previous, newState)) {
            long timestamp = TimeUtils.wallClockMillis();
            if (!hasListeners() && !hasValues()) {
                this.lastChangeTime.set(timestamp);
                return;
            }

            // Plain listeners run first, then bound values. Each is cast to AppStateListener
            // inside the try, so a wrong type or a throwing listener is logged and the rest still
            // run.
            for (var listener : getListeners()) {
                try {
                    ((AppStateListener) listener).onAppStateChanged(newState, previous, timestamp);
                } catch (Throwable e) {
                    Logger.logError("JalvibexTrackerApplicationLifecycle", "Exception in state change listener", e);
                }
            }

            for (var listener : getValues()) {
                try {
                    ((AppStateListener) listener).onAppStateChanged(newState, previous, timestamp);
                } catch (Throwable e) {
                    Logger.logError("JalvibexTrackerApplicationLifecycle", "Exception in bound state change listener", e);
                }
            }
            this.lastChangeTime.set(timestamp);
        }
    }


    private void onActivityEvent(ActivityTracker.ActivityEvent event, Activity activity, Bundle bundle) {
        switch (event) {
            case STARTED -> onStarted();
            case RESUMED -> onResumed();
            case PAUSED -> onPaused();
            case STOPPED -> onStopped(activity);
        }
    }

    private void registerListener() {
        ActivityTracker.getInstance().addListener((ActivityTracker.ActivityListener) this::onActivityEvent);
    }

    private void initialState() {
        // The state becomes FOREGROUND if the current activity is alive, or if there is no current
        // activity but ActivityTracker still counts some; otherwise it stays STARTED.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dispatchState(AppState.FOREGROUND);
            }
        } else if (ActivityTracker.getInstance().getActivityCount() > 0) {
            dispatchState(AppState.FOREGROUND);
        }
    }

    public AppState getState() {
        return this.state.get();
    }

    public boolean isInstantApp() {
        if (instantAppCache != null) {
            return instantAppCache;
        }
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // PackageManager.isInstantApp() exists only from API 26 (O), so older devices get false,
        // uncached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        instantAppCache = packageManager.isInstantApp();
        return instantAppCache;
    }
}
