package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.leak.MemoryLeakMode;
import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.common.LeakSeverity;
import com.jalvibex.library.leak.common.LeakSeverityClassifier;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.File;
import java.util.Set;

/**
 * Runs a single deep analysis of the current heap: dump -> analyze -> report.
 *
 * <p>Pure orchestration with injected collaborators so it is unit-testable off-device.
 *
 * <p><b>Threading:</b> {@link #analyzeAndReport} is synchronous and meant to be called from a
 * background executor. At most one dump is taken per orchestrator instance.
 *
 * <p><b>Failure semantics:</b> a failed dump or a failed analysis is logged and skipped. Errors
 * while serializing or reporting are propagated after the heap files have been cleaned up.
 *
 * <p>Resource handling:
 * <ul>
 *   <li>The device hprof is deleted immediately after a successful strip.</li>
 *   <li>The stripped heap file is deleted in a {@code finally} after analysis.</li>
 * </ul>
 */
public final class DeepLeakOrchestrator {

    /**
     * Written as the bundle's trigger field for every report from this class, on both the direct
     * and the deferred path.
     */
    private static final String TAG = "DeepLeakOrchestrator";
    private static final String TRIGGER = "retained_threshold";

    /**
     * Sink for the rich deep-leak reports.
     */
    public interface DeepReportSink {
        /**
         * Called once per analyzed leak. Every call for one analysis gets the identical bundle
         * string, so each report carries the full leak list.
         */
        void reportDeep(@NonNull LeakInfo leak, @NonNull String bundleJson);
    }

    @NonNull private final HeapDumper mDumper;
    @NonNull private final LeakAnalyzer mAnalyzer;
    @NonNull private final DeepReportSink mSink;
    @NonNull private final File mHprofFile;
    @NonNull private final MemoryLeakMode mMode;
    @Nullable private final HprofStripper mStripper;

    /** Ensures at most one dump per orchestrator instance. */
    private volatile boolean mDumpedThisSession = false;

    /**
     * Without a stripper, analyzeAndReport analyzes the raw hprof and dumpAndStrip always returns
     * null.
     */
    public DeepLeakOrchestrator(@NonNull HeapDumper dumper,
                                @NonNull LeakAnalyzer analyzer,
                                @NonNull DeepReportSink sink,
                                @NonNull File hprofFile,
                                @NonNull MemoryLeakMode mode) {
        this(dumper, analyzer, sink, hprofFile, mode, null);
    }

    public DeepLeakOrchestrator(@NonNull HeapDumper dumper,
                                @NonNull LeakAnalyzer analyzer,
                                @NonNull DeepReportSink sink,
                                @NonNull File hprofFile,
                                @NonNull MemoryLeakMode mode,
                                @Nullable HprofStripper stripper) {
        mDumper = dumper;
        mAnalyzer = analyzer;
        mSink = sink;
        mHprofFile = hprofFile;
        mMode = mode;
        mStripper = stripper;
    }

    /**
     * Dumps the heap and, if the watched instances are still retained, analyzes + reports them.
     * Only the first call dumps; later calls are no-ops.
     *
     * @param retainedLeakKeys         keys of the watched references confirmed retained
     * @param preDumpSnapshot nullable memory snapshot to attach (may be captured by caller)
     */
    public synchronized void analyzeAndReport(@NonNull Set<String> retainedLeakKeys,
                                              @Nullable MemorySnapshot preDumpSnapshot) {
        if (mDumpedThisSession) {
            return;
        }
        // Set before dumping, so a failed or throwing dump still closes the gate. Another attempt
        // needs a new instance.
        mDumpedThisSession = true;

        File strippedFile = null;
        try {
            boolean dumped = mDumper.dump(mHprofFile);
            if (!dumped) {
                JalvibexLogger.w(TAG, "Heap dump failed; skipping deep analysis");
                return;
            }

            // Stays on the raw hprof when no stripper is wired or when strip returns null.
            File heapFile = mHprofFile;
            if (mStripper != null) {
                strippedFile = mStripper.strip(mHprofFile);
                if (strippedFile != null) {
                    // Strip succeeded: delete the raw device hprof now that only the stripped copy remains.
                    deleteQuietly(mHprofFile);
                    heapFile = strippedFile;
                }
            }

            LeakAnalysis analysis;
            // Throwable is caught so that even an Error from a memory-hungry analyzer is only
            // logged. The finally still removes the heap files.
            try {
                analysis = mAnalyzer.analyze(heapFile, retainedLeakKeys);
            } catch (Throwable t) {
                // Analysis failure is logged and skipped.
                JalvibexLogger.e(TAG, "Heap analysis failed", t);
                return;
            }
            // Nothing retained: no bundle is built and the sink is never called.
            if (analysis.isEmpty()) {
                return;
            }

            // One severity for the whole bundle, computed before any report is sent.
            LeakSeverity severity = topSeverity(analysis);
            String bundle = MemoryLeakBundleSerializer.serializeObjectLeak(
                    mMode, severity, TRIGGER, analysis, preDumpSnapshot);

            // One report per leak, all sharing the same bundle.
            for (AnalyzedLeak leak : analysis.leaks) {
                LeakInfo leakInfo = LeakInfo.forObjectDeep(
                        leak.leakingClass,
                        leak.category,
                        leak.retainedCount,
                        leak.retainedSizeBytes,
                        leak.signature);
                // An exception from the sink stops the remaining reports and propagates after the
                // finally has run.
                mSink.reportDeep(leakInfo, bundle);
            }
        } finally {
            // Runs on every exit, including the early returns. The raw hprof may already be gone
            // after a successful strip, and deleteQuietly's exists check makes that a no-op.
            deleteQuietly(mHprofFile);
            if (strippedFile != null) {
                deleteQuietly(strippedFile);
            }
        }
    }

