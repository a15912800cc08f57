package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.zipText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientKt;
import io.ktor.client.engine.cio.CIO;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestKt;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpStatement;
import io.ktor.http.ContentType;
import io.ktor.http.HttpMethod;
import io.ktor.http.content.TextContent;
import io.ktor.util.reflect.TypeInfo;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.BufferedSink;

/**
 * After Jalvibex.launch, OkHttp 3, OkHttp 2 and Ktor calls with network logging, log lines, an event with parameters
 * and a trace reach the server inside a report; the network and log filters drop what they drop;
 * the lifecycle listener hears the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndLogsReportTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;
    private final MockWebServer web = new MockWebServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public NetworkAndLogsReportTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        Jalvibex.setNetworkEventFilter(null);
        Jalvibex.stop();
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
        web.enqueue(new MockResponse().setResponseCode(203).setHeader("Content-Type", "text/plain").setBody("legacy-pong"));
        web.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Type", "text/plain").setBody("ktor-pong"));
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

        com.squareup.okhttp.OkHttpClient legacy = new com.squareup.okhttp.OkHttpClient();
        Jalvibex.addNetworkLoggingToOkHttpClient(legacy);
        legacy.newCall(new com.squareup.okhttp.Request.Builder().url(web.url("/legacy").toString())
                .put(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("text/plain"), "legacy-ping"))
                .build()).execute().body().string();

        HttpClient ktor = HttpClientKt.HttpClient(CIO.INSTANCE, config -> Unit.INSTANCE);
        Jalvibex.addNetworkLoggingToKtorHttpClient(ktor);
        HttpRequestBuilder ktorRequest = new HttpRequestBuilder();
        HttpRequestKt.url(ktorRequest, web.url("/ktor").toString());
        ktorRequest.setMethod(HttpMethod.Companion.getPatch());
        ktorRequest.setBody(new TextContent("ktor-ping", ContentType.Text.INSTANCE.getPlain(), null));
        HttpResponse ktorResponse = (HttpResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new HttpStatement(ktorRequest, ktor).execute(cont));
        // The SDK hooks the response pipeline, which runs when the app reads the body as a type.
        TypeInfo asString = new TypeInfo(JvmClassMappingKt.getKotlinClass(String.class), String.class, null);
        assertEquals("ktor-pong", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ktorResponse.getCall().body(asString, cont)));
        ktor.close();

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
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", 1);
        assertFalse(server.describe(), bundles.isEmpty());
        String all = zipText(bundles.get(0));

        assertTrue(all, all.contains("/kept") && all.contains("POST") && all.contains("201") && all.contains("ping-body") && all.contains("pong-body"));
        assertFalse(all, all.contains("/dropped"));
        assertTrue(all, all.contains("/url-connection") && all.contains("202"));
        assertTrue(all, all.contains("/legacy") && all.contains("PUT") && all.contains("\"status\":203") && all.contains("legacy-ping") && all.contains("legacy-pong"));
        assertTrue(all, all.contains("/ktor") && all.contains("PATCH") && all.contains("\"status\":206") && all.contains("ktor-ping") && all.contains("ktor-pong"));
        assertTrue(all, all.contains("plain log line") && all.contains("logcat kept line"));
        assertFalse(all, all.contains("logcat secret line"));
        assertTrue(all, all.contains("purchase") && all.contains("apple"));
        String traces = bundles.get(0).zipEntries().get("traces.user.json");
        assertTrue(all, traces != null && traces.contains("{\"name\":\"level\",\"type\":\"number\",\"events\":[{") && traces.contains("\"value\":7}"));
    }

    @Test
    public void streamedRequestAndLargeGzipResponseBodiesAreCapturedWhole() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "net-token", options);
        idle(1000);
        List<String> bodies = new CopyOnWriteArrayList<>();
        Jalvibex.setNetworkEventFilter((event, listener) -> {
            if (event.getBody() != null) bodies.add(event.getUrl() + " " + event.getBody());
            listener.onEvent(event);
        });
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1500; i++) text.append(i * 7919 % 10007).append(' ');
        text.append("end-of-body");
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(text.toString().getBytes("UTF-8"));
        }
        web.enqueue(new MockResponse().setBody("ok"));
        web.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setHeader("Content-Encoding", "gzip")
                .setBody(new Buffer().write(gzipped.toByteArray())));
        web.start();

        // A request body of unknown length, as a streamed one reports it (-1).
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        try (Response r = client.newCall(new Request.Builder().url(web.url("/streamed")).post(new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("text/plain");
            }

            @Override
            public void writeTo(BufferedSink sink) throws java.io.IOException {
                sink.writeUtf8("streamed-ping");
            }
        }).build()).execute()) {
            r.body().string();
        }
        // A gzip body that decodes to more than one read of the decoder returns.
        HttpURLConnection connection = (HttpURLConnection) new URL(web.url("/gzip").toString()).openConnection();
        connection.getInputStream().readAllBytes();
        connection.getInputStream().close();
        idle(500);

        assertTrue(bodies.toString(), bodies.stream().anyMatch(b -> b.contains("/streamed") && b.endsWith(" streamed-ping")));
        assertTrue(bodies.toString(), bodies.stream().anyMatch(b -> b.contains("/gzip") && b.endsWith(text.toString())));
    }

    /** A request body stream that can't be opened (the connection is refused) is reported as an error. */
    @Test
    public void refusedRequestIsReportedAsAnError() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "net-token", options);
        idle(1000);
        List<String> events = new CopyOnWriteArrayList<>();
        Jalvibex.setNetworkEventFilter((event, listener) -> {
            events.add(event.getType() + " " + event.getUrl());
            listener.onEvent(event);
        });
        web.start();
        URL url = new URL(web.url("/refused").toString());
        web.shutdown();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try {
            connection.getOutputStream();
            fail("the connection was not refused");
        } catch (IOException expected) {
        }
        idle(500);

        assertTrue(events.toString(), events.contains("error " + url));
    }

    /** A new traces file is seeded from the state at its start without restamping the state's events, which the closing file may still be waiting to write. */
    @Test
    public void newTracesFileLeavesTheStateEventsTimes() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "net-token", options);
        idle(1000);
        TraceEvent shown = new TraceEvent(1000L).withValue("Foreground");
        TraceEventCache cache = new TraceEventCache(() -> null);
        cache.setSnapshotProvider(() -> new HashMap<>(Collections.singletonMap("app_state", shown)));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        cache.process(new File(dir, "traces-1").getPath(), 1000L, false, true);
        cache.process(new File(dir, "traces-2").getPath(), 5000L, false, true);

        assertEquals(1000L, shown.timestamp);
    }

    /** After a pause, logcat capture restarts with "-T" and this text, which logcat reads as "MM-dd HH:mm:ss.SSS". */
    @Test
    public void logcatRestartTimeIsInLogcatsFormat() {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        assertEquals("03-05 14:07:09.000", TimeUtils.formatLog(time.getTimeInMillis()));
    }

    /** The "cpu" system trace: the last /proc/stat column (softirq on a 7-column line) is busy time too. */
    @Test
    public void cpuUsageCountsTheLastStatColumn() {
        assertEquals(50f, new CpuUsageTracker().calculateCpuUsage("cpu  100 0 100 700 0 0 0", "cpu  100 0 100 750 0 0 50"), 0.01f);
    }
}
