/*
 * Scheduler-side step of the background check, which only posts a BackgroundCheckRunnable for the
 * same tracker to the main thread.
 */
package com.jalvibex.library;

class BackgroundCheckTask implements Runnable {
    final ActivityTracker2 tracker;

    BackgroundCheckTask(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override // java.lang.Runnable
    public void run() {
        ThreadUtils.postToMainThread(new BackgroundCheckRunnable(this));
    }
}
