/*
 * Declares queries on the current activity, lifecycle, foreground, recording and multi-window
 * state, a setter that takes named counter values, and a check for excluded activity classes.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.shared.trackers.JalvibexTrackerUI.MultiWindowMode;

import java.util.List;
import java.util.Map;

public interface ActivityTracker {
    Activity getCurrentActivity();
    boolean isStarted();
    boolean isResumed();
    int getActivityCount();
    boolean isRecording();
    boolean isInForeground();

    MultiWindowMode getMultiWindowMode();

    void setCounters(List<Map.Entry<String, Long>> currentCounters);
    <T extends  Activity> boolean isExcluded(Class<T> clazz);
}
