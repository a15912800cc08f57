package com.jalvibex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the stub server: launch (from the Application),
 * the session created on the server, the activity tracked, pause/resume, stop, relaunch, and an
 * empty token refused. Prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000);
        server = new StubServer();
        System.setProperty("jalvibex.endpoint", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.out.println("=== the stub server received ===\n" + server.describe());
        server.close();
    }

    @Test
    public void launchRunsTheSdkAgainstTheStubServer() throws Exception {
        // The Application's onCreate has called Jalvibex.launch.
        assertTrue(Jalvibex.getLaunched());

        // Frame callbacks that post the next frame (the SDK's frame monitor) would make an idle main
        // looper run frames forever; frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<StubServer.Request> sessions = server.await("POST", "/api/v1/sessions", 1, 10000);
        assertFalse("session created on the stub server", sessions.isEmpty());
        assertTrue(sessions.get(0).bodyText().contains(ExampleApplication.APP_TOKEN));
        assertSame("the example activity is tracked", activity.get(), ActivityTracker.getInstance().getCurrentActivity());

        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Jalvibex.pause();
        assertFalse(Jalvibex.isResumed());
        Jalvibex.resume();
        assertTrue(Jalvibex.isResumed());

        Jalvibex.stop();
        assertFalse(Jalvibex.getLaunched());

        Jalvibex.relaunch();
        assertTrue(Jalvibex.getLaunched());

        // An empty token is refused: the SDK is not launched again with it.
        Jalvibex.stop();
        Jalvibex.launch(activity.get().getApplication(), "");
        assertFalse(Jalvibex.getLaunched());
        activity.pause().stop().destroy();
    }
}
