/*
 * Base class for work run by the job service. A subclass implements run(), and executeAndNotify()
 * dispatches it off the calling thread. Jobs that ask for sequential execution go to one shared
 * handler thread; all others go to a pool thread. When run() returns, the callback receives the
 * parameters and whether the job should be rescheduled.
 */
package com.jalvibex.library.shared.jobs;

import android.app.job.JobParameters;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.common.Callback2;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;

public abstract class BackgroundJob {

    /**
     * Shared by the sequential jobs of every subclass, so they run one after another; it is
     * created lazily with double-checked locking.
     */
    private static volatile Handler sequentialHandler = null;

    public enum JobResult {
        SUCCESS,
        FAILURE,
        SHOULD_RETRY
    }

    private final boolean requiresSequentialExecution;

    protected BackgroundJob() {
        this(false);
    }

    protected BackgroundJob(boolean requiresSequentialExecution) {
        this.requiresSequentialExecution = requiresSequentialExecution;
    }

    public abstract JobResult run(@NonNull JobParameters parameters);

    @NonNull
    protected Handler getSequentialHandler() {
        initSequentialHandler();
        return sequentialHandler;
    }

    final boolean executeAndNotify(JobParameters parameters, Callback2<JobParameters, Boolean> callback) {
        if (requiresSequentialExecution) {
            // Only SHOULD_RETRY maps to true; SUCCESS and FAILURE both report no reschedule.
            JalvibexHandlerWrapper.runOn(getSequentialHandler(), () -> callback.execute(parameters, run(parameters) == JobResult.SHOULD_RETRY));
        } else {
            JalvibexHandlerWrapper.runOnPoolThread(() -> callback.execute(parameters, run(parameters) == JobResult.SHOULD_RETRY));
        }
        // Always true, because the outcome is reported later through the callback.
        return true;
    }

    private static void initSequentialHandler() {
        if (sequentialHandler != null) {
            return;
        }

        synchronized (BackgroundJob.class) {
            if (sequentialHandler == null) {
                sequentialHandler = JalvibexHandlers.createCustomHandler("BGSBackground", true);
            }
        }
    }
}
