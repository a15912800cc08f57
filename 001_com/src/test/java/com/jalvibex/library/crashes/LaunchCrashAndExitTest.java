package com.jalvibex.library.crashes;

import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A crash within 5 s of launch is sent at the next launch when DetectAppLaunchCrash is on; with
 * DetectAppExit on, a launch in another process than the previous one reports the app exit.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCrashAndExitTest {
    private static StubServer server;
    private int seen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public LaunchCrashAndExitTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        idle(1000);
        Jalvibex.stop();
    }

    private static HashMap<String, Object> options(String option) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        options.put(Jalvibex.Option.CrashReport, true);
        options.put(option, true);
        return options;
    }

    private void launch(String option) throws Exception {
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "exit-token", options(option));
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
    }

    @Test
    public void launchCrashIsSentAtTheNextLaunch() throws Exception {
        launch(Jalvibex.Option.DetectAppLaunchCrash);
        Jalvibex.stop();
        idle(500);
        seen = server.requests().size();
        // A crash within 5 s of a launch (under Robolectric an activity's setup alone can take that long).
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "exit-token", options(Jalvibex.Option.DetectAppLaunchCrash));
        Thread thread = new Thread(() -> {
            throw new UnsupportedOperationException("crash right after launch");
        });
        thread.start();
        // The main thread keeps running meanwhile: the crash handler waits for it to stop recording.
        while (thread.isAlive()) {
            idle(10);
        }
        idle(500);
        assertTrue(server.describe(), requests("POST", "/api/v1/issues").isEmpty());

        Jalvibex.stop();
        idle(500);
        // The next launch sends the saved crash before it returns.
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "exit-token", options(Jalvibex.Option.DetectAppLaunchCrash));
        List<StubServer.Request> issues = requests("POST", "/api/v1/issues");
        assertTrue(server.describe(), issues.size() == 1 && issues.get(0).bodyText().contains("\"type\":\"crash\""));
    }

    @Test
    public void exitOfThePreviousProcessIsReported() throws Exception {
        ShadowProcess.setPid(100);
        launch(Jalvibex.Option.DetectAppExit);
        Jalvibex.stop();
        idle(500);
        seen = server.requests().size();
        // The next launch runs in a new process.
        ShadowProcess.setPid(101);
        launch(Jalvibex.Option.DetectAppExit);
        StubServer.Request issue = await("POST", "/api/v1/issues");
        assertTrue(server.describe(), requests("POST", "/api/v1/issues").size() == 1 && issue.bodyText().contains("\"type\":\"error\""));
        assertTrue(server.describe(), await("PUT", "/bundles/").zipEntries().get("crash.json").contains("JalvibexProcessExitException"));
    }

    private StubServer.Request await(String method, String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        List<StubServer.Request> found = requests(method, path);
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            idle(100);
            found = requests(method, path);
        }
        assertTrue(server.describe(), !found.isEmpty());
        return found.get(0);
    }

    private List<StubServer.Request> requests(String method, String path) {
        List<StubServer.Request> all = server.requests();
        List<StubServer.Request> found = new ArrayList<>(all.subList(seen, all.size()));
        found.retainAll(server.requests(method, path));
        return found;
    }
}
