package com.jalvibex.library.leak.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexLeakInitProvider;
import com.jalvibex.library.contracts.extensions.Leak;
import com.jalvibex.library.leak.thread.JvmThreadLeakMonitor;
import com.jalvibex.library.leak.thread.ThreadSnapshot;
import com.jalvibex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * After Jalvibex.launch with thread-leak detection on, a thread type that keeps growing over three
 * snapshots, by eight or more, is reported once to the server. The test takes the snapshots that the
 * provider takes every 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadLeakTest {

    @Test
    public void growingThreadTypeIsReportedOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        try (StubServer server = new StubServer()) {
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.url());
            options.put("com.jalvibex.option.detect.thread_leaks", true);
            // The SDK's frame monitor posts a frame from each frame: frames run only as the clock is advanced.
            ShadowChoreographer.setPaused(true);
            Robolectric.setupContentProvider(JalvibexLeakInitProvider.class);
            Jalvibex.launch(RuntimeEnvironment.getApplication(), "thread-token", options);
            Object leak = ReflectionHelpers.callStaticMethod(Class.forName("com.jalvibex.library.JalvibexExtensions"),
                    "getExtension", ReflectionHelpers.ClassParameter.from(Class.class, Leak.class));
            JvmThreadLeakMonitor monitor =
                    ReflectionHelpers.<JalvibexDetectionThreadLeak>getField(leak, "mThreadProvider").getMonitorForTest();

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

            long end = System.currentTimeMillis() + 20000;
            while (server.requests("POST", "/api/v1/issues").isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            List<StubServer.Request> issues = server.requests("POST", "/api/v1/issues");
            assertEquals(server.describe(), 1, issues.size());
            assertTrue(issues.get(0).bodyText(), issues.get(0).bodyText().contains("\"summary\":\"Thread leak: leaky-worker-#\""));
        } finally {
            release.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            Jalvibex.stop();
        }
    }
}
