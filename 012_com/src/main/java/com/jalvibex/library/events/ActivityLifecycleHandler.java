/*
 * Tracks the app's activities: it passes each lifecycle callback on to an optional delegate,
 * counts started and resumed instances per activity class, and feeds traces and events to the
 * core's event recorder. Start and stop keep the started counts. When those counts drop to zero, a
 * task scheduled one second later records a backgrounded state unless an activity has started in
 * the meantime. The next start cancels that task or waits for it to finish, then decides whether
 * to record a return to the foreground. Resume records the current view, the window's secure flag
 * and its rotation animation, and a nested helper combines that flag with a list of secure class
 * names to report whether a secure activity is showing. Each change to the secure list or the
 * started set also records a capture trace whose value follows the core's secure mode.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.EventRecorder;
import com.jalvibex.library.EventRecorder.AppState;
import com.jalvibex.library.EventRecorder.RecordingState;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ui.BugReportingActivity;
import com.jalvibex.library.ui.EditScreenshotActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.jalvibex.library.events.SystemTraces.APP_STATE;
import static com.jalvibex.library.events.SystemTraces.CAPTURE;
import static com.jalvibex.library.events.SystemTraces.CURRENT_VIEW;

 public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks, EventsCollector, ActivityLifecycleInfoProvider {
    private final static String sLogTag = ActivityLifecycleHandler.class.getSimpleName();
    private final static boolean sIsVerbose = false;

    /**
     * Used both as the delay before the background check runs and as the amount its timestamp is
     * moved back, so the recorded time lands near the moment the last activity stopped.
     */
    private final static int APP_IN_BACKGROUND_TIMEOUT_MS = 1000;

    private final Object mInBackgroundSyncObject = new Object();

    /**
     * Latest trace per key (APP_STATE, CURRENT_VIEW), updated even while paused and returned by
     * getEventsState.
     */
    private final ConcurrentHashMap<String, TraceEvent> mLastEventsMap = new ConcurrentHashMap<>();
    /**
     * Keyed by activity class name, with the number of started instances of that class as the
     * value; a key is removed when its count reaches zero, so an empty map means nothing is
     * started. Example: two MainActivity instances started give MainActivity -> 2.
     */
    private final ConcurrentHashMap<String, Integer> mStartedActivitiesToInstanceCountMap = new ConcurrentHashMap<>();
    /**
     * Same scheme for resumed instances; only its emptiness is read, by hasResumedActivities.
     */
    private final ConcurrentHashMap<String, Integer> mResumedActivitiesToInstanceCountMap = new ConcurrentHashMap<>();

    private final EventRecorder mEventsManager;

    private final SecurityHelper mSecurityHelper = new SecurityHelper();

    private Application.ActivityLifecycleCallbacks mCallbacks;

    /**
     * Gates only the lifecycle general events and the CURRENT_VIEW trace sent to the recorder;
     * counters, delegate forwarding, app state traces and capture traces keep running while
     * paused.
     */
    private boolean mIsActive;

    /**
     * Background check from the last time the started map emptied; it is never reset to null, so
     * once set, every later start goes through the cancel-and-wait path.
     */
    private ScheduledFuture mAppInBackgroundFuture;

    /**
     * Window rotation animation of the last resumed activity; stays 0 on API levels below 18,
     * where it is not read.
     */
    private int mLastActivityRotationAnimationType;

    /**
     * Weak, so this handler does not keep a resumed activity alive; read and written only under
     * mResumedActivitySyncObject.
     */
    private WeakReference<Activity> mResumedActivity;

    private final Object mResumedActivitySyncObject = new Object();

    public ActivityLifecycleHandler() {
        mIsActive = true;
        mEventsManager = JalvibexCore.getInstance().getEventRecorder();
    }

    public void setCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public Application.ActivityLifecycleCallbacks getCallbacks() {
        return mCallbacks;
    }

    /**
     * Changing the list invalidates the helper's cached result, then records a fresh capture trace
     * right away.
     */
    public void addSecureActivity(String activityClassName) {
        mSecurityHelper.addSecureActivity(activityClassName);

        mEventsManager.addSystemTrace(CAPTURE, getCaptureTraceEvent());
    }

    public void removeSecureActivity(String activityClassName) {
        mSecurityHelper.removeSecureActivity(activityClassName);

        mEventsManager.addSystemTrace(CAPTURE, getCaptureTraceEvent());
    }

    public boolean isSecureActivity(String className) {
        return mSecurityHelper.isSecureActivity(className);
    }

     /**
      * Sums instance counts over all classes, e.g. {A:2, B:1} gives 3; null values are skipped.
      */
     @Override
     public int getStartedActivitiesCount() {
         int count = 0;
         for ( Integer val : mStartedActivitiesToInstanceCountMap.values() ) {
             if ( val != null ) {
                 count += val;
             }
         }

         return count;
     }

     @Override
     public boolean hasResumedActivities() {
         return !mResumedActivitiesToInstanceCountMap.isEmpty();
     }

    @Override
    public boolean isSecureActivityResumed() {
        return mSecurityHelper.isSecureActivityShown();
    }

    @Override
    public int getLastActivityRotationAnimationType() {
        return mLastActivityRotationAnimationType;
    }

    @Override
    public boolean isInMultiWindowMode() {
        // Activity.isInMultiWindowMode exists only from API 24.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
            return false;
        }

        Activity activity = getResumedActivity();
        // Also false when no activity has been resumed yet or the weak reference has been cleared.
        if ( activity == null ) {
            return false;
        }

        return activity.isInMultiWindowMode();
    }

    @Override
    public boolean areSendBundleActivitiesStarted() {
        // Matching is by exact class name, so subclasses of these two library screens do not
        // count.
        return mStartedActivitiesToInstanceCountMap.containsKey(BugReportingActivity.class.getName()) ||
                mStartedActivitiesToInstanceCountMap.containsKey(EditScreenshotActivity.class.getName());
    }

     @Override
     public <T extends Activity> boolean isActivityStarted(Class<T> activityClass) {
         return mStartedActivitiesToInstanceCountMap.containsKey(activityClass.getName());
     }

     @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if ( mCallbacks != null ) {
            mCallbacks.onActivityCreated(activity, savedInstanceState);
        }

        if ( mIsActive ) {
            // The activity's local class name travels as the event's name parameter.
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityCreated.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before the delegate runs, so the started map and the capture trace already
        // include this activity when the delegate is called.
        addActivityToStarted(activity);

        if ( mCallbacks != null ) {
            mCallbacks.onActivityStarted(activity);
        }

        final TraceEvent goToForegroundEvent = new TraceEvent(System.currentTimeMillis());
        goToForegroundEvent.value = AppState.Foreground.toString();
        // The foreground state is stored locally on every start, even when nothing is sent to the
        // recorder below.
        mLastEventsMap.put(APP_STATE, goToForegroundEvent);

        // Only entered once a background check has been scheduled; on the very first start no
        // foreground trace or become-active event is recorded here.
        if ( mAppInBackgroundFuture != null ) {
            // false lets a check that is already running finish instead of interrupting it.
            mAppInBackgroundFuture.cancel(false);

            // we have to ensure the background task is really cancelled or finished
            // before checking the last app state
            try {
                // Returns at once if the task finished, blocks while it runs, and throws
                // CancellationException if it was cancelled before running; every outcome is
                // ignored.
                mAppInBackgroundFuture.get();
            } catch ( Exception e ) {
                // do nothing
            }

            final Object lastValue = mEventsManager.getSystemTraceValue(APP_STATE);
            // A missing value or Background means the app was last reported as backgrounded, so a
            // Foreground trace and a become-active event are recorded and the event time is saved
            // in core state. If the check was cancelled before running, no Background was
            // recorded, and nothing is sent unless the recorder has no APP_STATE yet.
            if ( lastValue == null || lastValue.toString().equals(AppState.Background.toString()) ) {
                LogWrapper.debug(sLogTag, "onGoToForeground");

                mEventsManager.addSystemTrace(APP_STATE, goToForegroundEvent);

                final GeneralEvent event = new GeneralEvent().withName(SystemEvents.UIApplicationDidBecomeActiveNotification.toString());
                mEventsManager.addSystemGeneralEvent(event, true);

                JalvibexCore.getInstance().state.setLastAppGoToForegroundTimestamp(event.timestamp);
            }
        }

        if ( mIsActive ) {
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityStarted.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

     @Override
     public void onActivityResumed(Activity activity) {
         // Saved first, so isInMultiWindowMode sees the new activity.
         synchronized (mResumedActivitySyncObject) {
             mResumedActivity = new WeakReference<>(activity);
         }

         // A resume for a class with no recorded start runs the full start handling first,
         // including the count, foreground detection, the started event and forwarding
         // onActivityStarted to the delegate.
         if ( !mapContainsActivity(activity, mStartedActivitiesToInstanceCountMap) ) {
             onActivityStarted(activity);
         }

         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
             mLastActivityRotationAnimationType = activity.getWindow().getAttributes().rotationAnimation;
         }

         // FLAG_SECURE is read on each resume and not cleared on pause, so it reflects the most
         // recently resumed window.
         updateSecurityActivityResumed(activity);

         addActivityToMap(activity, mResumedActivitiesToInstanceCountMap);

         if ( mCallbacks != null ) {
             mCallbacks.onActivityResumed(activity);
         }

         final TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis());
         traceEvent.value = activity.getLocalClassName();
         // Kept locally even while paused, but sent to the recorder only while active.
         mLastEventsMap.put(CURRENT_VIEW, traceEvent);

         if ( mIsActive ) {
             mEventsManager.addSystemTrace(CURRENT_VIEW, traceEvent);
             mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityResumed.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
         }
     }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the resumed count changes; the weak reference to the resumed activity is left as it
        // is.
        removeActivityFromMap(activity, mResumedActivitiesToInstanceCountMap);

        if ( mCallbacks != null ) {
            mCallbacks.onActivityPaused(activity);
        }

        if ( mIsActive ) {
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityPaused.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Counted before the delegate runs and before the emptiness check below.
        removeActivityFromStarted(activity);

        if ( mCallbacks != null ) {
            mCallbacks.onActivityStopped(activity);
        }

        // Each stop that leaves nothing started schedules a new check and overwrites the reference
        // to the previous one.
        if ( mStartedActivitiesToInstanceCountMap.isEmpty() ) {
            mAppInBackgroundFuture = JalvibexCore.getInstance().getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (mInBackgroundSyncObject) {
                        LogWrapper.debug(sLogTag, "onGoToBackground");

                        // Rechecked under the lock because cancel(false) does not stop a check
                        // that is already running; if an activity started during the delay,
                        // nothing is recorded.
                        if ( !mStartedActivitiesToInstanceCountMap.isEmpty() ) {
                            return;
                        }

                        // Backdated by the delay, e.g. a check running at 5000 ms stamps both the
                        // Background trace and the enter-background event with 4000.
                        final long timestamp = System.currentTimeMillis() - APP_IN_BACKGROUND_TIMEOUT_MS;
                        final TraceEvent goToBackgroundEvent = new TraceEvent(timestamp);
                        goToBackgroundEvent.value = AppState.Background.toString();
                        mLastEventsMap.put(APP_STATE, goToBackgroundEvent);

                        mEventsManager.addSystemTrace(APP_STATE, goToBackgroundEvent);
                        mEventsManager.addSystemGeneralEvent(new GeneralEvent(timestamp).withName(SystemEvents.UIApplicationDidEnterBackgroundNotification.toString()), false);
                    }
                }
            }, APP_IN_BACKGROUND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }

        if ( mIsActive ) {
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityStopped.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if ( mCallbacks != null ) {
            mCallbacks.onActivitySaveInstanceState(activity, outState);
        }

        if ( mIsActive ) {
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivitySaveInstanceState.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if ( mCallbacks != null ) {
            mCallbacks.onActivityDestroyed(activity);
        }

        if ( mIsActive ) {
            mEventsManager.addSystemGeneralEvent(SystemEvents.ActivityDestroyed.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void pause() {
        // Only flips the flag; nothing missed while paused is replayed on resume.
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        // Copies the local map into a new HashMap the caller may change, then adds a capture trace
        // computed now.
        final HashMap<String, TraceEvent> result = new HashMap<>(mLastEventsMap.size());
        for ( Map.Entry<String, TraceEvent> item : mLastEventsMap.entrySet() ) {
            result.put(item.getKey(), item.getValue());
        }

        result.put(CAPTURE, getCaptureTraceEvent());

        return result;
    }

    private void addActivityToStarted(Activity activity) {
        addActivityToMap(activity, mStartedActivitiesToInstanceCountMap);
        // The started set changed, so the cached secure-started result must be recomputed.
        mSecurityHelper.invalidate();

        mEventsManager.addSystemTrace(CAPTURE, getCaptureTraceEvent());
    }

    private boolean mapContainsActivity(Activity activity, Map<String, Integer> map) {
        final String key = activity.getClass().getName();
        return map.containsKey(key);
    }

    private void addActivityToMap(Activity activity, Map<String, Integer> map) {
        final String key = activity.getClass().getName();
        // A missing key starts at 1; an existing count goes up by one.
        if ( !map.containsKey(key) ) {
            map.put(key, 1);
        } else {
            Integer oldValue = map.get(key);
            map.put(key, oldValue + 1);
        }
    }

    private void removeActivityFromStarted(Activity activity) {
        removeActivityFromMap(activity, mStartedActivitiesToInstanceCountMap);
        mSecurityHelper.invalidate();

        // This capture trace is stamped one millisecond in the past, e.g. 1999 when the clock
        // reads 2000.
        mEventsManager.addSystemTrace(CAPTURE, getCaptureTraceEvent(System.currentTimeMillis() - 1));
    }

    private void removeActivityFromMap(Activity activity, Map<String, Integer> map) {
        final String key = activity.getClass().getName();
        // Unknown keys are ignored, so an unmatched stop or pause never creates a count; a count
        // of 1 removes the key instead of storing 0, which the isEmpty checks rely on.
        if ( !map.containsKey(key) ) {
            return;
        }

        Integer oldValue = map.get(key);
        if ( oldValue == 1 ) {
            map.remove(key);
        } else {
            map.put(key, oldValue - 1);
        }
    }

    private void updateSecurityActivityResumed(Activity activity) {
        final int flags = activity.getWindow().getAttributes().flags;
        mSecurityHelper.setSecureByFlagActivityResumed((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        mEventsManager.addSystemTrace(CAPTURE, getCaptureTraceEvent());
    }

    private TraceEvent getCaptureTraceEvent() {
        return getCaptureTraceEvent(System.currentTimeMillis());
    }

    private TraceEvent getCaptureTraceEvent(long timestamp) {
        // Paused when the core reports secure mode, Active otherwise; the secure activity list
        // held here is not consulted.
        return new TraceEvent(timestamp).withValue(JalvibexCore.getInstance().isSecureMode() ? RecordingState.Paused.toString() : RecordingState.Active.toString());
    }

     private Activity getResumedActivity() {
         synchronized (mResumedActivitySyncObject) {
             return mResumedActivity == null ? null : mResumedActivity.get();
         }
     }

    /**
     * Caches whether any registered secure class name has a started instance; the cache is
     * computed only inside isSecureActivityShown, which holds the helper's lock.
     */
    private class SecurityHelper {
        /**
         * A plain list, so adding a name twice stores it twice, and one remove drops only the
         * first copy.
         */
        private final List<String> mSecureActivityClassNameList = new ArrayList<>();

        private boolean mIsResultValid;
        private boolean mIsSecureActivityStarted;
        private boolean mIsSecureByFlagActivityResumed;

        synchronized void invalidate() {
            mIsResultValid = false;
        }

        synchronized void setSecureByFlagActivityResumed(boolean isResumed) {
            mIsSecureByFlagActivityResumed = isResumed;
        }

        synchronized boolean isSecureActivityShown() {
            // True if the last resumed window had FLAG_SECURE or any listed class is started.
            return mIsSecureByFlagActivityResumed || isSecureActivityStarted();
        }

        synchronized void addSecureActivity(String className) {
            mSecureActivityClassNameList.add(className);
            invalidate();
        }

        synchronized void removeSecureActivity(String className) {
            mSecureActivityClassNameList.remove(className);
            invalidate();
        }

        synchronized boolean isSecureActivity(String className) {
            return mSecureActivityClassNameList.contains(className);
        }

        private boolean isSecureActivityStarted() {
            if ( !mIsResultValid ) {
                // Compares the list with a snapshot of the started class names, e.g. list
                // [SecureA] and started {Main, SecureA} gives true; recomputed only after
                // invalidate.
                mIsSecureActivityStarted = !Collections.disjoint(mSecureActivityClassNameList, new ArrayList<>(((AbstractMap<String, Integer>) mStartedActivitiesToInstanceCountMap).keySet()));
                mIsResultValid = true;
            }

            return mIsSecureActivityStarted;
        }
    }

}
