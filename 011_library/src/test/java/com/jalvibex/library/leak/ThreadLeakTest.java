package com.jalvibex.library.leak;

import static org.junit.Assert.assertEquals;

import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.thread.JvmThreadLeakMonitor;
import com.jalvibex.library.leak.thread.ThreadSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A thread type that keeps growing over three snapshots, by eight or more, is one thread leak. */
@RunWith(RobolectricTestRunner.class)
public class ThreadLeakTest {

    @Test
    public void growingThreadTypeIsReportedOnce() throws Exception {
        List<LeakInfo> reported = new ArrayList<>();
        JvmThreadLeakMonitor monitor = new JvmThreadLeakMonitor(reported::add);
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        try {
            for (int round = 0; round < 4; round++) {
                for (int i = 0; i < (round == 0 ? 1 : 3); i++) {
                    Thread thread = new Thread(() -> {
                        try {
                            release.await();
                        } catch (InterruptedException ignored) {
                        }
                    }, "leaky-worker-" + threads.size());
                    thread.start();
                    threads.add(thread);
                }
                monitor.update(ThreadSnapshot.snapshotByGroup());
            }
            monitor.update(ThreadSnapshot.snapshotByGroup());
        } finally {
            release.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
        }
        assertEquals(1, reported.size());
        assertEquals("Thread leak: leaky-worker-#", reported.get(0).summary);
        assertEquals("9 leaked thread(s) in group 'leaky-worker-#' (growing)", reported.get(0).message);
    }
}
