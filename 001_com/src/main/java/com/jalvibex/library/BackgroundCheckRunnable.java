/*
 * Main-thread step of the delayed background check: calls the tracker's onGoToBackground and logs
 * any Exception or OutOfMemoryError instead of throwing.
 */
package com.jalvibex.library;

class BackgroundCheckRunnable implements Runnable {
    final BackgroundCheckTask task;

    BackgroundCheckRunnable(BackgroundCheckTask backgroundCheckTask) {
        this.task = backgroundCheckTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.task.tracker.onGoToBackground();
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(ActivityTracker2.TAG, "Failed to execute mAppInBackgroundFuture.", e);
        }
    }
}
