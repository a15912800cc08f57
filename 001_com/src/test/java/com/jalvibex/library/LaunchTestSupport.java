package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvibex.library.shared.util.TimeUtils;
import com.jalvibex.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Helpers shared by the core's Robolectric tests that start the SDK with Jalvibex.launch. */
public final class LaunchTestSupport {
    private LaunchTestSupport() {
    }

    /** Before every launch: Robolectric's defaults would stop the SDK or the test. */
    public static void prepareLaunch() {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000);
        // The SDK's frame monitor posts the next frame from each frame; frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    /** prepareLaunch() and a new server for the "endpoint" option, for tests that start one a test. */
    public static StubServer prepareLaunchAndServer() throws IOException {
        prepareLaunch();
        return new StubServer();
    }

    /**
     * Runs the main looper for about ms of real time. Robolectric's clock stands still, so idle() alone never
     * runs what the SDK's other threads post (AsyncTask results, handler posts); here the clock moves with real time.
     */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // it keeps up with the wall clock, as a device's does: the SDK stamps events with both clocks
            long behind = System.currentTimeMillis() - TimeUtils.monotonicWallTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, behind)));
            Thread.sleep(10);
        }
    }

    /** The requests that match, once there are count of them or after about 20 s (uploads run on other threads). */
    public static List<StubServer.Request> awaitRequests(StubServer server, String method, String path, int count)
            throws InterruptedException {
        List<StubServer.Request> found = server.requests(method, path);
        for (int i = 0; i < 200 && found.size() < count; i++) {
            idle(100);
            found = server.requests(method, path);
        }
        return found;
    }

    /** All entries of a report bundle, each as a "name: text" line, for one contains() check over the whole report. */
    public static String zipText(StubServer.Request bundle) throws IOException {
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, String> e : bundle.zipEntries().entrySet()) {
            all.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return all.toString();
    }

    /**
     * The SDK tracks activities through the process's one Application, the first it saw; Robolectric makes a new
     * one for each test, so this hands the test's activity events to the callbacks registered on the first.
     */
    public static void shareFirstApplicationCallbacks(Application app) {
        Application first = JalvibexContextProvider.getApplication();
        if (first != app) {
            for (Application.ActivityLifecycleCallbacks callbacks : ReflectionHelpers.<List<Application.ActivityLifecycleCallbacks>>getField(first, "mActivityLifecycleCallbacks")) {
                app.registerActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    /** The next activity the SDK starts (within about 5 s), which must be of the given class. */
    public static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(activity.getSimpleName() + " was not started", started);
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return started;
    }
}
