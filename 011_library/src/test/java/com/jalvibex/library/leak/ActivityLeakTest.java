package com.jalvibex.library.leak;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexLeakInitProvider;
import com.jalvibex.library.leak.watch.FragmentWatchSource;
import com.jalvibex.library.leak.watch.LeakMonitor;
import com.jalvibex.library.leak.watch.RetainedObjectWatcher;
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

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * After Jalvibex.launch (the init provider registers the extension), a destroyed activity that a
 * static field still holds is reported as a leak, and the deep analysis of a heap dump reports it with
 * a reference chain that names the field: the report's bundle on the stub server carries it.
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
            // The SDK's frame monitor posts a frame from each frame: frames run only as the clock is advanced.
            ShadowChoreographer.setPaused(true);
            // The deep dump is set up on a pool thread after launch; a leak confirmed before that gets no deep report.
            for (long setup = System.currentTimeMillis() + 3000; System.currentTimeMillis() < setup; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            sLeakedActivity = controller.get();
            controller.pause().stop().destroy();

            // The first check runs 5 s after the watch: the fast report, then the deep one once the
            // heap is dumped and analysed (about 20 s here, longer on a busy machine); the deep report's
            // bundle carries the leak with its chain.
            String leak = null;
            long end = System.currentTimeMillis() + 120000;
            while (leak == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                for (StubServer.Request bundle : server.requests("PUT", "/bundles/")) {
                    for (Map.Entry<String, String> e : bundle.zipEntries().entrySet()) {
                        if (e.getKey().endsWith("memory_leak.json") && e.getValue().contains("\"ref_field\":\"sLeakedActivity\"")) {
                            leak = e.getValue();
                        }
                    }
                }
            }
            sLeakedActivity = null;
            List<StubServer.Request> issues = server.requests("POST", "/api/v1/issues");
            assertTrue(server.describe(), issues.size() >= 2);
            for (StubServer.Request issue : issues) {
                assertTrue(issue.bodyText(), issue.bodyText().contains("\"summary\":\"Memory leak: Activity retained\""));
            }
            assertNotNull(server.describe(), leak);
        } finally {
            Jalvibex.stop();
        }
    }

    /** A fragment still in its activity when the activity finishes is watched once it is destroyed. */
    @Test
    public void fragmentOfAFinishedActivityIsWatched() {
        RetainedObjectWatcher watcher = new RetainedObjectWatcher();
        FragmentWatchSource source = new FragmentWatchSource(new LeakMonitor(watcher, info -> { }));
        source.register(RuntimeEnvironment.getApplication());
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment fragment = new Fragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        controller.pause().stop().destroy();
        source.unregister();
        Set<String> watched = watcher.getRetainedKeys();
        assertTrue(watched.toString(), watched.contains("fragment@" + System.identityHashCode(fragment)));
    }
}
