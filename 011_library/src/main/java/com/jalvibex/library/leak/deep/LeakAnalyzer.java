package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Set;

/**
 * Parses a standard Hprof snapshot and produces structured {@link LeakAnalysis}.
 *
 * <p><b>Threading:</b> implementations may be slow or memory-hungry; callers must invoke from a
 * background executor.
 */
public interface LeakAnalyzer {

    /**
     * Analyzes the supplied hprof and returns retained instances matching {@code leakKeys}.
     *
     * @param hprofFile  the dump produced by {@link HeapDumper#dump(File)}
     * @return {@link LeakAnalysis}; never null. {@link LeakAnalysis#isEmpty()} when nothing
     *         was found — caller should treat as "skip reporting".
     */
    @NonNull
    LeakAnalysis analyze(@NonNull File hprofFile,
                         @NonNull Set<String> leakKeys) throws Exception;
}
