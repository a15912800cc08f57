package com.jalvibex.library.ndk;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexNdkInitProvider;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A native crash that an earlier process left on disk (its marker line, and from the system the tombstone of its
 * exit) becomes a crash report at the next launch, with no native library loaded, and reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NdkCrashAtLaunchTest {

    @Test
    public void recordLeftOnDiskBecomesCrashReportAtLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo(TombstoneRecordTest.nativeCrashExit(TombstoneRecordTest.tombstoneRecord()));
        // timestamp|ndk generation|build uuid|minidump|uptime ms|capture generation|pid
        File subtree = new File(app.getFilesDir(), "jalvibex_data/ndk/p" + TombstoneRecordTest.PID + "-1");
        assertTrue(subtree.mkdirs());
        Files.write(new File(subtree, "bgscrash.marker").toPath(), (System.currentTimeMillis() + "|7|build-1|"
                + new File(subtree, "7.dmp") + "|600000|0|" + TombstoneRecordTest.PID + "\n").getBytes(StandardCharsets.UTF_8));

        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000);
        ShadowChoreographer.setPaused(true);
        try (StubServer server = new StubServer()) {
            Robolectric.setupContentProvider(JalvibexNdkInitProvider.class);
            // As in an app, whose main looper idles at once, the launch's send rounds run before the native report is
            // made: the pool's two threads wait until then. The core executor waits too, so that the launch's cleanup of
            // report folders then runs while the report is written.
            CountDownLatch hold = new CountDownLatch(1);
            Runnable wait = () -> { try { hold.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); } };
            JalvibexHandlerWrapper.runOnPoolThread(wait);
            JalvibexHandlerWrapper.runOnPoolThread(wait);
            JalvibexCore.getInstance().getExecutor().execute(wait);
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.url());
            Jalvibex.launch(app, "test-token", options);
            assertTrue(Jalvibex.getLaunched());
            Robolectric.buildActivity(Activity.class).setup();
            for (int i = 0, after = 0; i < 3000 && after < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                after += server.requests("POST", "/api/v1/sessions").isEmpty() ? 0 : 1;
            }
            hold.countDown();
            // The crash report is stored and then sent, well before the queue's next trigger (the network state that
            // is recorded every 30 s). Other reports of the launch (the process's exit) may be uploaded before or after
            // it: the crash's bundle is the one with the tombstone.
            String json = "no bundle";
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !json.startsWith("{"); ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                for (StubServer.Request bundle : server.requests("PUT", "/bundles/")) {
                    json = json.startsWith("{") ? json : zipEntry(bundle.body, "tombstone.json");
                }
            }
            assertTrue(server.describe(), server.requests("POST", "/api/v1/issues").stream().map(StubServer.Request::bodyText)
                    .anyMatch(issue -> issue.contains("\"type\":\"crash\"") && issue.contains("\"summary\":\"Native crash: native assertion failed\"")));
            assertTrue(json, json.contains("\"name\":\"SIGSEGV\"") && json.contains("\"function\":\"crash_here\"")
                    && json.contains("\"function\":\"main_loop\""));
        }
    }

    private static String zipEntry(byte[] zip, String name) throws Exception {
        StringBuilder names = new StringBuilder("no " + name + " in");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; names.append(' ').append(e.getName())) {
                if (e.getName().endsWith(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return names.toString();
    }
}
