package com.jalvibex.library.leak.deep;

import android.app.job.JobParameters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.common.LeakReportBuilder;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.jobs.BackgroundJob;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.File;

/**
 * Job-based continuation of deferred deep leak analysis.
 *
 * <p>Receives the path of a stripped hprof via a {@link PersistableBundle}, runs the
 * Shark heap analysis on it, reports the results and always deletes the file.
 */
public class DeepAnalysisTask extends BackgroundJob {

    private static final String TAG = "DeepAnalysisTask";

    /**
     * Dumper that never dumps. The orchestrator is handed an existing stripped file, so no new
     * dump is taken here.
     */
    private static final HeapDumper NO_DUMP = outFile -> false;

    /** Best-effort delete; logs but never throws. */
    private static void deleteQuietly(@NonNull File file) {
        try {
            // The exists check keeps the missing-file path from also logging a failed delete.
            if (file.exists() && !file.delete()) {
                JalvibexLogger.w(TAG, "Could not delete stripped hprof: " + file.getName());
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Error deleting stripped hprof", t);
        }
    }

    @Override
    public JobResult run(@NonNull JobParameters params) {
        // getExtras may be null; fromPersistableBundle turns that, or a bundle without a path,
        // into null.
        return runWithParams(DeepAnalysisParams.fromPersistableBundle(params.getExtras()));
    }

    @VisibleForTesting
    JobResult runWithParams(@Nullable DeepAnalysisParams p) {
        if (p == null) {
            // With no valid params there is no file path to clean up, so the job simply ends.
            return JobResult.SUCCESS;
        }
        // Built before the try so the finally block can delete the file on every path.
        final File hprof = new File(p.strippedHprofPath);
        try {
            if (!hprof.exists()) {
                JalvibexLogger.w(TAG, "Stripped hprof missing; skipping deep analysis");
                return JobResult.SUCCESS;
            }

            // Run the analysis only when this process carries an app token;
            // otherwise there is no identity to report under.
            final String token = appToken();
            if (token == null || token.isEmpty()) {
                JalvibexLogger.w(TAG, "No app token in this process; dropping deep report");
                return JobResult.SUCCESS;
            }
            analyze(p, hprof);
        } catch (Throwable t) { // preserve the never-crash rule
            JalvibexLogger.e(TAG, "Deferred deep analysis failed", t);
        } finally {
            // ALWAYS delete the stripped hprof (success, drop, or failure).
            deleteQuietly(hprof);
        }
        // Every path reports SUCCESS; drops and failures are only logged.
        return JobResult.SUCCESS;
    }

    /**
     * Run the Shark walk and dispatch deep reports. Overridable for tests.
     */
    @VisibleForTesting
    void analyze(@NonNull DeepAnalysisParams p, @NonNull File hprof) {
        // No in-process dump here: the stripped hprof already exists.
        new DeepLeakOrchestrator(
                NO_DUMP, createAnalyzer(), createSink(), hprof, p.mode, /*exclusions*/ null)
                .analyzeStrippedAndReport(hprof, p.leakKeys, p.snapshot);
    }

    @NonNull
    @VisibleForTesting
    LeakAnalyzer createAnalyzer() {
        return new SharkLeakAnalyzer();
    }

    @NonNull
    @VisibleForTesting
    DeepLeakOrchestrator.DeepReportSink createSink() {
        return new DeferredReportSink();
    }

    /**
     * This process's app token, or {@code null} when none is set. Overridable seam
     * for tests; production reads the token from {@link JalvibexEnvironment}.
     */
    @Nullable
    @VisibleForTesting
    String appToken() {
        return JalvibexEnvironment.getInstance().getAppToken();
    }

    /**
     * Sink that populates an error report with the leak info and the memory-leak
     * bundle and schedules its processing.
     */
    private static final class DeferredReportSink implements DeepLeakOrchestrator.DeepReportSink {
        @Override
        public void reportDeep(@NonNull LeakInfo info, @NonNull String deepBundleJson) {
            try {
                final ReportingRequest request = JalvibexIssueReportingCoordinator.createErrorReport();
                if (request.open(false)) {
                    LeakReportBuilder.populate(request, info);
                    LeakReportBuilder.attachMemoryLeakBundle(request, deepBundleJson);
                    if (!request.scheduleProcessing()) {
                        JalvibexLogger.w(TAG, "Failed to schedule deferred deep leak report");
                        // A request that opened but could not be scheduled is completed here
                        // rather than left open.
                        request.complete(true);
                    }
                } else {
                    JalvibexLogger.w(TAG, "Failed to open deferred deep leak reporting request");
                    request.complete(true);
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to dispatch deferred deep leak report", t);
            }
        }
    }
}
