package com.jalvibex.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;

/**
 * The report screen opened by Jalvibex.showReportDialog() after launch: what the user types is sent to
 * the server; with a required summary, an empty one shows the screen's message and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {
    private final StubServer server;
    private ActivityController<BugReportingActivity> screen;

    public ReportScreenTest() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Jalvibex.stop();
        server.close();
    }

    private BugReportingActivity openReportScreen(boolean summaryRequired) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        options.put(Jalvibex.Option.ReportSummaryRequired, summaryRequired);
        options.put(Jalvibex.Option.ReportLabelsEnabled, true);
        Jalvibex.launch(app, "report-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);

        Jalvibex.showReportDialog();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the report screen was not started", started);
        assertEquals(BugReportingActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(BugReportingActivity.class, started).setup();
        return screen.get();
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void typedReportArrivesOnTheServer() throws Exception {
        BugReportingActivity screen = openReportScreen(false);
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
        assertTrue(body, body.contains("login") && body.contains("ui"));
        assertFalse(server.await("PUT", "/bundles/", 1, 20000).isEmpty());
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
    public void uploadFromCodeArrives() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "report-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);

        Jalvibex.upload("Sent from code", "no screen", IssueSeverity.Critical);
        List<StubServer.Request> issues = awaitIssues(1, 20000);
        assertEquals(server.describe(), 1, issues.size());
        assertTrue(issues.get(0).bodyText(), issues.get(0).bodyText().contains("\"summary\":\"Sent from code\""));
    }

    private List<StubServer.Request> awaitIssues(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<StubServer.Request> found = server.requests("POST", "/api/v1/issues");
        while (found.size() < count && System.currentTimeMillis() < end) {
            idle(100);
            found = server.requests("POST", "/api/v1/issues");
        }
        return found;
    }
}
