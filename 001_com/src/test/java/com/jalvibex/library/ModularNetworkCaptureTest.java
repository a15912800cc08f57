package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunchAndServer;
import static com.jalvibex.library.LaunchTestSupport.zipText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvibex.library.capture.JalvibexCaptureCoordinator;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.contracts.exchange.NetworkEvent;
import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.interception.logs.JalvibexLogInterceptionCoordinator;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * After Jalvibex.launch, a network event that an interceptor of the modular layer hands to the
 * capture coordinator's consumer (as the OkHttp, Ktor and Cronet extensions do) reaches the
 * built-in network provider and, through the session, a report on the server; so does a log line
 * taken by the log interception coordinator.
 */
@RunWith(RobolectricTestRunner.class)
public class ModularNetworkCaptureTest {
    private final StubServer server;

    public ModularNetworkCaptureTest() throws Exception {
        server = prepareLaunchAndServer();
    }

    @After
    public void tearDown() throws Exception {
        Jalvibex.stop();
        server.close();
    }

    @Test
    public void interceptedNetworkEventReachesAReport() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "modular-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        idle(2000);

        NetworkEventConsumer consumer = JalvibexCaptureCoordinator.getInstance().getContractImplementation(NetworkEventConsumer.class);
        assertNotNull(consumer);
        NetworkEvent event = consumer.obtainEvent(System.currentTimeMillis(), NetworkEvent.NetworkEventStage.RequestCompleted,
                null, "okhttp", "GET");
        assertNotNull(event);
        event.setUrl("https://example.test/modular-call");
        event.setResponseCode(204);
        event.setStatusText("No Content");
        consumer.addNetworkEvent(event, false);
        // A log line handed to the log interception coordinator (as WebView console messages are).
        JalvibexLogInterceptionCoordinator.getInstance().getLogEventConsumer()
                .addLogEvent(LogSource.WebView, LogLevel.Info, "modular log line", false);
        idle(500);

        Jalvibex.upload("modular network", "a call captured by the modular layer", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", 1);
        assertFalse(server.describe(), bundles.isEmpty());
        String all = zipText(bundles.get(0));
        assertTrue(all, all.contains("/modular-call") && all.contains("204") && all.contains("modular log line"));

        // A file that a provider adds to a report of the modular layer goes into that report's bundle.
        ReportingRequest request = JalvibexIssueReportingCoordinator.createErrorReport();
        assertTrue(request.open());
        try (OutputStream out = request.addAndOpenFile("provider_data.json", "provider")) {
            out.write("{\"from\":\"provider\"}".getBytes(StandardCharsets.UTF_8));
        }
        request.scheduleProcessing();
        bundles = awaitRequests(server, "PUT", "/bundles/", 2);
        assertTrue(server.describe(), bundles.size() == 2);
        all = zipText(bundles.get(1));
        assertTrue(all, all.contains("provider_data.json: {\"from\":\"provider\"}"));
        // The error report holds no crash file, so its manifest lists none.
        assertFalse(all, all.contains("crash.json"));
    }

}
