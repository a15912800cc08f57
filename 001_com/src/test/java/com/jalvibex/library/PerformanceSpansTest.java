package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunchAndServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvibex.library.contracts.performance.Transaction;
import com.jalvibex.library.contracts.performance.TransactionListener;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * After Jalvibex.launch, an activity load becomes a "ui.load" transaction holding the span started
 * during the load; with head sampling off, the adaptive sampler keeps only an unusually slow
 * transaction; only that sampled one, with its span, reaches the session and an uploaded report, as does a
 * sampled transaction still open when the report is made.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceSpansTest {
    private final StubServer server;
    private final List<TransactionSnapshot> completed = new CopyOnWriteArrayList<>();
    private final TransactionListener listener = completed::add;

    public PerformanceSpansTest() throws Exception {
        server = prepareLaunchAndServer();
    }

    @After
    public void tearDown() throws Exception {
        JalvibexPerformanceCoordinator.getInstance().removeTransactionListener(listener);
        Jalvibex.stop();
        server.close();
    }

    @Test
    public void activityLoadSpansAndAdaptiveSampling() throws Exception {
        JalvibexPerformanceCoordinator coordinator = JalvibexPerformanceCoordinator.getInstance();
        coordinator.addTransactionListener(listener);
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        options.put("com.jalvibex.option.performance.sample-rate", 0f);
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "perf-token", options);
        for (int i = 0; i < 300 && !coordinator.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(coordinator.isRunning());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        coordinator.startSpan("db.query", "load items").finish();
        controller.start().resume();

        TransactionSnapshot load = null;
        for (TransactionSnapshot snapshot : completed) {
            if ("ui.load".equals(snapshot.operation)) load = snapshot;
        }
        assertEquals("Activity", load.name);
        assertEquals(1, load.spans.size());
        assertEquals("db.query", load.spans.get(0).operation);
        assertFalse(load.sampled);
        idle(2000);

        assertFalse(retroactive(coordinator, 10).isSampled());
        assertTrue(retroactive(coordinator, 100).isSampled());
        assertFalse(retroactive(coordinator, 40).isSampled());

        // a sampled transaction still open when the report is made goes with it (the rate samples none: promoted by hand)
        ((TransactionImpl) coordinator.startDetachedTransaction("checkout", "still.open")).promoteToSampled();
        Jalvibex.upload("performance", "a slow transaction", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", 1);
        assertFalse(server.describe(), bundles.isEmpty());
        String all = bundles.get(0).zipEntries().toString();
        assertEquals(all, 1, all.split("\"operation\":\"task\"", -1).length - 1);
        assertTrue(all, all.contains("\"operation\":\"db.write\"") && !all.contains("ui.load"));
        assertTrue(all, all.contains("\"operation\":\"still.open\"") && all.contains("\"active\":true"));
    }

    private static Transaction retroactive(JalvibexPerformanceCoordinator coordinator, long durationMs) {
        Transaction transaction = coordinator.startDetachedTransactionRetroactive("sync", "task",
                System.currentTimeMillis() - durationMs, SystemClock.elapsedRealtimeNanos() - durationMs * 1_000_000L);
        transaction.startChildSpan("db.write").finish();
        transaction.finish();
        return transaction;
    }
}
