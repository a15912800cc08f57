package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.shareFirstApplicationCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.ui.BugReportingActivity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User data set after Jalvibex.launch goes with a report sent from the report screen: the email, the
 * attributes (less cleared ones) and the attachment of the app's provider, with the fields as the
 * report fields filter changed them; an email typed on the screen is the email of the reports that follow;
 * collected data (the modular capture's too) is deleted only once the SDK is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataReportTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;
    private ActivityController<BugReportingActivity> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public UserDataReportTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Jalvibex.setReportFieldsFilter(null);
        Jalvibex.setReportAttachmentsProvider(null);
        Jalvibex.stop();
    }

    private void launch() throws InterruptedException {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Jalvibex.launch(app, "user-token", options);
        shareFirstApplicationCallbacks(app);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
    }

    /** The requests that arrive after the first `seen` ones. */
    private static List<StubServer.Request> await(String method, String path, int seen) throws InterruptedException {
        List<StubServer.Request> found = awaitRequests(server, method, path, seen + 1);
        return found.subList(Math.min(seen, found.size()), found.size());
    }

    @Test
    public void userDataAndFieldsFilterGoWithTheReport() throws Exception {
        launch();
        String deviceId = Jalvibex.getDeviceId();
        Jalvibex.setAttribute("old", 1);
        Jalvibex.clearAllAttributes();
        assertEquals(deviceId, Jalvibex.getDeviceId());
        Jalvibex.setEmail("user@example.org");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.setAttribute("visits", 7);
        Jalvibex.setAttribute("temporary", "gone");
        Jalvibex.clearAttribute("temporary");
        Jalvibex.setReportAttachmentsProvider(report -> {
            ArrayList<CustomAttachment> list = new ArrayList<>();
            list.add(new CustomAttachment("notes").setFileName("notes.txt").setMimeType("text/plain").setDataString("attached notes"));
            return list;
        });
        Jalvibex.setReportFieldsFilter(new ReportFieldsFilter() {
            @Override
            public void addFieldsBeforeReportCreated(ReportFields fields, OnChangeReportFieldsListener listener) {
                fields.setDescription("filled by the filter");
                listener.onChanged(fields);
            }

            @Override
            public void changeFieldsAfterReportCreated(ReportFields fields, OnChangeReportFieldsListener listener) {
                fields.setSummary(fields.getSummary() + " (checked)");
                listener.onChanged(fields);
            }
        });
        Jalvibex.showReportDialog();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(BugReportingActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(BugReportingActivity.class, started).setup();
        BugReportingActivity activity = screen.get();
        assertEquals("filled by the filter", ((TextView) activity.findViewById(ViewIds.description)).getText().toString());
        ((TextView) activity.findViewById(ViewIds.summary)).setText("Typed");
        TextView email = activity.findViewById(ViewIds.userIdentifier);
        assertEquals("user@example.org", email.getText().toString());
        email.setText("typed@example.org");
        int issuesBefore = server.requests("POST", "/api/v1/issues").size();
        int bundlesBefore = server.requests("PUT", "/bundles/").size();
        activity.findViewById(ViewIds.positiveButton).performClick();

        List<StubServer.Request> issues = await("POST", "/api/v1/issues", issuesBefore);
        assertEquals(server.describe(), 1, issues.size());
        String body = issues.get(0).bodyText();
        assertTrue(body, body.contains("\"summary\":\"Typed (checked)\"") && body.contains("\"email\":\"typed@example.org\""));
        List<StubServer.Request> bundles = await("PUT", "/bundles/", bundlesBefore);
        assertEquals(server.describe(), 1, bundles.size());
        Map<String, String> entries = bundles.get(0).zipEntries();
        assertEquals("attached notes", entries.get("attachments/notes.txt"));
        String manifest = entries.get("manifest.json");
        assertTrue(manifest, manifest.contains("\"plan\":\"gold\"") && manifest.contains("\"visits\":7"));
        assertFalse(manifest, manifest.contains("\"temporary\"") || manifest.contains("\"old\""));

        // the email typed on the screen is the core's email, which the reports that follow read
        assertEquals("typed@example.org", Jalvibex.getEmail());
    }

    @Test
    public void deletionWaitsForStopThenEmptiesTheCaptureFolder() throws Exception {
        launch();
        Boolean[] results = new Boolean[2];
        Jalvibex.deleteCollectedDataOnDevice(deleted -> results[0] = deleted);
        Jalvibex.stop();
        Jalvibex.deleteCollectedDataOnDevice(deleted -> results[1] = deleted);
        for (int i = 0; i < 100 && results[1] == null; i++) {
            idle(50);
        }
        assertEquals(Boolean.FALSE, results[0]);
        assertEquals(Boolean.TRUE, results[1]);
        String[] left = new File(JalvibexCore.getInstance().getRecorder().getCapturePath()).list();
        assertEquals(0, left == null ? 0 : left.length);
        // the modular capture's generations (their parts and performance files) go too
        String[] generations = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jalvibex_data/capture/generations").list();
        assertEquals(0, generations == null ? 0 : generations.length);
    }
}