    /**
     * Dump-and-strip only, without analyzing. Returns {@code null} when the once-per-instance gate
     * is already set, the dump fails, no stripper is wired, or stripping fails (the raw device
     * hprof is never returned).
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Nullable
    public synchronized File dumpAndStrip() {
        if (mDumpedThisSession) {
            return null;
        }
        // Same gate as analyzeAndReport, so the two methods share a single dump per instance.
        mDumpedThisSession = true;

        if (!mDumper.dump(mHprofFile)) {
            JalvibexLogger.w(TAG, "Heap dump failed; skipping deep analysis");
            // Removes any partial file a failed dump left behind.
            deleteQuietly(mHprofFile);
            return null;
        }
        if (mStripper == null) {
            JalvibexLogger.w(TAG, "No hprof stripper; refusing to defer a raw hprof");
            deleteQuietly(mHprofFile);
            return null;
        }
        File strippedFile = mStripper.strip(mHprofFile);
        // The raw hprof is deleted whether or not stripping worked, so callers only ever receive
        // the stripped file.
        deleteQuietly(mHprofFile);
        if (strippedFile == null) {
            JalvibexLogger.w(TAG, "Strip failed; nothing safe to defer");
        }
        // The caller owns the returned file. Passing it to analyzeStrippedAndReport deletes it.
        return strippedFile;
    }

    /**
     * Analyzes an already-stripped hprof and reports the leaks. The file is deleted afterwards
     * whether analysis succeeds, fails, or finds nothing.
     */
    public void analyzeStrippedAndReport(@NonNull File strippedHprof,
                                         @NonNull Set<String> retainedLeakKeys,
                                         @Nullable MemorySnapshot preDumpSnapshot) {
        // Does not check or set the once-per-instance gate, so a file from dumpAndStrip can still
        // be analyzed after the gate is closed.
        try {
            LeakAnalysis analysis;
            try {
                analysis = mAnalyzer.analyze(strippedHprof, retainedLeakKeys);
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Heap analysis failed", t);
                return;
            }
            if (analysis.isEmpty()) {
                return;
            }

            LeakSeverity severity = topSeverity(analysis);
            String bundle = MemoryLeakBundleSerializer.serializeObjectLeak(
                    mMode, severity, TRIGGER, analysis, preDumpSnapshot);
            for (AnalyzedLeak leak : analysis.leaks) {
                LeakInfo leakInfo = LeakInfo.forObjectDeep(
                        leak.leakingClass,
                        leak.category,
                        leak.retainedCount,
                        leak.retainedSizeBytes,
                        leak.signature);
                mSink.reportDeep(leakInfo, bundle);
            }
        } finally {
            deleteQuietly(strippedHprof);
        }
    }

    /** Max severity across all reported leaks — drives the bundle-level {@code severity} field. */
    @NonNull
    private static LeakSeverity topSeverity(@NonNull LeakAnalysis analysis) {
        // The comparison uses declaration order, so LeakSeverity constants must run from mildest
        // to worst. The result is never below FAIR, even with no leaks.
        LeakSeverity worst = LeakSeverity.FAIR;
        for (AnalyzedLeak leak : analysis.leaks) {
            LeakSeverity s = LeakSeverityClassifier.classifyObjectDeep(leak.retainedSizeBytes);
            if (s.ordinal() > worst.ordinal()) {
                worst = s;
            }
        }
        return worst;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void deleteQuietly(@NonNull File file) {
        // Never throws, so cleanup in a finally cannot replace an exception that is already
        // propagating. A missing file is a silent no-op.
        try {
            if (file.exists() && !file.delete()) {
                JalvibexLogger.w(TAG, "Could not delete hprof: " + file.getName());
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Error deleting hprof", t);
        }
    }

    /**
     * Test-only view of the once-per-instance gate.
     */
    @VisibleForTesting
    boolean hasDumpedThisSession() {
        return mDumpedThisSession;
    }
}
