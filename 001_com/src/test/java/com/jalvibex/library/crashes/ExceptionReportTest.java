package com.jalvibex.library.crashes;

import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handled exceptions, uncaught ones and (with HandleAnr) a blocked main thread after Jalvibex.launch
 * reach the server as error and crash reports, the stack trace in the bundle's crash.json; a handled
 * exception's options (domain, labels, video off) go with its report.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionReportTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;
    // Requests that earlier tests left on the server.
    private int seen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public ExceptionReportTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        // The upload task finishes on the main thread; an unfinished one would hold back the next test's sends.
        idle(1000);
        Jalvibex.stop();
    }

    private void launch(boolean crashReport) throws Exception {
        launch(crashReport, false);
    }

    private void launch(boolean crashReport, boolean handleAnr) throws Exception {
        seen = server.requests().size();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        options.put(Jalvibex.Option.CrashReport, crashReport);
        options.put(Jalvibex.Option.HandleAnr, handleAnr);
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "crash-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
    }

    @Test
    public void loggedExceptionArrivesWithItsStackTrace() throws Exception {
        launch(false);
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setExceptionDomain("Checkout");
        options.setLabels(new ArrayList<>(Arrays.asList("payment", "retry")));
        options.setIncludeVideo(false);
        Jalvibex.logException(new IllegalStateException("x"), options);

        StubServer.Request issue = awaitOne("POST", "/api/v1/issues");
        assertTrue(issue.bodyText(), issue.bodyText().contains("\"type\":\"error\"") && issue.bodyText().contains("\"labels\":[\"payment\",\"retry\"]"));
        StubServer.Request bundle = awaitOne("PUT", "/bundles/");
        String crashJson = zipEntry(bundle, "crash.json");
        assertTrue(crashJson, crashJson.contains("IllegalStateException") && crashJson.contains("loggedExceptionArrivesWithItsStackTrace") && crashJson.contains("Checkout"));
        String manifest = zipEntry(bundle, "manifest.json");
        assertTrue(manifest, manifest.contains("\"no_video_reason\":\"user_disabled\""));
    }

    @Test
    public void wrapperExceptionArrives() throws Exception {
        launch(false);
        // A wrapper (here Unity's adapter) hands over an exception it describes itself.
        CrashInfo.ExceptionInfo info = new CrashInfo.ExceptionInfo();
        info.name = "WrapperError";
        info.reason = "thrown in the wrapper";
        info.frames = new ArrayList<>();
        JalvibexUnityAdapter.logException(info, true);

        String crashJson = zipEntry(awaitOne("PUT", "/bundles/"), "crash.json");
        assertTrue(crashJson, crashJson.contains("WrapperError"));
    }

    @Test
    public void uncaughtExceptionIsSavedAndSent() throws Exception {
        launch(true);
        Thread thread = new Thread(() -> {
            throw new UnsupportedOperationException("uncaught on a worker");
        });
        thread.start();
        thread.join();

        // The crash is saved, not sent, at once; the next send of the queue (here a handled
        // exception's report) takes it along.
        idle(500);
        assertTrue(requests("POST", "/api/v1/issues").isEmpty());
        Jalvibex.logException(new IllegalStateException("next"));
        List<StubServer.Request> issues = awaitCount("POST", "/api/v1/issues", 2);
        assertEquals(server.describe(), 2, issues.size());
        boolean crash = false;
        for (StubServer.Request r : issues) crash |= r.bodyText().contains("\"type\":\"crash\"");
        assertTrue(server.describe(), crash);
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception {
        launch(false, true);
        // The test runs on the main thread: sleeping without idling blocks it past the 5 missed 2 s ticks.
        Thread.sleep(13000);

        String crashJson = zipEntry(awaitOne("PUT", "/bundles/"), "crash.json");
        assertTrue(crashJson, crashJson.contains("AnrError"));
    }

    private StubServer.Request awaitOne(String method, String path) throws InterruptedException {
        List<StubServer.Request> found = awaitCount(method, path, 1);
        assertTrue(server.describe(), !found.isEmpty());
        return found.get(0);
    }

    private List<StubServer.Request> awaitCount(String method, String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        List<StubServer.Request> found = requests(method, path);
        while (found.size() < count && System.currentTimeMillis() < end) {
            idle(100);
            found = requests(method, path);
        }
        return found;
    }

    private List<StubServer.Request> requests(String method, String path) {
        List<StubServer.Request> all = server.requests();
        List<StubServer.Request> found = new ArrayList<>(all.subList(seen, all.size()));
        found.retainAll(server.requests(method, path));
        return found;
    }

    private static String zipEntry(StubServer.Request bundle, String name) throws Exception {
        for (Map.Entry<String, String> e : bundle.zipEntries().entrySet()) {
            if (e.getKey().endsWith(name)) return e.getValue();
        }
        return "";
    }
}
