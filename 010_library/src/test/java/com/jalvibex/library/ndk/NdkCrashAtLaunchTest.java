package com.jalvibex.library.ndk;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexNdkInitProvider;
import com.jalvibex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

/**
 * A native crash that an earlier process left on disk (its marker line, and from the system the tombstone of its
 * exit) becomes a crash report at the next launch, with no native library loaded. The report is checked where the
 * extension hands it to the core (the report's folder in the upload queue).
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

        try (StubServer server = new StubServer()) {
            Robolectric.setupContentProvider(JalvibexNdkInitProvider.class);
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.url());
            Jalvibex.launch(app, "test-token", options);
            assertTrue(Jalvibex.getLaunched());
            // The subtree is deleted once its reports are handed on.
            for (int i = 0; i < 100 && subtree.exists(); i++) {
                Thread.sleep(100);
            }
        }
        File tombstone;
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            tombstone = files.filter(f -> f.endsWith("tombstone.json")).findFirst().orElseThrow(AssertionError::new).toFile();
        }
        String json = new String(Files.readAllBytes(tombstone.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"name\":\"SIGSEGV\"") && json.contains("\"function\":\"crash_here\"")
                && json.contains("\"function\":\"main_loop\""));
        String bundle = new String(Files.readAllBytes(new File(tombstone.getParentFile(), "bundleInfo.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(bundle, bundle.contains("\"Summary\":\"Native crash: native assertion failed\"") && bundle.contains("\"Type\":\"Crash\""));
    }
}
