package com.jalvibex.library.ui;

import static com.jalvibex.library.LaunchTestSupport.awaitStarted;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.shareFirstApplicationCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.ResourceIds;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.contracts.options.Options;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report screen opened by Jalvibex.showReportDialog() after launch: what the user types is sent to
 * the server, less the screenshot once the user removed it; with a required summary, an empty one shows
 * the screen's message and sends nothing. A shake
 * (launch's detector) and the TRIGGER_REPORT broadcast (the triggers coordinator) open it too. The lifecycle
 * listener hears the screen shown once; a setting given by its contracts Options constant takes effect.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;
    // Issues and bundles that earlier tests left on the server.
    private int seen;
    private int seenBundles;
    private ActivityController<BugReportingActivity> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public ReportScreenTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // an unfinished upload would hold back the next test's sends
        idle(1000);
        Jalvibex.stop();
    }

    private void launch(HashMap<String, Object> options) throws Exception {
        seen = server.requests("POST", "/api/v1/issues").size();
        seenBundles = server.requests("PUT", "/bundles/").size();
        Application app = RuntimeEnvironment.getApplication();
        options.put("endpoint", server.url());
        Jalvibex.launch(app, "report-token", options);
        shareFirstApplicationCallbacks(app);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
    }

    private BugReportingActivity openReportScreen(boolean summaryRequired) throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.ReportSummaryRequired, summaryRequired);
        // the contracts Options constant of the setting works as its launch option does
        options.put(Options.ReportingUILabelsEnabled, true);
        launch(options);

        Jalvibex.showReportDialog();
        screen = Robolectric.buildActivity(BugReportingActivity.class, awaitStarted(BugReportingActivity.class)).setup();
        return screen.get();
    }

    @Test
    public void typedReportArrivesOnTheServer() throws Exception {
        List<LifecycleEventTypes> heard = new CopyOnWriteArrayList<>();
        Jalvibex.setLifecycleEventsListener(heard::add);
        BugReportingActivity screen = openReportScreen(false);
        for (int i = 0; i < 100 && !heard.contains(LifecycleEventTypes.AfterReportShown); i++) {
            idle(50);
        }
        assertEquals(heard.toString(), 1, Collections.frequency(heard, LifecycleEventTypes.AfterReportShown));
        assertEquals(heard.toString(), 1, Collections.frequency(heard, LifecycleEventTypes.BeforeReportShown));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.labels).getVisibility());
        ((TextView) screen.findViewById(ViewIds.summary)).setText("Login button does nothing");
        ((TextView) screen.findViewById(ViewIds.description)).setText("Tapped it twice");
        ((TextView) screen.findViewById(ViewIds.labels)).setText("login, ui");
        screen.findViewById(ViewIds.severityHigh).performClick();
        screen.findViewById(ViewIds.positiveButton).performClick();

        List<StubServer.Request> issues = awaitIssues(1, 20000);
        assertEquals(server.describe(), 1, issues.size());
        String body = issues.get(0).bodyText();
        assertTrue(body, body.contains("\"summary\":\"Login button does nothing\""));
        assertTrue(body, body.contains("\"description\":\"Tapped it twice\""));
        assertTrue(body, body.contains("\"severity\":3"));
        assertTrue(body, body.contains("\"labels\":[\"login\",\"ui\"]"));
        List<StubServer.Request> bundles = server.await("PUT", "/bundles/", seenBundles + 1, 20000);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        assertTrue(bundles.get(seenBundles).zipEntries().containsKey("screenshot.webp"));
    }

    @Test
    public void summaryTypedBeforeLeavingTheScreenIsSent() throws Exception {
        BugReportingActivity screen = openReportScreen(false);
        ((TextView) screen.findViewById(ViewIds.summary)).setText("Typed before leaving");
        // the user leaves the app and comes back: the screen stops and starts again
        this.screen.pause().stop().restart().resume();
        idle(500);
        screen.findViewById(ViewIds.positiveButton).performClick();

        List<StubServer.Request> issues = awaitIssues(1, 20000);
        assertEquals(server.describe(), 1, issues.size());
        assertTrue(issues.get(0).bodyText(), issues.get(0).bodyText().contains("\"summary\":\"Typed before leaving\""));
    }

    @Test
    public void removedScreenshotIsNotSent() throws Exception {
        BugReportingActivity screen = openReportScreen(false);
        idle(500);
        screen.findViewById(ViewIds.removeScreenshot).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.dialogPositiveButton).performClick();
        screen.findViewById(ViewIds.positiveButton).performClick();

        assertEquals(server.describe(), 1, awaitIssues(1, 20000).size());
        List<StubServer.Request> bundles = server.await("PUT", "/bundles/", seenBundles + 1, 20000);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        assertFalse(bundles.get(seenBundles).zipEntries().containsKey("screenshot.webp"));
    }

    @Test
    public void emptyRequiredSummaryShowsTheMessageAndSendsNothing() throws Exception {
        BugReportingActivity screen = openReportScreen(true);
        TextView summary = screen.findViewById(ViewIds.summary);
        ((TextView) screen.findViewById(ViewIds.description)).setText("no summary");
        screen.findViewById(ViewIds.positiveButton).performClick();

        assertEquals(screen.getString(com.jalvibex.library.R.string.jalvibex_report_summary_is_required), String.valueOf(summary.getError()));
        assertTrue(awaitIssues(1, 3000).isEmpty());
    }

    @Test
    public void shakeOpensTheReportScreen() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch(new HashMap<>());
        // about 2 g for 0.3 s
        for (int i = 0; i <= 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0}).setTimestamp(i * 50_000_000L).build());
        }
        awaitStarted(BugReportingActivity.class);
    }

    @Test
    public void broadcastOpensTheReportScreen() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("com.jalvibex.option.reporting.triggers.broadcast", true);
        launch(options);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands a broadcast to a receiver that names a permission only when it is sent with it
        app.sendBroadcast(new Intent("com.jalvibex.intent.action.TRIGGER_REPORT"), app.getPackageName() + ".permission.JALVIBEX_TRIGGER_REPORT");
        awaitStarted(BugReportingActivity.class);
    }

    @Test
    public void uploadFromCodeArrives() throws Exception {
        launch(new HashMap<>());
        Jalvibex.upload("Sent from code", "no screen", IssueSeverity.Critical);
        List<StubServer.Request> issues = awaitIssues(1, 20000);
        assertEquals(server.describe(), 1, issues.size());
        assertTrue(issues.get(0).bodyText(), issues.get(0).bodyText().contains("\"summary\":\"Sent from code\""));
    }

    private List<StubServer.Request> awaitIssues(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<StubServer.Request> found = server.requests("POST", "/api/v1/issues");
        while (found.size() < seen + count && System.currentTimeMillis() < end) {
            idle(100);
            found = server.requests("POST", "/api/v1/issues");
        }
        return found.subList(seen, found.size());
    }
}
