package com.jalvibex.library;

import android.app.Activity;

/**
 * Provides current information about lifecycle of the app.  It includes:
 *   1) number of started activities
 *   2) If at least one of the activities was resumed at the moment.
 */
public interface ActivityLifecycleInfoProvider {
    /**
     * Get the number of started activities.
     * @return number of started activities
     */
    int getStartedActivitiesCount();

    /**
     * Determine if there are resumed activities.
     * @return true if there is at least one resumed activity
     */
    boolean hasResumedActivities();

    /**
     * Determine if secure activity is resumed.
     * @return true if there is secure activity.
     */
    boolean isSecureActivityResumed();

    /**
     * Get the last screen orientation used to turn a current activity into an inactive state.
     * Note: if there are no activities started, it is possible to return non-relevant value.
     */
    int getLastActivityRotationAnimationType();

    /**
     * Is it in multi window mode, e.g. when app is running in the left side of screen, whereas
     * right side is occupied by another app.
     * @return true if it is in multi window mode, otherwise false
     */
    boolean isInMultiWindowMode();

    /**
     * Are activities, that can handle bundle with video sessions, started.
     * @return true if there activities, otherwise false
     */
    boolean areSendBundleActivitiesStarted();

    /**
     * Is the given activity started.
     * @param activity to check
     * @param <T> type of activity
     * @return true if it is started, otherwise false
     */
    <T extends Activity> boolean isActivityStarted(Class<T> activity);
}
