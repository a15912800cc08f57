/*
 * Runs periodic thread-leak checks while detection is enabled and turns each leak it finds into an
 * asynchronous error report. start builds a JvmThreadLeakMonitor whose callback is
 * dispatchThreadLeakReport, then schedules runCheck on a pool thread. Each run hands a fresh
 * snapshot of thread counts per normalized name to that monitor. Leaks come back through the
 * callback and are built into a report on a separate pool task. start and stop write the two
 * volatile fields, pool threads read mMonitor, and stop clears both fields so any later run does
 * nothing.
 */
package com.jalvibex.library.leak.detection;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderControllingOption;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderName;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionProviderBase;
import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.common.LeakReportBuilder;
import com.jalvibex.library.leak.thread.JvmThreadLeakMonitor;
import com.jalvibex.library.leak.thread.ThreadSnapshot;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Detects thread leaks (a thread type whose live count keeps growing) and reports
 * each confirmed leak as an error report. Controlled by the
 * {@code com.jalvibex.option.detect.thread_leaks} option.
 *
 * <p>Every {@value #CHECK_INTERVAL_MS} ms a pool-thread task snapshots all live
 * threads grouped by normalized name and feeds the snapshot to a
 * {@link JvmThreadLeakMonitor}, which decides what counts as a leak.
 */
@JalvibexDetectionProviderName("thread_leak")
@JalvibexDetectionProviderControllingOption("com.jalvibex.option.detect.thread_leaks")
public final class JalvibexDetectionThreadLeak extends JalvibexDetectionProviderBase {

    private static final String TAG = "JalvibexDetectionThreadLeak";

    /**
     * Passed as both time arguments of the schedule call, so each is 30 * 1000 = 30 000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 30 * 1000L;

    private volatile ScheduledFuture<?> mCheckFuture;
    private volatile JvmThreadLeakMonitor mMonitor;

    public JalvibexDetectionThreadLeak(@NonNull JalvibexDetectionDataHandler dataHandler) {
        super(dataHandler);
    }

    @Override
    public void start(@NonNull final OptionsContainer optionsContainer, long currentTime) {
        super.start(optionsContainer, currentTime);

        // When the base class reports not started or disabled, no monitor or task is created and
        // both fields keep their current values.
        if (!isStarted() || !isEnabled()) {
            return;
        }

        try {
            // The monitor is created before the task is scheduled so that the first run already
            // finds it.
            mMonitor = new JvmThreadLeakMonitor(this::dispatchThreadLeakReport);

            mCheckFuture = JalvibexHandlerWrapper.scheduleOnPoolThread(this::runCheck,
                    CHECK_INTERVAL_MS,
                    CHECK_INTERVAL_MS,
                    TimeUnit.MILLISECONDS);
        } catch (Throwable exception) {
            // Errors are logged and not rethrown. If scheduling fails, mMonitor stays set but no
            // check runs.
            JalvibexLogger.e(TAG, "Failed to start thread-leak detection", exception);
        }
    }

    @Override
    public void stop(long currentTime, boolean needCancelPendingJobs) {
        super.stop(currentTime, needCancelPendingJobs);

        if (mCheckFuture != null) {
            // Passing false lets a check that is already running finish instead of being
            // interrupted. Clearing the field lets a later start schedule a new task.
            mCheckFuture.cancel(false);
            mCheckFuture = null;
        }

        // Any run that fires after this returns at the null check in runCheck.
        mMonitor = null;
    }

    private void runCheck() {
        // The volatile field is read only once, so a concurrent stop cannot null it between the
        // check and the update call.
        final JvmThreadLeakMonitor monitor = mMonitor;
        if (monitor == null) {
            return;
        }

        try {
            monitor.update(ThreadSnapshot.snapshotByGroup());
        } catch (Throwable exception) {
            JalvibexLogger.e(TAG, "Thread-leak check failed", exception);
        }
    }

    // Reports are built and dispatched on a pool thread.
    private void dispatchThreadLeakReport(@NonNull final LeakInfo info) {
        // Keeps report building out of the monitor's update loop, which is what calls this method.
        JalvibexHandlerWrapper.runOnPoolThread(() -> doDispatchThreadLeakReport(info));
    }

    @VisibleForTesting
    /*test*/ JvmThreadLeakMonitor getMonitorForTest() {
        return mMonitor;
    }

    @VisibleForTesting
    /*test*/ void doDispatchThreadLeakReport(@NonNull LeakInfo info) {
        try {
            final ReportingRequest reportingRequest = createErrorReport();
            // The request is opened asynchronously, and LeakReportBuilder fills it only after a
            // successful open.
            if (reportingRequest.open(false /* sync */)) {
                LeakReportBuilder.populate(reportingRequest, info);

                handleReportingRequest(false /* sync */, reportingRequest);
            } else {
                JalvibexLogger.w(TAG, "Failed to open thread-leak reporting request");
                // A request that failed to open is completed as cancelled rather than left
                // pending.
                reportingRequest.complete(true /* cancel */);
            }
        } catch (Throwable exception) {
            JalvibexLogger.e(TAG, "Failed to dispatch thread-leak report", exception);
        }
    }
}
