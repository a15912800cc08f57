package com.jalvibex.library.ui;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.awaitStarted;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.shareFirstApplicationCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.R;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.data.IssueSeverity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * After launch: a screenshot the user takes and a tap on the SDK's notification open the report
 * screen; a screenshot drawn on in the editor is sent as drawn; a report made by createReport and
 * sent with upload(ExtendedReport) arrives with what was set on it (no screenshot after setScreenshot(null));
 * the appearance set through getAppearance() shows on the report screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTriggersTest {
    private static StubServer server;
    private int seen;
    private int seenBundles;
    private Activity app;
    private ActivityController<BugReportingActivity> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public ReportTriggersTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        idle(1000);
        Jalvibex.stop();
    }

    private void launch(HashMap<String, Object> options) throws Exception {
        seen = server.requests("POST", "/api/v1/issues").size();
        seenBundles = server.requests("PUT", "/bundles/").size();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions("android.permission.DETECT_SCREEN_CAPTURE", "android.permission.POST_NOTIFICATIONS");
        options.put("endpoint", server.url());
        Jalvibex.launch(application, "triggers-token", options);
        shareFirstApplicationCallbacks(application);
        app = Robolectric.buildActivity(Activity.class).setup().get();
        idle(2000);
    }

    private BugReportingActivity openReportScreen() throws Exception {
        Jalvibex.showReportDialog();
        screen = Robolectric.buildActivity(BugReportingActivity.class, awaitStarted(BugReportingActivity.class)).setup();
        idle(500);
        return screen.get();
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

    private static Bitmap screenshotOf(StubServer.Request bundle) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle.body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("screenshot.webp")) return BitmapFactory.decodeStream(zip);
            }
        }
        throw new AssertionError("no screenshot in the bundle");
    }

    @Test
    public void screenshotOpensTheReportScreen() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.ScreenshotToTrigger, true);
        launch(options);
        // what the system calls on the activity's registered screen capture callbacks when the user takes a screenshot
        Object handler = ReflectionHelpers.getField(app, "mScreenCaptureCallbackHandler");
        assertNotNull("no screen capture callback on the app's activity", handler);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
        awaitStarted(BugReportingActivity.class);
    }

    @Test
    public void notificationOpensTheReportScreen() throws Exception {
        launch(new HashMap<>());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        posted.get(0).contentIntent.send();
        // the proxy finishes in onCreate, so the system destroys it without starting it
        ActivityController<NotificationBugReportProxyActivity> proxy = Robolectric.buildActivity(NotificationBugReportProxyActivity.class, awaitStarted(NotificationBugReportProxyActivity.class)).create();
        assertTrue(proxy.get().isFinishing());
        proxy.destroy();
        screen = Robolectric.buildActivity(BugReportingActivity.class, awaitStarted(BugReportingActivity.class)).setup();
        screen.get().findViewById(ViewIds.positiveButton).performClick();
        String body = awaitIssues(1, 20000).get(0).bodyText();
        assertTrue(body, body.contains("\"type\":\"bar\""));
    }

    @Test
    public void editedScreenshotArrives() throws Exception {
        launch(new HashMap<>());
        app.findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
        BugReportingActivity report = openReportScreen();
        ((TextView) report.findViewById(ViewIds.summary)).setText("Marked the button");
        report.findViewById(ViewIds.editScreenshot).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(EditScreenshotActivity.class.getName(), edit.intent.getComponent().getClassName());
        EditScreenshotActivity editor = Robolectric.buildActivity(EditScreenshotActivity.class, edit.intent).setup().get();
        idle(500);

        // a red stroke across the middle of the screenshot (the "green" control paints 0xfff74f57)
        View container = editor.findViewById(R.id.layout_container);
        ((android.widget.RadioButton) editor.findViewById(R.id.radio_control_green)).setChecked(true);
        int y = container.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x < container.getWidth() - 10; x += 10) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, container.getWidth() - 10, y, 0));
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(report).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        report.findViewById(ViewIds.positiveButton).performClick();
        // the strokes are burned in off the main thread, which posts the send back to it
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", seenBundles + 1);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        Bitmap sent = screenshotOf(bundles.get(seenBundles));
        int red = 0;
        for (int x = 0; x < sent.getWidth(); x++) {
            for (int row = 0; row < sent.getHeight(); row++) {
                int c = sent.getPixel(x, row);
                if (Color.red(c) > 200 && Color.green(c) < 120 && Color.blue(c) < 120) red++;
            }
        }
        assertTrue("no stroke in the sent screenshot", red > sent.getWidth() / 2);
    }

    @Test
    public void canceledStrokeIsNotSent() throws Exception {
        launch(new HashMap<>());
        app.findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
        BugReportingActivity report = openReportScreen();
        report.findViewById(ViewIds.editScreenshot).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(report).getNextStartedActivityForResult();
        ActivityController<EditScreenshotActivity> editing = Robolectric.buildActivity(EditScreenshotActivity.class, edit.intent).setup();
        EditScreenshotActivity editor = editing.get();
        idle(500);

        // a stroke in the upper third that a parent cancels, then a finished one in the lower third
        View container = editor.findViewById(R.id.layout_container);
        ((android.widget.RadioButton) editor.findViewById(R.id.radio_control_green)).setChecked(true);
        long t = SystemClock.uptimeMillis();
        for (int y : new int[] {container.getHeight() / 3, container.getHeight() * 2 / 3}) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            for (int x = 20; x < container.getWidth() - 10; x += 10) {
                container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            int end = y < container.getHeight() / 2 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP;
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, end, container.getWidth() - 10, y, 0));
        }
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(report).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        editing.pause().stop().destroy();

        report.findViewById(ViewIds.positiveButton).performClick();
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", seenBundles + 1);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        Bitmap sent = screenshotOf(bundles.get(seenBundles));
        int upper = 0;
        int lower = 0;
        for (int x = 0; x < sent.getWidth(); x++) {
            for (int row = 0; row < sent.getHeight(); row++) {
                int c = sent.getPixel(x, row);
                if (Color.red(c) > 200 && Color.green(c) < 120 && Color.blue(c) < 120) {
                    if (row < sent.getHeight() / 2) upper++; else lower++;
                }
            }
        }
        assertTrue("no stroke in the sent screenshot", lower > sent.getWidth() / 2);
        assertEquals("the canceled stroke was sent", 0, upper);
    }

    @Test
    public void createdReportUploadArrives() throws Exception {
        launch(new HashMap<>());
        AtomicReference<com.jalvibex.library.attachment.ExtendedReport> created = new AtomicReference<>();
        Jalvibex.createReport(created::set);
        for (int i = 0; i < 100 && created.get() == null; i++) {
            idle(50);
        }
        assertNotNull("createReport gave no report", created.get());
        created.get().setSummary("Made in code");
        created.get().setDescription("with createReport");
        created.get().addLabel("api");
        created.get().setSeverity(IssueSeverity.Blocker);
        created.get().setAttribute("build", "nightly");
        created.get().createAndAddAttachment("made in code".getBytes()).setFileName("code.txt");
        Bitmap drawn = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLUE);
        created.get().setScreenshot(drawn);
        assertTrue(Jalvibex.upload(created.get()));

        List<StubServer.Request> issues = awaitIssues(1, 20000);
        assertEquals(server.describe(), 1, issues.size());
        String body = issues.get(0).bodyText();
        assertTrue(body, body.contains("\"summary\":\"Made in code\""));
        assertTrue(body, body.contains("\"description\":\"with createReport\""));
        assertTrue(body, body.contains("\"labels\":[\"api\"]"));
        assertTrue(body, body.contains("\"severity\":5"));
        List<StubServer.Request> bundles = server.await("PUT", "/bundles/", seenBundles + 1, 20000);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        Map<String, String> entries = bundles.get(seenBundles).zipEntries();
        assertEquals("made in code", entries.get("attachments/code.txt"));
        assertTrue(entries.get("manifest.json"), entries.get("manifest.json").contains("\"build\":\"nightly\""));
        Bitmap sent = screenshotOf(bundles.get(seenBundles));
        assertEquals(entries.keySet().toString(), 40, sent.getWidth());
        assertTrue(Color.blue(sent.getPixel(20, 15)) > 200 && Color.red(sent.getPixel(20, 15)) < 50);

        // a report whose screenshot the app set to null goes without the captured one
        created.set(null);
        Jalvibex.createReport(created::set);
        for (int i = 0; i < 100 && created.get() == null; i++) {
            idle(50);
        }
        created.get().setScreenshot(null);
        assertTrue(Jalvibex.upload(created.get()));
        bundles = awaitRequests(server, "PUT", "/bundles/", seenBundles + 2);
        assertTrue(server.describe(), bundles.size() > seenBundles + 1);
        assertFalse(bundles.get(seenBundles + 1).zipEntries().containsKey("screenshot.webp"));
    }

    @Test
    public void appearanceShowsOnTheReportScreen() throws Exception {
        launch(new HashMap<>());
        Jalvibex.getAppearance().ReportSummaryPlaceholder = "What went wrong?";
        Jalvibex.getAppearance().ReportBackgroundColor = 0xFF102030;
        Jalvibex.getAppearance().ReportActionBarColor = 0xFF405060;
        Jalvibex.getAppearance().ReportActionBarButtonBackgroundClickedColor = 0xFF708090;
        try {
            BugReportingActivity report = openReportScreen();
            assertEquals("What went wrong?", String.valueOf(((TextView) report.findViewById(ViewIds.summary)).getHint()));
            assertEquals(0xFF102030, ((ColorDrawable) report.findViewById(ViewIds.reportRoot).getBackground()).getColor());
            View send = report.findViewById(ViewIds.positiveButton);
            assertEquals(0xFF405060, ((ColorDrawable) ((View) send.getParent()).getBackground()).getColor());
            send.setPressed(true);
            assertEquals(0xFF708090, ((ColorDrawable) send.getBackground().getCurrent()).getColor());
        } finally {
            Jalvibex.getAppearance().ReportSummaryPlaceholder = null;
            Jalvibex.getAppearance().ReportBackgroundColor = null;
            Jalvibex.getAppearance().ReportActionBarColor = null;
            Jalvibex.getAppearance().ReportActionBarButtonBackgroundClickedColor = null;
        }
    }
}
