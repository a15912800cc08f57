/*
 * Tracks the app's activities through Android lifecycle callbacks and turns each callback into
 * trace and general events on the core EventRecorder. It keeps per-class started and resumed
 * counts, start times and the set of resumed activities. Each callback forwards to an optional
 * delegate, and any Exception or OutOfMemoryError is logged instead of propagating to the caller.
 * When a stop leaves no started activity, a check is scheduled one second later on the core
 * scheduler and passed through BackgroundCheckTask and BackgroundCheckRunnable to
 * onGoToBackground, which records Background only if the counts are still empty; a start in
 * between cancels it. A cached suppression check combines FLAG_SECURE on the last resumed window
 * with excluded class names and two fixed package prefixes.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.ui.EditScreenshotActivity;
import com.jalvibex.library.ui.BugReportingActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActivityTracker2 implements Application.ActivityLifecycleCallbacks, ExtrasHolder, ActivityWatcher, JalvibexCore.Listener {
    static final String TAG = ActivityTracker2.class.getSimpleName();
    /**
     * Pending background check from the last stop that emptied activityCounts. It is never reset
     * to null here, so once set it stays non-null and satisfies the first half of
     * onActivityStarted's DidBecomeActive condition from then on.
     */
    private ScheduledFuture backgroundFuture;
    /**
     * Optional callbacks that each lifecycle method forwards to. Created, started, resumed, paused
     * and stopped forward after their own tracking; save-state and destroyed forward first.
     */
    private Application.ActivityLifecycleCallbacks delegateCallbacks;
    /**
     * Receives onFirstActivityCreated only while firstActivity is still true.
     */
    private AppLifecycleListener lifecycleListener;
    /**
     * When false, per-activity general events and the view trace are not recorded, while counts,
     * app_state and capture traces continue. onStart turns it off and onStop turns it back on.
     */
    private boolean eventsEnabled = true;
    /**
     * Latest trace per key ("app_state" and "view"), copied out by getExtras.
     */
    private final ConcurrentHashMap lastEvents = new ConcurrentHashMap();
    /**
     * True until the first created, started or resumed callback clears it.
     */
    private boolean firstActivity = true;
    /**
     * Weakly held resumed activities, guarded by lock together with the write to topActivity in
     * the resume path.
     */
    private final Set resumedActivities = ArrayUtils.newWeakSet();
    /**
     * Last resumed activity, held weakly so the tracker does not keep it reachable.
     */
    private WeakReference topActivity;
    /**
     * Window rotationAnimation attribute of the last resumed activity.
     */
    private volatile int rotation;
    /**
     * Started count per activity class name. A class is removed when its count would drop to zero,
     * so an empty map means no activity is started.
     */
    private final ConcurrentHashMap activityCounts = new ConcurrentHashMap();
    /**
     * Resumed count per class name, kept by the same increment and decrement rules as
     * activityCounts.
     */
    private final ConcurrentHashMap resumedCounts = new ConcurrentHashMap();
    /**
     * Start time in epoch millis keyed by ObjectUtils.identityName(activity), added on start and
     * removed on stop.
     */
    private final ConcurrentHashMap startTimes = new ConcurrentHashMap();
    private final SuppressionState suppression = new SuppressionState();
    private final Object lock = new Object();
    /**
     * Fetched once from the core singleton when the tracker is constructed.
     */
    private final EventRecorder eventRecorder = JalvibexCore.getInstance().getEventRecorder();

    /**
     * Decides whether capture is suppressed: either the secure-window override is set, or a
     * started class name is excluded or begins with one of two package prefixes. The name-based
     * part is cached and recomputed lazily after invalidate, and every non-private method
     * synchronizes on this object.
     */
    private class SuppressionState {
        private boolean overridden;
        private boolean resolved;
        private boolean suppressed;
        private final List excludedNames = new ArrayList();

        private SuppressionState() {
        }

        /**
         * Called only from isSuppressed under this object's monitor. Example: with excludedNames
         * [a.Main] and started [a.Main, a.Other] the lists are not disjoint, so the result is true
         * without the prefix scan; with started [a.Other] only, the prefix scan decides.
         */
        private boolean computeSuppressed() {
            if (!this.resolved) {
                // Snapshot of the currently started class names taken from the outer tracker's
                // counts.
                ArrayList startedNames = new ArrayList(ArrayUtils.keysOf(ActivityTracker2.this.activityCounts));
                boolean isDisjoint = Collections.disjoint(this.excludedNames, startedNames);
                this.suppressed = !isDisjoint;
                if (isDisjoint) {
                    this.suppressed = hasPaymentPrefix(startedNames);
                }
                // The result stays cached until a start, a stop or an exclusion change calls
                // invalidate.
                this.resolved = true;
            }
            return this.suppressed;
        }

        /**
         * True when any non-null name begins with either package prefix; a null list gives false.
         */
        private boolean hasPaymentPrefix(ArrayList names) {
            if (names == null) {
                return false;
            }
            for (String name : (ArrayList<String>) names) {
                if (name != null && (name.startsWith("com.braintreepayments") || name.startsWith("io.card.payment"))) {
                    return true;
                }
            }
            return false;
        }

        synchronized void invalidate() {
            this.resolved = false;
        }

        /**
         * Set from FLAG_SECURE on each resumed window, so the most recently resumed activity
         * decides the override.
         */
        synchronized void setOverridden(boolean overridden) {
            this.overridden = overridden;
        }

        /**
         * The override short-circuits, so the cached name check is not recomputed while the
         * override is set.
         */
        synchronized boolean isSuppressed() {
            return this.overridden || computeSuppressed();
        }

        synchronized void addExcludedName(String name) {
            this.excludedNames.add(name);
            invalidate();
        }

        synchronized void removeExcludedName(String name) {
            this.excludedNames.remove(name);
            invalidate();
        }

        synchronized boolean containsExcludedName(String name) {
            return this.excludedNames.contains(name);
        }
    }

    /**
     * Null when nothing has been resumed yet or the last resumed activity has been garbage
     * collected.
     */
    private Activity currentActivity() {
        WeakReference weakReference = this.topActivity;
        if (weakReference == null) {
            return null;
        }
        return (Activity) weakReference.get();
    }

    /**
     * Runs on the main thread one second after a stop emptied activityCounts. The emptiness check
     * skips the work when a start arrived in the meantime, even if the cancel came too late to
     * stop the posted runnable.
     */
    final void onGoToBackground() {
        if (this.activityCounts.isEmpty()) {
            JalvibexLog.logDebug(TAG, "onGoToBackground");
            // Backdated by the one-second delay, so the Background state and the
            // DidEnterBackground event carry roughly the time of the stop.
            long timestamp = System.currentTimeMillis() - 1000;
            TraceEvent traceEvent = new TraceEvent(timestamp);
            traceEvent.value = EventRecorder.AppState.Background.toString();
            this.lastEvents.put("app_state", traceEvent);
            this.eventRecorder.addSystemTrace("app_state", traceEvent);
            this.eventRecorder.addSystemGeneralEvent(new GeneralEvent(timestamp).withName(SystemEvent.UIApplicationDidEnterBackgroundNotification.toString()), false);
        }
    }

    /**
     * Counts the start by class name, stamps its start time, drops the cached suppression result
     * and logs the capture state.
     */
    private void trackStart(Activity activity) {
        incrementCount(activity, this.activityCounts);
        this.startTimes.put(ObjectUtils.identityName(activity), Long.valueOf(System.currentTimeMillis()));
        this.suppression.invalidate();
        // The capture value is Paused or Active according to JalvibexCore.isCapturePaused, not the
        // suppression state.
        this.eventRecorder.addSystemTrace("capture", currentEvent());
    }

    /**
     * Matches by class name, so any started activity of the same class counts.
     */
    private boolean hasActivityEntry(Activity activity, Map map) {
        return map.containsKey(activity.getClass().getName());
    }

    /**
     * A missing class starts at 1; otherwise the count is stored as count + 1. Example: two starts
     * of a.Main leave {a.Main=2}.
     */
    private void incrementCount(Activity activity, Map map) {
        String name = activity.getClass().getName();
        if (!map.containsKey(name)) {
            map.put(name, 1);
        } else {
            map.put(name, Integer.valueOf(((Integer) map.get(name)).intValue() + 1));
        }
    }

    /**
     * Mirror of trackStart: uncounts the class, drops the start time and the cached suppression
     * result, then logs the capture state.
     */
    private void trackStop(Activity activity) {
        decrementCount(activity, this.activityCounts);
        this.startTimes.remove(ObjectUtils.identityName(activity));
        this.suppression.invalidate();
        // This capture trace is stamped 1 ms before the current time.
        this.eventRecorder.addSystemTrace("capture", buildStateEvent(System.currentTimeMillis() - 1));
    }

    /**
     * Names that were never counted are ignored, and a count of 1 removes the key instead of
     * storing 0. Example: {a.Main=2} becomes {a.Main=1} and then empty.
     */
    private void decrementCount(Activity activity, Map map) {
        String name = activity.getClass().getName();
        if (!map.containsKey(name)) {
            return;
        }
        Integer num = (Integer) map.get(name);
        if (num.intValue() == 1) {
            map.remove(name);
        } else {
            map.put(name, Integer.valueOf(num.intValue() - 1));
        }
    }

    /**
     * FLAG_SECURE on the window turns the suppression override on and its absence turns it off;
     * the current capture state is then logged.
     */
    private void updateSecureFlag(Activity activity) {
        this.suppression.setOverridden((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        this.eventRecorder.addSystemTrace("capture", currentEvent());
    }

    private TraceEvent currentEvent() {
        return buildStateEvent(System.currentTimeMillis());
    }

    /**
     * Wraps the Paused or Active recording state, taken from the core's capture-paused flag, in a
     * trace stamped with the given time.
     */
    private TraceEvent buildStateEvent(long timestamp) {
        return new TraceEvent(timestamp).withValue((JalvibexCore.getInstance().isCapturePaused() ? EventRecorder.RecordingState.Paused : EventRecorder.RecordingState.Active).toString());
    }

    /**
     * Returns the first element in the weak set's iteration order, or null when the set is empty.
     * Java monitors are reentrant, so calling it from getCurrentActivity while holding lock is
     * fine.
     */
    private Activity firstResumedActivity() {
        synchronized (this.lock) {
            Iterator it = this.resumedActivities.iterator();
            if (it.hasNext()) {
                return (Activity) it.next();
            }
            return null;
        }
    }

    /**
     * Sets the top activity only when none is held or the held one was collected; a null argument
     * does nothing.
     */
    public void setTopActivityIfAbsent(Activity activity) {
        if (activity != null && currentActivity() == null) {
            this.topActivity = new WeakReference(activity);
        }
    }

    public void setLifecycleListener(AppLifecycleListener appLifecycleListener) {
        this.lifecycleListener = appLifecycleListener;
    }

    public void setDelegateCallbacks(Application.ActivityLifecycleCallbacks activityLifecycleCallbacks) {
        this.delegateCallbacks = activityLifecycleCallbacks;
    }

    public Application.ActivityLifecycleCallbacks getDelegateCallbacks() {
        return this.delegateCallbacks;
    }

    /**
     * Each exclusion change drops the cached name check and logs the current capture state.
     */
    public void addExcludedName(String name) {
        this.suppression.addExcludedName(name);
        this.eventRecorder.addSystemTrace("capture", currentEvent());
    }

    public void removeExcludedName(String name) {
        this.suppression.removeExcludedName(name);
        this.eventRecorder.addSystemTrace("capture", currentEvent());
    }

    public boolean isExcludedName(String name) {
        return this.suppression.containsExcludedName(name);
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public void setIgnoredActivities(List list) {
        // Appends every startTimes entry (identity key to start millis) to the caller's list,
        // which must therefore be mutable.
        list.addAll(this.startTimes.entrySet());
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public int getActivityCount() {
        // Sums the per-class started counts; for example, {a.Main=2, a.Other=1} gives 3.
        int count = 0;
        for (Integer num : (Collection<Integer>) this.activityCounts.values()) {
            if (num != null) {
                count += num.intValue();
            }
        }
        return count;
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public boolean isRecording() {
        // True while the secure override is set, or while a started class is excluded or matches a
        // package prefix.
        return this.suppression.isSuppressed();
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public boolean isPaused() {
        // True while any of these three activities is started: the report screen, its screenshot
        // editor and the feedback chat (of the feedback extension, named by its class name).
        return this.activityCounts.containsKey(BugReportingActivity.class.getName()) || this.activityCounts.containsKey(EditScreenshotActivity.class.getName()) || this.activityCounts.containsKey("com.jalvibex.library.feedback.FeedbackActivity");
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public boolean isIgnored(Class cls) {
        // Compares exact class names, so a subclass only matches under its own name.
        return this.activityCounts.containsKey(cls.getName());
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public Activity getCurrentActivity() {
        // With exactly one resumed activity, that activity is returned. With none or several, it
        // falls back to the last resumed one in topActivity, which may be null.
        synchronized (this.lock) {
            if (this.resumedActivities.size() == 1) {
                Activity firstResumedActivity = firstResumedActivity();
                if (firstResumedActivity != null) {
                    return firstResumedActivity;
                }
            }
            return currentActivity();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            // The listener receives the saved-state bundle of the first created activity only.
            if (this.firstActivity) {
                AppLifecycleListener appLifecycleListener = this.lifecycleListener;
                if (appLifecycleListener != null) {
                    appLifecycleListener.onFirstActivityCreated(bundle);
                }
            }
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityCreated(activity, bundle);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityCreated.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
            // Cleared only after the listener call, so an exception thrown earlier leaves it true
            // for the next create.
            this.firstActivity = false;
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity created event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        try {
            // Any start also ends the first-activity phase.
            this.firstActivity = false;
            trackStart(activity);
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityStarted(activity);
            }
            // Read before Foreground is written, so it holds the app state from before this start.
            Object systemTraceValue = this.eventRecorder.getSystemTraceValue("app_state");
            TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis());
            traceEvent.value = EventRecorder.AppState.Foreground.toString();
            this.lastEvents.put("app_state", traceEvent);
            JalvibexLog.logDebug(TAG, "onGoToForeground");
            this.eventRecorder.addSystemTrace("app_state", traceEvent);
            ScheduledFuture scheduledFuture = this.backgroundFuture;
            if (scheduledFuture != null) {
                // cancel(false) does not interrupt a check that is already running;
                // onGoToBackground's own emptiness test covers that case.
                scheduledFuture.cancel(false);
            }
            // DidBecomeActive is added only when a background check has ever been scheduled or
            // foreground tracking is on, and the previous app_state was missing or Background.
            // Example: a stop followed by a start within one second never records Background, so
            // the previous state is still Foreground and no event is added.
            if ((this.backgroundFuture != null || JalvibexCore.getInstance().isForegroundTrackingEnabled()) && (systemTraceValue == null || systemTraceValue.toString().equals(EventRecorder.AppState.Background.toString()))) {
                GeneralEvent generalEvent = new GeneralEvent().withName(SystemEvent.UIApplicationDidBecomeActiveNotification.toString());
                this.eventRecorder.addSystemGeneralEvent(generalEvent, true);
                // The event's own timestamp becomes the core state's last-foreground time.
                JalvibexCore.getInstance().state.setLastAppGoToForegroundTimestamp(generalEvent.timestamp);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityStarted.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity started event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        try {
            this.firstActivity = false;
            synchronized (this.lock) {
                this.resumedActivities.add(activity);
                this.topActivity = new WeakReference(activity);
            }
            // A resume whose class has no started count first runs the full start path, so the
            // class is counted and app_state becomes Foreground.
            if (!hasActivityEntry(activity, this.activityCounts)) {
                onActivityStarted(activity);
            }
            this.rotation = activity.getWindow().getAttributes().rotationAnimation;
            // Recomputes the suppression override from this window's flags.
            updateSecureFlag(activity);
            incrementCount(activity, this.resumedCounts);
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityResumed(activity);
            }
            TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis());
            traceEvent.value = activity.getLocalClassName();
            // The view trace is kept for getExtras even when events are disabled; only the
            // recorder call depends on eventsEnabled.
            this.lastEvents.put("view", traceEvent);
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemTrace("view", traceEvent);
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityResumed.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity resumed event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (this.lock) {
                // Only the resumed set shrinks; topActivity keeps pointing at this activity until
                // another one resumes.
                this.resumedActivities.remove(activity);
            }
            decrementCount(activity, this.resumedCounts);
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityPaused(activity);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityPaused.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity paused event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        try {
            trackStop(activity);
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityStopped(activity);
            }
            // Scheduled only when this stop left no started class. The one-second delay gives a
            // following start the chance to cancel it.
            if (this.activityCounts.isEmpty()) {
                this.backgroundFuture = JalvibexCore.getInstance().getScheduler().schedule(new BackgroundCheckTask(this), 1000L, TimeUnit.MILLISECONDS);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityStopped.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity stopped event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivitySaveInstanceState(activity, bundle);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivitySaveInstanceState.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity save instance state event.", e);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        try {
            Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = this.delegateCallbacks;
            if (activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityDestroyed(activity);
            }
            if (this.eventsEnabled) {
                this.eventRecorder.addSystemGeneralEvent(SystemEvent.ActivityDestroyed.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "Failed to handle activity destroyed event.", e);
        }
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public void onStart() {
        // Disables per-activity events until onStop enables them again.
        this.eventsEnabled = false;
    }

    @Override // com.jalvibex.library.ActivityWatcher
    public void onStop() {
        this.eventsEnabled = true;
    }

    @Override // com.jalvibex.library.ExtrasHolder
    public HashMap getExtras() {
        // Copies lastEvents into a new map, so changes to the returned map do not affect the
        // tracker.
        HashMap extras = new HashMap(this.lastEvents.size());
        for (Map.Entry entry : (Set<Map.Entry>) this.lastEvents.entrySet()) {
            extras.put((String) entry.getKey(), (TraceEvent) entry.getValue());
        }
        // A fresh capture entry is added on every call, stamped with the current time.
        extras.put("capture", currentEvent());
        return extras;
    }
}
