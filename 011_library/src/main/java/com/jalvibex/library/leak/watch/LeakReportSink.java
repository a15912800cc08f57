package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;

import com.jalvibex.library.leak.common.LeakInfo;

/**
 * Receives each newly seen signature once, on the thread that called checkAndReport.
 */
@FunctionalInterface
public interface LeakReportSink {

    void report(@NonNull LeakInfo info);
}
