/*
 * Tracks activity lifecycle for the whole application. A single instance registers
 * ActivityLifecycleCallbacks with the Application, turns each callback into an EventType, updates
 * its own state, then forwards the event with a monotonic nanosecond timestamp to the listeners
 * held by its base class. Under one lock it keeps weak maps of started and resumed activities with
 * millisecond timestamps, plus a per-display map of the activity most recently started or resumed
 * there; changes to that map are reported to TopActivityChangeListeners. When a display has no
 * recorded activity, getTopActivity reads the framework's ActivityThread records by reflection and
 * caches the answer per display, including a negative one. initialize seeds the per-display map
 * from activities already on screen, and display removals reported by the display tracker drop
 * that display's entry.
 */
package com.jalvibex.library.shared.trackers;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.view.Display;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.TimeUtils;
import com.jalvibex.library.shared.util.UIUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide singleton. Constructing it registers the lifecycle callbacks and subscribes to
 * display events; if no Application is available yet, registration is retried by later getInstance
 * and initialize calls.
 */
public final class JalvibexTrackerActivity
        extends JalvibexTrackerBase<JalvibexTrackerActivity.ActivityEventRunnable> {

    /**
     * Lifecycle stages reported to listeners. Below API 29 the PRE_ and POST_ values are produced
     * locally around the main callback, so listeners see the same sequence of stages on every API
     * level.
     */
    public enum EventType {
        // Pre/Post callbacks API 29+
        PRE_CREATED,
        CREATED,
        POST_CREATED,
        PRE_STARTED,
        STARTED,
        POST_STARTED,
        PRE_RESUMED,
        RESUMED,
        POST_RESUMED,
        PAUSED,
        STOPPED,
        SAVE_INSTANCE_STATE,
        DESTROYED;

        /**
         * Lowercase snake-case label for each stage, for example PRE_RESUMED gives "pre_resumed".
         */
        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case CREATED:
                    return "created";
                case STARTED:
                    return "started";
                case RESUMED:
                    return "resumed";
                case PAUSED:
                    return "paused";
                case STOPPED:
                    return "stopped";
                case DESTROYED:
                    return "destroyed";
                case PRE_CREATED:
                    return "pre_created";
                case POST_CREATED:
                    return "post_created";
                case PRE_STARTED:
                    return "pre_started";
                case POST_STARTED:
                    return "post_started";
                case PRE_RESUMED:
                    return "pre_resumed";
                case POST_RESUMED:
                    return "post_resumed";
                case SAVE_INSTANCE_STATE:
                    return "save_instance_state";
            }

            return super.toString();
        }

        /**
         * "Activity" followed by the stage in CamelCase, for example SAVE_INSTANCE_STATE gives
         * "ActivitySaveInstanceState".
         */
        @SuppressWarnings("unused")
        @NonNull
        public String getEventName() {
            switch (this) {
                case CREATED:
                    return "ActivityCreated";
                case STARTED:
                    return "ActivityStarted";
                case RESUMED:
                    return "ActivityResumed";
                case PAUSED:
                    return "ActivityPaused";
                case STOPPED:
                    return "ActivityStopped";
                case DESTROYED:
                    return "ActivityDestroyed";
                case PRE_CREATED:
                    return "ActivityPreCreated";
                case POST_CREATED:
                    return "ActivityPostCreated";
                case PRE_STARTED:
                    return "ActivityPreStarted";
                case POST_STARTED:
                    return "ActivityPostStarted";
                case PRE_RESUMED:
                    return "ActivityPreResumed";
                case POST_RESUMED:
                    return "ActivityPostResumed";
                case SAVE_INSTANCE_STATE:
                    return "ActivitySaveInstanceState";
            }

            return super.toString();
        }
    }

    /**
     * Listener for lifecycle events. dispatchToListeners calls only the four-argument form, so an
     * implementation that overrides just the three-argument form still receives every event
     * through the default method.
     */
    public interface ActivityEventRunnable {
        void run(@NonNull EventType eventType, @NonNull Activity activity, @Nullable Bundle state);

        /**
         * Called with the ELAPSED_REALTIME_NANOS timestamp captured at the moment the callback fired.
         * Default implementation ignores the timestamp and delegates to the 3-parameter overload.
         */
        default void run(@NonNull EventType eventType,
                         @NonNull Activity activity,
                         @Nullable Bundle state,
                         long elapsedRealtimeNanos) {
            // The timestamp is dropped here; override the four-argument form to receive it.
            run(eventType, activity, state);
        }
    }

    /**
     * Receives changes of the per-display top activity. currentActivity is null when the top
     * activity was removed, and previousActivity is null when the display had none or its activity
     * was already garbage collected. For lifecycle-driven changes it runs synchronously while the
     * tracker's lock is held.
     */
    public interface TopActivityChangeListener {
        void onTopActivityChanged(int displayId,
                                  @Nullable Activity currentActivity,
                                  @Nullable Activity previousActivity);
    }

    // Singleton instance
    private static volatile JalvibexTrackerActivity instance;

    /**
     * Guards both WeakHashMaps, the registration flag and lazy creation of the top-activity
     * listener set; WeakHashMap is not thread-safe, so every read and write of those maps goes
     * through this lock.
     */
    private final Object lock = new Object();
    /**
     * Display id to a weak reference to the activity most recently started or resumed on that
     * display. Weak references let a destroyed activity be collected even if its removal was
     * skipped, so readers must handle a reference whose get() returns null.
     */
    private final ConcurrentHashMap<Integer, WeakReference<Activity>> activityByDisplay = new ConcurrentHashMap<>();

    // Top activities found via reflection, per display
    private final ConcurrentHashMap<Integer, WeakReference<Activity>> topActivityByDisplay = new ConcurrentHashMap<>();

    // Stored when reflection found no activity for a display
    private static final WeakReference<Activity> NO_REFLECTED_ACTIVITY = new WeakReference<>(null);

    // Activity -> timestamp of the last start/resume
    private final WeakHashMap<Activity, Long> startedActivities = new WeakHashMap<>();
    /**
     * Same as startedActivities but for RESUMED; entries leave on PAUSED, STOPPED or DESTROYED.
     */
    private final WeakHashMap<Activity, Long> resumedActivities = new WeakHashMap<>();
    /**
     * Created lazily in addTopActivityChangeListener and published through this volatile field.
     * CopyOnWriteArraySet lets notification iterate while listeners are added or removed, and
     * ignores a listener added twice.
     */
    private volatile CopyOnWriteArraySet<TopActivityChangeListener> topActivityListeners;

    // Lazy initialization helper for reflection
    private TopActivityFinder topActivityFinder;

    /**
     * Becomes true only once the callbacks are actually registered with an Application; read
     * outside the lock as a fast path and checked again inside it.
     */
    private boolean callbacksRegistered;

    /**
     * Every callback captures elapsedRealtimeNanos first, so all events derived from one platform
     * callback share the same timestamp.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_CREATED, activity, savedInstanceState, monotonicTimestamp);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();

                    // Below API 29 the platform never calls onActivityPreCreated or
                    // onActivityPostCreated, so PRE_CREATED and POST_CREATED are sent here around
                    // CREATED; from API 29 on they arrive through their own callbacks and sending
                    // them here would duplicate them.
                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_CREATED, activity, savedInstanceState, monotonicTimestamp);
                    }

                    JalvibexTrackerActivity.this.dispatchEvent(EventType.CREATED, activity, savedInstanceState, monotonicTimestamp);

                    // Synthesized after CREATED with the same timestamp, for the same reason as
                    // the PRE_ event above.
                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_CREATED, activity, savedInstanceState, monotonicTimestamp);
                    }
                }

                @Override
                public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_CREATED, activity, savedInstanceState, monotonicTimestamp);
                }

                @Override
                public void onActivityPreStarted(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_STARTED, activity, null, monotonicTimestamp);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();

                    // Same API-level split as onActivityCreated: PRE_STARTED and POST_STARTED are
                    // synthesized only when the platform does not deliver them itself.
                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_STARTED, activity, null, monotonicTimestamp);
                    }

                    JalvibexTrackerActivity.this.dispatchEvent(EventType.STARTED, activity, null, monotonicTimestamp);

                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_STARTED, activity, null, monotonicTimestamp);
                    }
                }

                @Override
                public void onActivityPostStarted(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_STARTED, activity, null, monotonicTimestamp);
                }

                @Override
                public void onActivityPreResumed(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_RESUMED, activity, null, monotonicTimestamp);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();

                    // Same split for PRE_RESUMED and POST_RESUMED.
                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.PRE_RESUMED, activity, null, monotonicTimestamp);
                    }

                    JalvibexTrackerActivity.this.dispatchEvent(EventType.RESUMED, activity, null, monotonicTimestamp);

                    if (!JalvibexTrackerActivity.isPrePostCallbacksAvailable()) {
                        JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_RESUMED, activity, null, monotonicTimestamp);
                    }
                }

                @Override
                public void onActivityPostResumed(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.POST_RESUMED, activity, null, monotonicTimestamp);
                }

                // PAUSED, STOPPED, SAVE_INSTANCE_STATE and DESTROYED have no pre or post stages in
                // EventType, so these callbacks dispatch a single event on every API level.
                @Override
                public void onActivityPaused(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.PAUSED, activity, null, monotonicTimestamp);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.STOPPED, activity, null, monotonicTimestamp);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    // outState is passed through as the event's bundle, so listeners receive the
                    // same Bundle object the platform is saving into.
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.SAVE_INSTANCE_STATE, activity, outState, monotonicTimestamp);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    final long monotonicTimestamp = SystemClock.elapsedRealtimeNanos();
                    JalvibexTrackerActivity.this.dispatchEvent(EventType.DESTROYED, activity, null, monotonicTimestamp);
                }
            };

    // Private constructor for singleton
    private JalvibexTrackerActivity() {
        // May leave callbacksRegistered false when the Application is not yet known; getInstance
        // checks the flag again on every call.
        registerLifecycleCallbacks();
        // Only REMOVED display events are acted on, see onDisplayEvent.
        JalvibexTrackerDisplay.getInstance().addListener(this::onDisplayEvent);
    }

    /**
     * Gets the singleton instance of JalvibexTrackerActivity
     *
     * @return The singleton instance
     */
    @NonNull
    public static JalvibexTrackerActivity getInstance() {
        // Double-checked locking on the volatile instance field, so after the first call no lock
        // is taken here.
        if (instance == null) {
            synchronized (JalvibexTrackerActivity.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerActivity();
                }
            }
        }

        // Retries registration on each call until an Application is available; after that the flag
        // short-circuits.
        if (!instance.callbacksRegistered) {
            instance.registerLifecycleCallbacks();
        }

        return instance;
    }

    /**
     * Gathers all top activities from the UI tracker.
     */
    @Nullable
    public static List<Activity> gatherTopActivities() {
        // Returns null rather than an empty list when the UI tracker has no root views or none of
        // them qualifies.
        final List<View> rootViews = JalvibexTrackerUI.getInstance().getRootViews();
        if (rootViews == null) {
            return null;
        }

        Set<Activity> topActivities = null;
        for (View rootView : rootViews) {
            // Only attached, VISIBLE root views whose activity is neither finishing nor destroyed
            // count. The HashSet collapses an activity that owns several root views into one
            // entry, and the resulting order is unspecified.
            if (rootView.isAttachedToWindow() && rootView.getVisibility() == View.VISIBLE) {
                final Activity activity = UIUtils.findActivity(rootView);
                if (activity != null && !activity.isFinishing()) {
                    if (!activity.isDestroyed()) {
                        if (topActivities == null) {
                            topActivities = new HashSet<>();
                        }

                        topActivities.add(activity);
                    }
                }
            }
        }

        if (topActivities == null || topActivities.isEmpty()) {
            return null;
        }

        return new ArrayList<>(topActivities);
    }

    /**
     * Each listener's Throwable is logged and swallowed, so one failing listener neither stops the
     * others nor propagates into the platform lifecycle callback.
     */
    private void dispatchToBoundListeners(EventType eventType, Activity activity, Bundle bundle,
                                          long monotonicNs) {
        if (!hasBoundListeners()) {
            return;
        }

        for (ActivityEventRunnable listener : getBoundListeners()) {
            if (listener != null) {
                try {
                    listener.run(eventType, activity, bundle, monotonicNs);
                } catch (Throwable ex) {
                    JalvibexLogger.e("JalvibexTrackerActivity", "Listener exception", ex);
                }
            }
        }
    }

    private void dispatchToListeners(EventType eventType, Activity activity, Bundle bundle,
                                     long monotonicNs) {
        // Bound listeners always receive an event before the general listeners do.
        dispatchToBoundListeners(eventType, activity, bundle, monotonicNs);

        if (!hasListeners()) {
            return;
        }

        for (ActivityEventRunnable listener : getListeners()) {
            if (listener != null) {
                try {
                    listener.run(eventType, activity, bundle, monotonicNs);
                } catch (Throwable ex) {
                    JalvibexLogger.e("JalvibexTrackerActivity", "Listener exception", ex);
                }
            }
        }
    }

    /**
     * Replaces the display's entry and notifies with the previous activity. Example: A is recorded
     * on display 0 and B then resumes there, so listeners get (0, B, A). STARTED followed by
     * RESUMED for the same activity records it twice, but the second notification is suppressed
     * because current and old are the same object.
     */
    private void recordTopActivity(Activity activity) {
        final int displayId = DisplayUtils.getDisplayIdOrDefaultId(activity);
        WeakReference<Activity> oldActivityRef = activityByDisplay.get(displayId);
        final Activity oldActivity = oldActivityRef != null ? oldActivityRef.get() : null;
        activityByDisplay.put(displayId, new WeakReference<>(activity));
        notifyTopActivityChanged(displayId, activity, oldActivity);
    }

    /**
     * Removes the entry only when it still points at this activity. Example: B resumes on display
     * 0 before A stops; the entry is already B, so A's STOPPED leaves it alone and no notification
     * is sent.
     */
    private void removeTopActivity(Activity activity) {
        final int displayId = DisplayUtils.getDisplayIdOrDefaultId(activity);
        WeakReference<Activity> currentActivityRef = activityByDisplay.get(displayId);
        if (currentActivityRef != null && currentActivityRef.get() == activity) {
            // Skip removal during configuration changes.
            if (activity.isChangingConfigurations()) {
                return;
            }
            activityByDisplay.remove(displayId);
            notifyTopActivityChanged(displayId, null, activity);
        }
    }

    /**
     * The identity check covers both the same activity recorded again and null replacing null.
     */
    private void notifyTopActivityChanged(int displayId,
                                          Activity currentActivity,
                                          Activity oldActivity) {
        if (currentActivity == oldActivity) {
            return;
        }

        // Reads the volatile field once so the null check and the iteration use the same set.
        final CopyOnWriteArraySet<TopActivityChangeListener> listeners = topActivityListeners;
        if (listeners == null) {
            return;
        }

        if (!listeners.isEmpty()) {
            for (TopActivityChangeListener listener : listeners) {
                listener.onTopActivityChanged(displayId, currentActivity, oldActivity);
            }
        }
    }

    /**
     * Map timestamps come from TimeUtils.monotonicWallTimeMillis, while listeners get the
     * nanosecond value captured in the callback. State is updated under the lock before listeners
     * run, so a listener querying this tracker already sees the new state; the lifecycle listeners
     * themselves run outside the lock.
     */
    private void dispatchEvent(EventType eventType, Activity activity, Bundle bundle,
                               long monotonicNs) {
        final long now = TimeUtils.monotonicWallTimeMillis();

        synchronized (lock) {
            switch (eventType) {
                // STARTED also records the top activity, so an activity that is started but not
                // yet resumed already counts as top for its display.
                case STARTED:
                    startedActivities.put(activity, now);
                    recordTopActivity(activity);
                    break;

                case RESUMED:
                    resumedActivities.put(activity, now);
                    recordTopActivity(activity);
                    break;

                case PAUSED:
                    resumedActivities.remove(activity);
                    break;

                // Only STARTED, RESUMED, PAUSED, STOPPED and DESTROYED change state; every other
                // event is just forwarded.
                case STOPPED:
                case DESTROYED:
                    startedActivities.remove(activity);
                    resumedActivities.remove(activity);
                    removeTopActivity(activity);
                    break;
            }
        }

        dispatchToListeners(eventType, activity, bundle, monotonicNs);
    }

    /**
     * Returns without setting the flag when no Application is available, which is what lets later
     * callers retry. The flag is set under the lock before registering, so concurrent callers
     * cannot register the callbacks twice.
     */
    private void registerLifecycleCallbacks() {
        if (this.callbacksRegistered) {
            return;
        }

        synchronized (lock) {
            if (this.callbacksRegistered) {
                return;
            }

            final Application application = JalvibexContextProvider.getApplication();
            if (application == null) {
                return;
            }

            this.callbacksRegistered = true;
            application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }

    /**
     * Only the lifecycle map is cleared for a removed display; any reflection result cached in
     * topActivityByDisplay for that id stays.
     */
    private void onDisplayEvent(JalvibexTrackerDisplay.EventType eventType, int displayId, Display display) {
        if (eventType == JalvibexTrackerDisplay.EventType.REMOVED) {
            activityByDisplay.remove(displayId);
        }
    }

    /**
     * Checks if pre/post callbacks are available on this device
     *
     * @return true if device supports pre/post lifecycle callbacks (API 29+)
     */
    public static boolean isPrePostCallbacksAvailable() {
        // Build.VERSION_CODES.Q is API level 29, the first level with the pre and post lifecycle
        // callbacks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Order matters: callbacks are registered first, then each physical display is asked for its
     * top activity, which with an empty lifecycle map falls through to reflection, and the result
     * is recorded through setTopActivity. Root views are scanned only as a last resort.
     */
    @Override
    public void initialize() {
        registerLifecycleCallbacks();

        // get display-bound top activities from already opened windows
        final List<Display> displays = JalvibexTrackerDisplay.getInstance().getCurrentPhysicalDisplays();
        for (Display display : displays) {
            final Activity topActivity = getTopActivity(display.getDisplayId());
            if (topActivity != null) {
                setTopActivity(topActivity);
            }
        }
        // With no display information, only the default display is queried; setTopActivity ignores
        // a null result.
        if (displays.isEmpty()) {
            // Check default display only if displays info is not available
            setTopActivity(getTopActivity());
        }
        displays.clear();

        // Runs only when neither lifecycle events nor reflection recorded anything;
        // recordTopActivity files each gathered activity under its own display id.
        if (activityByDisplay.isEmpty()) {
            final List<Activity> topActivities = gatherTopActivities();
            if (topActivities != null) {
                for (Activity activity : topActivities) {
                    setTopActivity(activity);
                }
            }
        }
    }

    /**
     * Gets the top activity for a specific display
     *
     * @param displayId The display ID
     * @return The top activity for the display, or null
     */
    @Nullable
    public Activity getTopActivity(int displayId) {
        // Lookup order is the lifecycle map, then a cached reflection result that is still alive,
        // then a fresh reflection lookup. Example: nothing recorded for display 2 and no cache
        // entry, so reflection runs once and its answer, or the sentinel, is cached for later
        // calls.
        final WeakReference<Activity> activityRef = activityByDisplay.get(displayId);
        final Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            return activity;
        }

        // return top activity by reflection
        final WeakReference<Activity> fallbackRef = topActivityByDisplay.get(displayId);
        final Activity fallbackActivity = fallbackRef != null ? fallbackRef.get() : null;
        if (fallbackActivity != null && !fallbackActivity.isFinishing() && !fallbackActivity.isDestroyed()) {
            return fallbackActivity;
        }

        // reflection was already tried for this display
        if (fallbackRef == NO_REFLECTED_ACTIVITY) {
            return null;
        }
        // The cached activity was collected, finishing or destroyed; the two-argument remove
        // deletes only this exact reference, leaving any entry another thread has stored since.
        if (fallbackRef != null) {
            topActivityByDisplay.remove(displayId, fallbackRef);
        }

        // The finder and its reflective lookups are created only on the first lookup that needs
        // them.
        if (topActivityFinder == null) {
            topActivityFinder = new TopActivityFinder();
        }

        final Activity reflectionActivity = topActivityFinder.findTopActivityForDisplay(displayId);
        final WeakReference<Activity> reflectionRef = reflectionActivity != null
                ? new WeakReference<>(reflectionActivity) : NO_REFLECTED_ACTIVITY;
        // Both branches store the result only when the display has no entry yet; if another thread
        // stored one first, that entry stays cached, though this call still returns its own
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            topActivityByDisplay.putIfAbsent(displayId, reflectionRef);
        } else {
            synchronized (topActivityByDisplay) {
                if (!topActivityByDisplay.containsKey(displayId)) {
                    topActivityByDisplay.put(displayId, reflectionRef);
                }
            }
        }

        return reflectionActivity;
    }

    /**
     * Gets the top activity for the default display
     *
     * @return The top activity for the default display, or null
     */
    @Nullable
    public Activity getTopActivity() {
        // Uses the display id reported by DisplayUtils as the default.
        return getTopActivity(DisplayUtils.getDefaultDisplayId());
    }

    /**
     * Gets all tracked top activities (across all displays)
     *
     * @return List of all top activities
     */
    @NonNull
    public List<Activity> getAllTopActivities() {
        // Builds a fresh list from the lifecycle map only; reflection results are not included,
        // collected references are skipped, and order follows the map's iteration.
        final List<Activity> activities = new ArrayList<>(activityByDisplay.size());

        for (WeakReference<Activity> activityRef : activityByDisplay.values()) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                activities.add(activity);
            }
        }

        return activities;
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public JalvibexTrackerActivity addTopActivityChangeListener(@Nullable TopActivityChangeListener listener) {
        // A null listener is ignored; the instance is returned for chaining.
        if (listener == null) {
            return this;
        }

        if (topActivityListeners == null) {
            synchronized (lock) {
                if (topActivityListeners == null) {
                    topActivityListeners = new CopyOnWriteArraySet<>();
                }
            }
        }

        topActivityListeners.add(listener);

        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public JalvibexTrackerActivity removeTopActivityChangeListener(@Nullable TopActivityChangeListener listener) {
        // Does nothing when no listener was ever added, since the set does not exist yet.
        if (topActivityListeners != null && listener != null) {
            topActivityListeners.remove(listener);
        }
        return this;
    }

    @SuppressWarnings("unused")
    @NonNull
    public JalvibexTrackerActivity removeAllTopActivityChangeListeners() {
        if (topActivityListeners != null) {
            topActivityListeners.clear();
        }
        return this;
    }

    /**
     * Checks if a specific activity is currently started
     *
     * @param activityClass The activity class to check
     * @return true if an activity of the specified class is started
     */
    @SuppressWarnings("unused")
    public boolean isActivityStarted(@NonNull Class<? extends Activity> activityClass) {
        // The weak map is checked and iterated only under lock.
        synchronized (lock) {
            // isInstance means subclasses of activityClass also match. Keys whose activity was
            // collected are dropped by WeakHashMap, and the null check skips any key seen as null
            // during iteration.
            if (!startedActivities.isEmpty()) {
                for (Activity activity : startedActivities.keySet()) {
                    if (activity != null && activityClass.isInstance(activity)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a specific activity is currently running (alias for isActivityStarted)
     *
     * @param activityClass The activity class to check
     * @return true if an activity of the specified class is running
     */
    @SuppressWarnings("unused")
    public boolean isActivityRunning(@NonNull Class<? extends Activity> activityClass) {
        return isActivityStarted(activityClass);
    }

    /**
     * Checks if a specific activity is currently resumed (visible)
     *
     * @param activityClass The activity class to check
     * @return true if an activity of the specified class is resumed
     */
    @SuppressWarnings("unused")
    public boolean isActivityResumed(@NonNull Class<? extends Activity> activityClass) {
        // Same matching as isActivityStarted, applied to resumed activities.
        synchronized (lock) {
            if (!resumedActivities.isEmpty()) {
                for (Activity activity : resumedActivities.keySet()) {
                    if (activity != null && activityClass.isInstance(activity)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a specific activity is currently visible (resumed)
     *
     * @param activityClass The activity class to check
     * @return true if an activity of the specified class is visible
     */
    @SuppressWarnings("unused")
    public boolean isActivityVisible(@NonNull Class<? extends Activity> activityClass) {
        return isActivityResumed(activityClass);
    }

    /**
     * Gets the count of currently started activities
     *
     * @return Number of started activities
     */
    @SuppressWarnings("unused")
    public int getStartedActivitiesCount() {
        // Counts the entries the weak map still holds; activities that were collected without a
        // STOPPED or DESTROYED event drop out on their own.
        synchronized (lock) {
            return startedActivities.size();
        }
    }

    /**
     * Gets the count of currently resumed activities
     *
     * @return Number of resumed activities
     */
    @SuppressWarnings("unused")
    public int getResumedActivitiesCount() {
        synchronized (lock) {
            return resumedActivities.size();
        }
    }

    /**
     * Checks if there are any started activities
     *
     * @return true if there are started activities
     */
    @SuppressWarnings("unused")
    public boolean hasStartedActivities() {
        synchronized (lock) {
            return !startedActivities.isEmpty();
        }
    }

    /**
     * Checks if there are any resumed activities
     *
     * @return true if there are resumed activities
     */
    @SuppressWarnings("unused")
    public boolean hasResumedActivities() {
        synchronized (lock) {
            return !resumedActivities.isEmpty();
        }
    }

    /**
     * Checks if there are any running activities (alias for hasStartedActivities)
     *
     * @return true if there are running activities
     */
    @SuppressWarnings("unused")
    public boolean hasRunningActivities() {
        return hasStartedActivities();
    }

    /**
     * Checks if there are any visible activities (alias for hasResumedActivities)
     *
     * @return true if there are visible activities
     */
    @SuppressWarnings("unused")
    public boolean hasVisibleActivities() {
        return hasResumedActivities();
    }

    /**
     * Gets the timestamp when an activity was started
     *
     * @param activity The activity to check
     * @return Timestamp in milliseconds, or null if not started
     */
    @Nullable
    public Long getActivityStartTimestamp(@Nullable Activity activity) {
        // Returns the TimeUtils.monotonicWallTimeMillis value stored at the last STARTED event, or
        // null when the activity was never started, has stopped or was destroyed.
        if (activity == null) {
            return null;
        }

        synchronized (lock) {
            return this.startedActivities.get(activity);
        }
    }

    /**
     * Manually sets the top activity for the activity's display
     * This can be used to force update the tracked activity
     *
     * @param activity The activity to set as top
     */
    public void setTopActivity(@Nullable Activity activity) {
        // Finishing or destroyed activities are rejected. Unlike the lifecycle path, this records
        // without taking the lock, and top-activity listeners are notified synchronously on the
        // caller's thread.
        if (activity == null) {
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        recordTopActivity(activity);
    }

    /**
     * Looks up the activity records held by android.app.ActivityThread in its mActivities field.
     * The field handles are resolved once and reused, and failureCount stops all further attempts
     * after five failures.
     */
    private static final class TopActivityFinder {
        private Class activityThreadClass;
        private Field activityField;
        private Field pausedField;
        private Field activitiesField;
        private int failureCount = 0;

        public TopActivityFinder() {
            try {
                // If any step fails, the fields stay null and findTopActivityForDisplay returns
                // null on every call.
                this.activityThreadClass = Class.forName("android.app.ActivityThread");
                this.activitiesField = activityThreadClass.getDeclaredField("mActivities");
                this.activitiesField.setAccessible(true);
            } catch (Throwable ex) {
                JalvibexLogger.e("TopActivityReflectionHelper", "Failed to initialize reflection helper for top activity tracker", ex);
            }
        }

        /**
         * Returns the first record on displayId whose paused flag is false; otherwise the last
         * paused one on that display. Example: for display 0 and records [X paused on 0, Y running
         * on 1, Z paused on 0], X and then Z become the fallback, so Z is returned. Any Throwable
         * counts as a failure and returns null, discarding the fallback.
         */
        private Activity findTopActivityInRecords(Collection entries, int displayId) {
            if (entries == null || entries.isEmpty()) {
                return null;
            }

            Activity fallbackActivity = null;

            try {
                for (Object entry : entries) {
                    final Class<?> entryClass = entry.getClass();
                    // Resolved from the class of the first record and reused for every later
                    // record and call.
                    if (activityField == null) {
                        try {
                            activityField = JalvibexReflectionProvider.getDeclaredField(entryClass, "activity");
                            activityField.setAccessible(true);
                        } catch (NoSuchFieldException ex) {
                            // the record class has no field named "activity"
                            JalvibexLogger.e("TopActivityReflectionHelper",
                                    "No 'activity' field found in ActivityRecord", ex);
                        }
                    }

                    // When the lookup failed, every record is skipped and null is returned; the
                    // lookup is attempted again on the next call because the field is still null.
                    if (activityField == null) {
                        continue;
                    }

                    final Activity activity = (Activity) activityField.get(entry);
                    if (activity == null) {
                        continue;
                    }

                    // Records whose activity has no display cannot be matched to displayId and are
                    // skipped.
                    final Display activityDisplay = DisplayUtils.getDisplay(activity);
                    if (activityDisplay == null) {
                        continue;
                    }

                    if (activityDisplay.getDisplayId() != displayId) {
                        continue;
                    }

                    // Unlike activityField, a failed lookup here is not caught locally; it reaches
                    // the outer catch and counts toward failureCount.
                    if (pausedField == null) {
                        pausedField = JalvibexReflectionProvider.getDeclaredField(entryClass, "paused");
                        pausedField.setAccessible(true);
                    }

                    final boolean paused = pausedField.getBoolean(entry);
                    if (paused) {
                        fallbackActivity = activity;
                        continue;
                    }

                    return activity;
                }
            } catch (Throwable ex) {
                JalvibexLogger.e("TopActivityReflectionHelper", "Failed to find top activity via reflection", ex);
                failureCount++;

                return null;
            }

            // Checks the fallback's display again through getDisplayIdOrDefaultId before returning
            // it.
            if (fallbackActivity != null && DisplayUtils.getDisplayIdOrDefaultId(fallbackActivity) == displayId) {
                return fallbackActivity;
            }

            return null;
        }

        /**
         * Returns null without trying when the constructor could not resolve ActivityThread or
         * mActivities.
         */
        public Activity findTopActivityForDisplay(int displayId) {
            if (activityThreadClass == null || activitiesField == null) {
                return null;
            }

            // Failures from both methods share this counter; once it reaches five, reflection is
            // never attempted again by this finder.
            if (failureCount >= 5) {
                return null;
            }

            try {
                // currentActivityThread is static, so it is invoked with a null receiver.
                final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

                Collection entries = null;
                Object mActivities = activitiesField.get(activityThread);
                // Handles mActivities held as either an ArrayMap or a HashMap; any other type
                // leaves entries null, and findTopActivityInRecords then returns null without
                // counting a failure.
                if (mActivities instanceof ArrayMap) {
                    ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
                    if (activities != null) {
                        entries = activities.values();
                    }

                } else if (mActivities instanceof HashMap) {
                    HashMap activities = (HashMap) activitiesField.get(activityThread);
                    if (activities != null) {
                        entries = activities.values();
                    }
                }

                return findTopActivityInRecords(entries, displayId);
            } catch (Throwable ex) {
                JalvibexLogger.e("TopActivityReflectionHelper", "Failed to find top activity via reflection", ex);
                failureCount++;

                return null;
            }
        }
    }
}
