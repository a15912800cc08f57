package com.jalvibex.library.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.deep.DeepLeakOrchestrator;
import com.jalvibex.library.leak.deep.InProcessHeapDumper;
import com.jalvibex.library.leak.deep.SharkHprofStripper;
import com.jalvibex.library.leak.deep.SharkLeakAnalyzer;
import com.jalvibex.library.leak.watch.ActivityWatchSource;
import com.jalvibex.library.leak.watch.LeakMonitor;
import com.jalvibex.library.leak.watch.RetainedObjectWatcher;
import com.sun.management.HotSpotDiagnosticMXBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A destroyed activity that a static field still holds: watched, found retained, dumped, stripped and
 * analysed; the reference chain of the report names the field.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLeakTest {

    static Activity sLeakedActivity;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Robolectric's Debug.dumpHprofData writes nothing, so the JVM writes the dump of the same heap. */
    static final class JvmHeapDumper extends InProcessHeapDumper {
        @Override
        protected void dumpHprofData(@NonNull String path) throws java.io.IOException {
            ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class).dumpHeap(path, true);
        }
    }

    @Test
    public void destroyedActivityHeldByStaticFieldIsReportedWithItsChain() throws Exception {
        RetainedObjectWatcher watcher = new RetainedObjectWatcher();
        List<LeakInfo> reported = new ArrayList<>();
        LeakMonitor monitor = new LeakMonitor(watcher, reported::add);
        new ActivityWatchSource(monitor).register(RuntimeEnvironment.getApplication());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        sLeakedActivity = controller.get();
        controller.pause().stop().destroy();

        assertEquals(1, watcher.checkRetained().size());
        Set<String> keys = watcher.getRetainedKeys();
        assertFalse("Robolectric wrote a heap dump", new InProcessHeapDumper().dump(tmp.newFile("robolectric.hprof")));

        List<String> bundles = new ArrayList<>();
        List<LeakInfo> deep = new ArrayList<>();
        new DeepLeakOrchestrator(new JvmHeapDumper(), new SharkLeakAnalyzer(), (leak, bundle) -> {
            deep.add(leak);
            bundles.add(bundle);
        }, new File(tmp.getRoot(), "heap.hprof"), MemoryLeakMode.DEEP_EVERYWHERE, new SharkHprofStripper())
                .analyzeAndReport(keys, null);

        assertEquals(1, deep.size());
        assertEquals(Activity.class.getName(), deep.get(0).simulatedFrameClass);
        assertEquals("activity", deep.get(0).category);
        assertTrue(bundles.get(0), bundles.get(0).contains("\"ref_field\":\"sLeakedActivity\""));

        assertEquals(1, monitor.checkAndReport());
        assertEquals("activity", reported.get(0).category);
        sLeakedActivity = null;
    }
}
