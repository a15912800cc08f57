/*
 * Interface for querying activities: their count, recording and pause state, ignored classes and
 * the current activity.
 */
package com.jalvibex.library;

import android.app.Activity;

import java.util.List;

public interface ActivityWatcher {
    int getActivityCount();
    boolean isRecording();
    boolean isPaused();
    boolean isIgnored(Class cls);
    Activity getCurrentActivity();
    void setIgnoredActivities(List list);

}
