package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

/**
 * Data entry used for synchronization between snapshot requesting and writing the data.
 */
final class CaptureDataEntrySnapshotSync extends JalvibexCaptureDataEntryBase {
    /**
     * Each latch has a count of one, so one countDown releases all waiters. Latches cannot be
     * reset, so each snapshot needs a new instance.
     */
    @NonNull public final CountDownLatch dataWrittenLatch = new CountDownLatch(1);
    @NonNull public final CountDownLatch snapshotReadyLatch = new CountDownLatch(1);
}
