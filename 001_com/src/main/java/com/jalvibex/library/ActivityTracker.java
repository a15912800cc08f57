/*
 * Tracks which activity is current on each display, and which activities are started or resumed,
 * from one set of application lifecycle callbacks that all funnel into onLifecycleEvent. That
 * method updates the weak bookkeeping maps under a shared lock and swaps the display's recorded
 * activity, which notifies ActivityChangeListener instances with the new and old values. It then
 * hands the raw event to the ActivityListener instances held by the base class. When a display has
 * no live recorded activity, getActivityForDisplay reads the process's activity records through
 * reflection and may cache what it finds. Callback registration is retried by getInstance and
 * refresh until an Application is available.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Display;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityTracker extends ObservableBase {
    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a partly
     * constructed tracker.
     */
    private static volatile ActivityTracker instance;

    /**
     * Guards the two WeakHashMaps, which are not thread-safe on their own, as well as callback
     * registration and lazy creation of the listeners list.
     */
    private final Object lock = new Object();
    /**
     * Display id to the activity last registered for it; weak references keep this map from
     * holding activities in memory.
     */
    private final ConcurrentHashMap<Integer, WeakReference<Activity>> activityByDisplay = new ConcurrentHashMap<>();
    /**
     * Activities between STARTED and STOPPED/DESTROYED, valued with the wall-clock time of their
     * last start; weak keys mean a collected activity drops out, so counts can fall without any
     * event.
     */
    private final WeakHashMap<Activity, Long> startedActivities = new WeakHashMap<>();
    /**
     * Same as startedActivities but between RESUMED and PAUSED.
     */
    private final WeakHashMap<Activity, Long> resumedActivities = new WeakHashMap<>();

    /**
     * Null until the first addActivityListener; volatile so readers see either null or a fully
     * created list, and copy-on-write lets notification iterate while listeners are added or
     * removed.
     */
    private volatile CopyOnWriteArrayList<ActivityChangeListener> listeners;
    /**
     * Created on the first reflective fallback in getActivityForDisplay; this creation is not done
     * under the lock.
     */
    private TopActivityFinder topActivityFinder;

    /**
     * Becomes true only after an Application was found and the callbacks were registered; while
     * false, later calls try again.
     */
    private boolean initialized;

    private ActivityTracker() {
        // May register nothing if no Application exists yet; getInstance and refresh retry later.
        registerCallbacks();
        // The cast fixes the method reference's target type; removed displays then have their
        // records dropped through onDisplayEvent.
        DisplayTracker.getInstance().addListener((DisplayTracker.DisplayListener) this::onDisplayEvent);
    }

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }

        // Checked on every call so the first getInstance made after the Application exists
        // completes registration.
        if (!instance.initialized) {
            instance.registerCallbacks();
        }

        return instance;
    }

    /**
     * Passes the event to each ActivityListener in the base class's value collection; a listener
     * that throws is logged and the remaining ones still run.
     */
    private void notifyValueListeners(ActivityTracker.ActivityEvent event, Activity activity, Bundle savedInstanceState) {
        if (!hasValues()) {
            return;
        }

        for (ActivityListener listener : (Collection<ActivityListener>) getValues()) {
            if (listener != null) {
                try {
                    listener.onActivityEvent(event, activity, savedInstanceState);
                } catch (Throwable t) {
                    Logger.logError("JalvibexTrackerActivity", "Listener exception", t);
                }
            }
        }
    }

    /**
     * Value-collection listeners are notified before list listeners, each with the same
     * per-listener exception isolation.
     */
    private void dispatchEvent(ActivityEvent event, Activity activity, Bundle savedInstanceState) {
        notifyValueListeners(event, activity, savedInstanceState);

        if (!hasListeners()) {
            return;
        }

        for (ActivityListener listener : (List<ActivityListener>) getListeners()) {
            if (listener != null) {
                try {
                    listener.onActivityEvent(event, activity, savedInstanceState);
                } catch (Throwable t) {
                    Logger.logError("JalvibexTrackerActivity", "Listener exception", t);
                }
            }
        }
    }

    public enum ActivityEvent {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        SAVE_INSTANCE_STATE,
        DESTROYED;

        /**
         * Every constant has a case that returns its own name, so the result equals name(); the
         * fallback only matters for a constant added without a case.
         */
        @Override
        public String toString() {
            switch (this) {
                case CREATED: return "CREATED";
                case STARTED: return "STARTED";
                case RESUMED: return "RESUMED";
                case PAUSED: return "PAUSED";
                case STOPPED: return "STOPPED";
                case DESTROYED: return "DESTROYED";
                case SAVE_INSTANCE_STATE: return "SAVE_INSTANCE_STATE";
            }
            return super.toString();
        }
    }

    /**
     * Records the activity as current for its display and reports the swap. Example: B resumes
     * after A on display 0, which gives onActivityChanged(0, B, A); registering B again reports
     * nothing because notifyActivityChanged skips identical pairs.
     */
    private void registerActivity(Activity activity) {
        int displayId = DisplayUtils.getActivityDisplayId(activity);

        WeakReference<Activity> prevRef = activityByDisplay.get(displayId);
        Activity prev = prevRef != null ? prevRef.get() : null;

        activityByDisplay.put(displayId, new WeakReference<>(activity));
        notifyActivityChanged(displayId, activity, prev);
    }


    /**
     * Clears the display only if this activity is still its recorded one, so a late STOPPED for A
     * after B already registered leaves B in place.
     */
    private void unregisterActivity(Activity activity) {
        int displayId = DisplayUtils.getActivityDisplayId(activity);

        WeakReference<Activity> ref = activityByDisplay.get(displayId);
        if (ref == null || ref.get() != activity) return;

        // During a configuration change the old instance stays recorded until the recreated one
        // registers, so listeners see a direct swap instead of a null in between.
        if (activity.isChangingConfigurations()) return;

        activityByDisplay.remove(displayId);
        notifyActivityChanged(displayId, null, activity);
    }

    /**
     * Returns early for an identical pair, which includes both being null.
     */
    private void notifyActivityChanged(int displayId, Activity current, Activity previous) {
        if (current == previous) return;

        // Reads the volatile field once so the null check and the loop use the same list.
        CopyOnWriteArrayList<ActivityChangeListener> listeners = this.listeners;
        if (listeners == null || listeners.isEmpty()) return;

        for (ActivityChangeListener listener : listeners) {
            listener.onActivityChanged(displayId, current, previous);
        }
    }

    private void onLifecycleEvent(ActivityEvent event, Activity activity, Bundle savedInstanceState) {
        // Taken before waiting for the lock, so the time reflects when the callback arrived.
        long timestamp = TimeUtils.wallClockMillis();
        synchronized (lock) {
            // CREATED and SAVE_INSTANCE_STATE are only dispatched, with no bookkeeping.
            // ActivityChangeListener callbacks fire inside this lock through registerActivity.
            switch (event) {
                case STARTED:
                    startedActivities.put(activity, timestamp);
                    registerActivity(activity);
                    break;
                case RESUMED:
                    resumedActivities.put(activity, timestamp);
                    registerActivity(activity);
                    break;
                case PAUSED:
                    resumedActivities.remove(activity);
                    break;
                case STOPPED:
                case DESTROYED:
                    startedActivities.remove(activity);
                    resumedActivities.remove(activity);
                    unregisterActivity(activity);
                    break;
            }
        }

        // Runs after the lock is released, so the maps are already updated when ActivityListener
        // code runs, and other threads are not blocked by it.
        dispatchEvent(event, activity, savedInstanceState);
    }

    private void registerCallbacks() {
        // Unsynchronized fast path; the check is repeated inside the lock so two racing callers
        // register only once.
        if (initialized) return;

        synchronized (lock) {
            if (initialized) return;

            // When this is null, nothing is registered and initialized stays false.
            Application app = AppContextProvider.getApplication();

            if (app != null) {
                initialized = true;

                app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle bundle) { onLifecycleEvent(ActivityEvent.CREATED, activity, bundle);  }
                    @Override public void onActivityStarted(Activity activity) { onLifecycleEvent(ActivityEvent.STARTED, activity, null);  }
                    @Override public void onActivityResumed(Activity activity) { onLifecycleEvent(ActivityEvent.RESUMED, activity, null);  }
                    @Override public void onActivityPaused(Activity activity) { onLifecycleEvent(ActivityEvent.PAUSED, activity, null);  }
                    @Override public void onActivityStopped(Activity activity) { onLifecycleEvent(ActivityEvent.STOPPED, activity, null);  }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { onLifecycleEvent(ActivityEvent.SAVE_INSTANCE_STATE, activity, bundle);  }
                    @Override public void onActivityDestroyed(Activity activity) { onLifecycleEvent(ActivityEvent.DESTROYED, activity, null);  }
                });
            }
        }
    }

    /**
     * Only REMOVED matters: the display's record is dropped without notifying
     * ActivityChangeListener instances.
     */
    private void onDisplayEvent(DisplayTracker.DisplayEvent event, int displayId, Display display) {
        if (event == DisplayTracker.DisplayEvent.REMOVED) {
            activityByDisplay.remove(displayId);
        }
    }

    /**
     * Re-registers the recorded or reflected activity for each active display, then either the
     * given activity or the default display's top one. Re-registering an activity that is already
     * recorded reports nothing, so only displays whose record actually changes notify listeners.
     */
    public ActivityTracker refresh(Activity activity) {
        if (!initialized) {
            registerCallbacks();
        }

        List<Display> activeDisplays = DisplayTracker.getInstance().getActiveDisplays();
        for (Display display: activeDisplays) {
            Activity displayActivity = getActivityForDisplay(display.getDisplayId());
            if (displayActivity != null) {
                trackActivity(displayActivity);
            }
        }
        activeDisplays.clear();

        // A null argument means the default display's top activity.
        if (activity == null) {
            trackActivity(getTopActivity());
        }
        else {
            trackActivity(activity);
        }

        return this;
    }

    /**
     * Returns the live recorded activity, or else the reflective lookup's result. That result is
     * cached only when the display has no key at all; a cleared weak reference keeps its key, so
     * in that case nothing is stored and reflection runs again on the next call.
     */
    public Activity getActivityForDisplay(int displayId) {
        WeakReference<Activity> r = activityByDisplay.get(displayId);
        Activity activity = r != null ? r.get() : null;

        if (activity == null) {
            if (topActivityFinder == null) {
                topActivityFinder = new TopActivityFinder();
            }

            Activity ta = topActivityFinder.findTopActivity(displayId);
            if (ta != null) {
                if (!activityByDisplay.containsKey(displayId)) {
                    activityByDisplay.put(displayId, new WeakReference<>(ta));
                }

                return ta;
            }
        }

        return activity;
    }

    public Activity getTopActivity() {
        return getActivityForDisplay(DisplayUtils.getDefaultDisplayId());
    }

    /**
     * Null is ignored; adding the same listener twice stores it twice and it is notified twice,
     * while each remove drops one occurrence.
     */
    public ActivityTracker addActivityListener(ActivityChangeListener listener) {
        if(listener == null) {
            return this;
        }

        if (listeners == null) {
            synchronized (lock) {
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<>();
                }
            }
        }

        listeners.add(listener);
        return this;
    }

    public ActivityTracker removeActivityListener(ActivityChangeListener listener) {
        if (listeners != null && listener != null) {
            listeners.remove(listener);
        }

        return this;
    }

    /**
     * Uses isInstance, so subclasses of activityType match too.
     */
    public boolean hasStartedActivityOfType(Class activityType) {
        synchronized (lock) {
            for (Activity activity: startedActivities.keySet()) {
                if (activity != null && activityType.isInstance(activity)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts only started activities; one that was created but never started does not match.
     */
    public boolean hasActivityOfType(Class activityType) {
        return hasStartedActivityOfType(activityType);
    }

    public int getResumedCount() {
        synchronized (lock) {
            return resumedActivities.size();
        }
    }

    /** The top activity of the default display. */
    public Activity getCurrentActivity() {
        return getTopActivity();
    }

    /** The number of started (visible) activities. */
    public int getActivityCount() {
        synchronized (lock) {
            return startedActivities.size();
        }
    }

    public boolean hasStartedActivities() {
        synchronized (lock) {
            return !startedActivities.isEmpty();
        }
    }

    public interface ActivityListener {
        void onActivityEvent(ActivityTracker.ActivityEvent event, Activity activity, Bundle savedInstanceState);
    }

    public interface ActivityChangeListener {
        void onActivityChanged(int displayId, Activity current, Activity previous);
    }

    /**
     * Skips null, finishing and destroyed activities; otherwise it updates only the per-display
     * record, not the started or resumed maps, and does so without taking the lock.
     */
    public void trackActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        registerActivity(activity);
    }

    // Finds the top activity of a display through ActivityThread's private activity records.
    private static final class TopActivityFinder {
        /**
         * Null if the constructor's lookup failed, which makes findTopActivity return null at
         * once.
         */
        private Class activityThreadClass;
        private Field activitiesField;
        /**
         * Resolved from the first record's class and then reused for all later records and calls.
         */
        private Field activityField;
        private Field pausedField;

        /**
         * Incremented on each reflective failure; at 5, findTopActivity stops trying for the life
         * of this finder.
         */
        private int failureCount = 0;

        public TopActivityFinder() {
            try {
                this.activityThreadClass = Class.forName("android.app.ActivityThread");
                this.activitiesField = activityThreadClass.getDeclaredField("mActivities");
                this.activitiesField.setAccessible(true);
            } catch (Throwable e) {
                Logger.logError("TopActivityReflectionHelper", "Failed to initialize reflection helper for top activity tracker", e);
            }
        }

        /**
         * Returns the first unpaused record's activity on the display, or else the last paused one
         * seen. Example: for display 0 and records [A paused on 0, B paused on 0, C on 1], it
         * returns B.
         */
        private Activity findInCollection(Collection<?> values, int displayId) {
            if (values == null || values.isEmpty()) {
                return null;
            }

            Activity lastPausedActivityForDisplay = null;
            try {
                for (Object record : values) {
                    Class<?> recordClass = record.getClass();

                    if (activityField == null) {
                        try {
                            activityField = ReflectionUtils.lookupField(recordClass, "activity");
                            activityField.setAccessible(true);
                        } catch (NoSuchFieldException e) {
                            Logger.logError("TopActivityReflectionHelper", "No 'activity' field found in ActivityRecord", e);
                            // skip records without an 'activity' field
                            activityField = null;
                            continue;
                        }
                    }

                    Activity candidate = (Activity) activityField.get(record);
                    if (candidate == null) {
                        continue;
                    }

                    final Display candidateDisplay = DisplayUtils.getActivityDisplay(candidate);
                    if (candidateDisplay == null) {
                        continue;
                    }

                    if (candidateDisplay.getDisplayId() != displayId) {
                        continue;
                    }

                    // Looked up only once a record matches the display; a missing field here goes
                    // to the outer catch and counts as a failure.
                    if (pausedField == null) {
                        pausedField = ReflectionUtils.lookupField(recordClass, "paused");
                        pausedField.setAccessible(true);
                    }

                    final boolean paused = pausedField.getBoolean(record);
                    if (!paused) {
                        return candidate;
                    }

                    lastPausedActivityForDisplay = candidate;
                }
            } catch (Throwable e) {
                Logger.logError("TopActivityReflectionHelper", "Failed to find top activity via reflection", e);
                failureCount++;
                return null;
            }

            // The paused candidate's display id is read again before it is returned.
            return (lastPausedActivityForDisplay != null && DisplayUtils.getActivityDisplayId(lastPausedActivityForDisplay) == displayId)
                    ? lastPausedActivityForDisplay
                    : null;
        }

        /**
         * Gets the current ActivityThread through its static method and reads its activity map,
         * which may be an ArrayMap or a HashMap. Any other type leaves values null, so
         * findInCollection returns null without counting a failure.
         */
        public Activity findTopActivity(int displayId) {
            if (this.activityThreadClass == null || this.activitiesField == null) {
                return null;
            }

            if (failureCount >= 5) {
                return null;
            }

            try {
                Object activityThread = this.activityThreadClass
                        .getMethod("currentActivityThread")
                        .invoke(null);

                Collection<?> values = null;

                Object activitiesValue = this.activitiesField.get(activityThread);
                if (activitiesValue instanceof ArrayMap<?, ?>) {
                    ArrayMap<?, ?> activities = (ArrayMap<?, ?>) this.activitiesField.get(activityThread);
                    if (activities != null) {
                        values = activities.values();
                    }
                } else if (activitiesValue instanceof HashMap<?, ?>) {
                    HashMap<?, ?> activities = (HashMap<?, ?>) this.activitiesField.get(activityThread);
                    if (activities != null) {
                        values = activities.values();
                    }
                }

                return findInCollection(values, displayId);
            } catch (Throwable e) {
                Logger.logError("TopActivityReflectionHelper", "Failed to find top activity via reflection", e);
                failureCount++;
                return null;
            }
        }
    }
}
