package com.jalvibex.library.leak;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexLeakInitProvider;
import com.jalvibex.stubs.StubServer;
import com.sun.management.HotSpotDiagnosticMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDebug;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * After Jalvibex.launch (the init provider registers the extension), a destroyed activity that a
 * static field still holds is reported as a leak, and the deep analysis of a heap dump reports it with
 * a reference chain that names the field.
 *
 * <p>Robolectric's Debug.dumpHprofData writes nothing: the shadow below has the JVM write the dump.
 * Robolectric's Conscrypt probes android.os.Build through the system class loader, which leaves a
 * second, never initialised android.os.Build in the JVM heap; Shark's Android matchers read
 * Build.MANUFACTURER from whichever copy they find first and fail on that one, so Conscrypt stays off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ActivityLeakTest.JvmHeapDumpDebug.class)
public class ActivityLeakTest {

    static Activity sLeakedActivity;

    @Implements(Debug.class)
    public static class JvmHeapDumpDebug extends ShadowDebug {
        @Implementation
        protected static void dumpHprofData(String path) throws IOException {
            ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class).dumpHeap(path, true);
        }
    }

    @Test
    public void destroyedActivityHeldByStaticFieldIsReportedWithItsChain() throws Exception {
        try (StubServer server = new StubServer()) {
            Application app = RuntimeEnvironment.getApplication();
            // A debug build analyses the dump in place; a deep dump needs 20 % battery or more.
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                    .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.url());
            options.put("com.jalvibex.option.detect.memory_leaks.mode", MemoryLeakMode.DEEP_DEBUG_ONLY);
            Robolectric.setupContentProvider(JalvibexLeakInitProvider.class);
            Jalvibex.launch(app, "leak-token", options);
            // The memory-leak bundle as it stands beside a report while the report is uploaded (the
            // upload zip does not carry the files a detection provider adds: see the README).
            List<String> leakFiles = new CopyOnWriteArrayList<>();
            server.route("PUT", "/bundles/", (r, s) -> {
                leakFiles.addAll(read(app.getFilesDir(), "memory_leak.json"));
                return new StubServer.Reply(200, null, new byte[0]);
            });

            // The SDK's frame monitor posts a frame from each frame: frames run only as the clock is advanced.
            ShadowChoreographer.setPaused(true);
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            sLeakedActivity = controller.get();
            controller.pause().stop().destroy();

            // The first check runs 5 s after the watch: the fast report, then the deep one once the
            // heap is dumped and analysed.
            long end = System.currentTimeMillis() + 60000;
            while ((leakFiles.isEmpty() || server.requests("POST", "/api/v1/issues").size() < 2)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            sLeakedActivity = null;
            List<StubServer.Request> issues = server.requests("POST", "/api/v1/issues");
            assertTrue(server.describe(), issues.size() >= 2);
            for (StubServer.Request issue : issues) {
                assertTrue(issue.bodyText(), issue.bodyText().contains("\"summary\":\"Memory leak: Activity retained\""));
            }
            assertFalse(leakFiles.isEmpty());
            assertTrue(leakFiles.get(0), leakFiles.get(0).contains("\"ref_field\":\"sLeakedActivity\""));
        } finally {
            Jalvibex.stop();
        }
    }

    private static List<String> read(File dir, String name) {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.endsWith(name))::iterator) {
                found.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
        return found;
    }
}

