package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunchAndServer;
import static com.jalvibex.library.LaunchTestSupport.zipText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.StubServer;
import com.squareup.picasso.OkHttp3Downloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** After Jalvibex.launch, a Picasso download and a wrapped WebSocket's traffic reach the server inside a report. */
@RunWith(RobolectricTestRunner.class)
public class PicassoAndWebSocketTest {
    private final StubServer server;
    private final MockWebServer web = new MockWebServer();

    public PicassoAndWebSocketTest() throws Exception {
        server = prepareLaunchAndServer();
    }

    @After
    public void tearDown() throws Exception {
        Jalvibex.stop();
        server.close();
        web.shutdown();
    }

    @Test
    public void picassoDownloadAndWebSocketMessagesArriveInAReport() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "picasso-token", options);
        idle(2000);

        web.enqueue(new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png").setBody("png"));
        web.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                socket.send("echo " + text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, reason);
            }
        }));
        web.start();

        OkHttp3Downloader downloader = new OkHttp3Downloader(new OkHttpClient());
        assertTrue(Jalvibex.addNetworkLoggingToPicassoDownloader(downloader));
        try (Response r = downloader.load(new Request.Builder().url(web.url("/picasso.png")).build())) {
            assertEquals(200, r.code());
        }

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = Jalvibex.newOkHttpWrappedWebSocket(new OkHttpClient(),
                new Request.Builder().url(web.url("/socket")).build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }
                });
        assertTrue(socket.send("ws-hello"));
        assertEquals("echo ws-hello", received.poll(5, TimeUnit.SECONDS));
        socket.close(1000, "bye");
        idle(500);

        Jalvibex.upload("with picasso", "picasso and websocket", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", 1);
        assertFalse(server.describe(), bundles.isEmpty());
        String all = zipText(bundles.get(0));

        assertTrue(all, all.contains("/picasso.png") && all.contains("\"status\":200"));
        assertTrue(all, all.contains("/socket") && all.contains("\"status\":101") && all.contains("ws-hello") && all.contains("echo ws-hello")
                && all.contains("\"event\":\"close\"") && all.contains("\\\"code\\\":1000"));
    }

}
