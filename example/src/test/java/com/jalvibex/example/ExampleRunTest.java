package com.jalvibex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.shared.util.TimeUtils;
import com.jalvibex.library.ui.BugReportingActivity;
import com.jalvibex.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the stub server: launch (from the Application),
 * the session created on the server, the activity tracked, a report sent from the report screen,
 * pause/resume, stop, relaunch, and an empty token refused. Prints what the server received. Views are
 * drawn in the native graphics mode, as on a device (its image decoding needs the core's --add-opens flags).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** Runs the main looper for about ms with the clock keeping up with the wall clock, as the core's tests do. */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            long behind = System.currentTimeMillis() - TimeUtils.monotonicWallTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, behind)));
        }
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

        // the report screen opens over the app and what the user types reaches the server
        Jalvibex.showReportDialog();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle(50);
            started = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        }
        assertNotNull("the report screen was not started", started);
        ActivityController<BugReportingActivity> report = Robolectric.buildActivity(BugReportingActivity.class, started).setup();
        ((TextView) report.get().findViewById(ViewIds.summary)).setText("Sent from the example");
        report.get().findViewById(ViewIds.positiveButton).performClick();
        for (int i = 0; i < 200 && server.requests("POST", "/api/v1/issues").isEmpty(); i++) {
            idle(100);
        }
        assertTrue(server.describe(), server.requests("POST", "/api/v1/issues").get(0).bodyText().contains("\"summary\":\"Sent from the example\""));
        report.pause().stop().destroy();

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
