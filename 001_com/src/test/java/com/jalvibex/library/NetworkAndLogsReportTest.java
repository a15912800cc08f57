package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * After Jalvibex.launch, an OkHttp 3 call with network logging, log lines, an event with parameters
 * and a trace reach the server inside a report; the network and log filters drop what they drop;
 * the lifecycle listener hears the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndLogsReportTest {
    private final StubServer server;
    private final MockWebServer web = new MockWebServer();

    public NetworkAndLogsReportTest() throws Exception {
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000);
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
    }

    @After
    public void tearDown() throws Exception {
        Jalvibex.stop();
        server.close();
        web.shutdown();
    }

    @Test
    public void networkLogsEventsAndTracesArriveInAReport() throws Exception {
        List<LifecycleEventTypes> heard = new CopyOnWriteArrayList<>();
        Jalvibex.setLifecycleEventsListener(heard::add);
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "net-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
        assertTrue(heard.toString(), heard.contains(LifecycleEventTypes.Launched));

        Jalvibex.setNetworkEventFilter((event, listener) -> {
            if (!event.getUrl().contains("/dropped")) listener.onEvent(event);
        });
        Jalvibex.setLogFilter((event, listener) -> {
            if (!event.message.contains("secret")) listener.onLog(event);
        });

        web.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("pong-body"));
        web.enqueue(new MockResponse().setBody("x"));
        web.enqueue(new MockResponse().setResponseCode(202).setBody("by-url"));
        web.start();
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        try (Response r = client.newCall(new Request.Builder().url(web.url("/kept"))
                .post(RequestBody.create(MediaType.parse("text/plain"), "ping-body")).build()).execute()) {
            r.body().string();
        }
        try (Response r = client.newCall(new Request.Builder().url(web.url("/dropped")).build()).execute()) {
            r.body().string();
        }

        // HttpURLConnection calls are monitored (MonitorNetwork is on by default).
        HttpURLConnection connection = (HttpURLConnection) new URL(web.url("/url-connection").toString()).openConnection();
        assertEquals(202, connection.getResponseCode());
        connection.getInputStream().close();

        Jalvibex.log("plain log line");
        // Captured logcat lines reach the log filter as the logcat reader hands them over.
        LogCaptureManager.getInstance().onLog(System.currentTimeMillis(), 4, "logcat kept line", LogEvent.LogSource.StdOut);
        LogCaptureManager.getInstance().onLog(System.currentTimeMillis(), 4, "logcat secret line", LogEvent.LogSource.StdOut);
        HashMap<String, Object> params = new HashMap<>();
        params.put("item", "apple");
        Jalvibex.event("purchase", params);
        Jalvibex.trace("level", 7);
        idle(500);

        Jalvibex.upload("with network", "network and logs", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = server.requests("PUT", "/bundles/");
        for (int i = 0; i < 200 && bundles.isEmpty(); i++) {
            idle(100);
            bundles = server.requests("PUT", "/bundles/");
        }
        assertFalse(server.describe(), bundles.isEmpty());
        String all = zipText(bundles.get(0).body);

        assertTrue(all, all.contains("/kept") && all.contains("POST") && all.contains("201") && all.contains("ping-body") && all.contains("pong-body"));
        assertFalse(all, all.contains("/dropped"));
        assertTrue(all, all.contains("/url-connection") && all.contains("202"));
        assertTrue(all, all.contains("plain log line") && all.contains("logcat kept line"));
        assertFalse(all, all.contains("logcat secret line"));
        assertTrue(all, all.contains("purchase") && all.contains("apple"));
        assertTrue(all, all.contains("level"));
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** All entries of the bundle, each as "name: text". */
    private static String zipText(byte[] zip) throws Exception {
        StringBuilder all = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                all.append(e.getName()).append(": ").append(new String(out.toByteArray(), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return all.toString();
    }
}
