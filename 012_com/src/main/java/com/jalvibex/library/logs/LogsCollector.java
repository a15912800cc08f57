/*
 * Runs a logcat child process that writes to a file and attaches a LogcatFileObserver to that
 * file. Both are started on the storage worker when resumed and torn down when paused. Process,
 * observer and pending-start state are changed under mSyncObject. mIsActive makes a start task
 * that runs after pause do nothing.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;

public class LogsCollector implements EventsCollector {
    private static final String sLogTag = LogsCollector.class.getSimpleName();
    private final Object mSyncObject = new Object();
    private Process mLogcatProcess;
    private LogcatFileObserver mLogcatFileObserver;
    private Future<?> mStartLogcatListeningFuture;
    private volatile boolean mIsActive;
    private volatile long mStartTimestamp;

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    @Override
    public void pause() {
        synchronized (mSyncObject) {
            if (mStartLogcatListeningFuture != null) {
                // cancel(false) does not interrupt a start task that is already running; that task
                // sees mIsActive false once it holds the lock, and returns.
                mStartLogcatListeningFuture.cancel(false);
                mStartLogcatListeningFuture = null;
            }

            this.mIsActive = false;

            killLogcatProcess();
            stopLogcatFileObserver();
        }
    }

    /**
     * Blocks until the observer's current pass has completed its future; failures and interruption
     * are ignored.
     */
    public void finishCurrentBunchProcessing() {
        if (mLogcatFileObserver != null) {
            Future<?> handleEventFuture = mLogcatFileObserver.getHandleEventFuture();
            if (handleEventFuture != null) {
                try {
                    handleEventFuture.get();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public void resume() {
        synchronized (mSyncObject) {
            this.mIsActive = true;
            // The start task passes this to the new observer, so records logged before this resume
            // are dropped.
            this.mStartTimestamp = System.currentTimeMillis();
            // Only one start is queued at a time, and none while a process is already running.
            if (this.mLogcatProcess == null && this.mStartLogcatListeningFuture == null) {
                this.mStartLogcatListeningFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                startLogcatListening();
                            }
                        }
                );
            }
        }
    }

    private void stopLogcatFileObserver() {
        if (mLogcatFileObserver != null) {
            mLogcatFileObserver.stopWatching();
        }
    }

    private void killLogcatProcess() {
        if (this.mLogcatProcess != null) {
            this.mLogcatProcess.destroy();
            this.mLogcatProcess = null;
        }
    }

    private void startLogcatListening() {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        final String filePath = resourceStore.getLogcatFilePath();

        // A failure to create the file is only logged; the start continues.
        boolean result =  FileUtils.createNewFileSilently(new File(filePath), true);
        if (!result) {
            LogWrapper.warn(sLogTag, "Failed to create logcat file with path [" + filePath + "]", Scope.Generation);
        }

        synchronized (mSyncObject) {
            try {
                // pause may have run between the task's submission and this point.
                if (!this.mIsActive) {
                    return;
                }

                // An earlier start task may already have started a process and observer.
                killLogcatProcess();
                stopLogcatFileObserver();

                mLogcatFileObserver = new LogcatFileObserver(filePath, FileObserver.MODIFY, this.mStartTimestamp);
                mLogcatFileObserver.setRemoveTimestampFromMessage(true);
                // Watching starts before logcat is launched, so its first writes to the file raise
                // MODIFY events.
                mLogcatFileObserver.startWatching();

                char logLevelSymbol = JalvibexEnvironment.getInstance().getGeneralSettings().getMinLogcatLogLevel().getLogcatSymbol();
                // The long format writes a bracketed header line per record with blank lines
                // between records, which is what the observer parses; the filter *:L admits all
                // tags at or above the configured minimum level.
                mLogcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "long", "-f", filePath, "*:" + logLevelSymbol});
            } catch (Exception e) {
                LogWrapper.logException(sLogTag, "Failed to start Logcat process", e, Scope.Generation);
            }

            // Clearing this lets a later resume queue a new start if this one failed to create a
            // process.
            mStartLogcatListeningFuture = null;
        }
    }
}
