package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.shareFirstApplicationCallbacks;
import static com.jalvibex.library.LaunchTestSupport.zipText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * After Jalvibex.launch, a WebView in a started activity gets the SDK's client and page bridge: a page
 * load and a fetch that the page's script reports reach the server inside a report, as does a request
 * that a Cordova wrapper hands to its adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewNetworkTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public WebViewNetworkTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        Jalvibex.stop();
    }

    @Test
    public void pageLoadAndInPageRequestArriveInAReport() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "webview-token", options);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView webView = new WebView(controller.get());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        controller.get().setContentView(webView);
        controller.start().resume().visible();
        idle(2000);

        // The activity start wrapped the app's client and gave the page its bridge.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(String.valueOf(client), client instanceof JalvibexWebViewClient);
        client.onPageStarted(webView, "https://pages.example.test/shop", null);
        client.onPageFinished(webView, "https://pages.example.test/shop");
        DataEntryBridge bridge = (DataEntryBridge) shadowOf(webView).getJavascriptInterface("JalvibexJsListener");
        bridge.onDataEntry("{\"source\":\"network\",\"sequence\":\"req-1\",\"data\":{\"stage\":\"complete\","
                + "\"url\":\"https://api.example.test/cart\",\"method\":\"POST\",\"attributes\":{\"status\":201},"
                + "\"body\":{\"size\":9,\"body\":\"cart-body\"}}}");
        JalvibexCordovaAdapter.onWebViewAjaxNetworkEvent("{\"source\":\"network\",\"sequence\":\"req-2\",\"data\":{"
                + "\"stage\":\"complete\",\"url\":\"https://api.example.test/cordova\",\"method\":\"GET\",\"attributes\":{\"status\":202}}}");
        idle(500);

        Jalvibex.upload("with webview", "webview network", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", 1);
        assertFalse(server.describe(), bundles.isEmpty());
        String all = zipText(bundles.get(0));
        // URLs are JSON-escaped in the bundle (https:\/\/...).
        assertTrue(all, all.contains("pages.example.test\\/shop") && all.contains("\"status\":200"));
        assertTrue(all, all.contains("api.example.test\\/cart") && all.contains("\"status\":201") && all.contains("cart-body"));
        assertTrue(all, all.contains("api.example.test\\/cordova") && all.contains("\"status\":202"));
    }

    /** A WebView whose app keeps JavaScript off is left so, and gets no page bridge. */
    @Test
    public void webViewWithJavaScriptOffIsLeftAlone() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "webview-token", options);
        shareFirstApplicationCallbacks(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView webView = new WebView(controller.get());
        webView.getSettings().setJavaScriptEnabled(false);
        controller.get().setContentView(webView);
        controller.start().resume().visible();
        idle(2000);

        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(webView).getJavascriptInterface("JalvibexJsListener"));
    }

    /** An image of the page that fails to load leaves the page's load to complete. */
    @Test
    public void pageLoadCompletesAfterAFailedSubresource() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "webview-token", options);
        shareFirstApplicationCallbacks(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView webView = new WebView(controller.get());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        controller.get().setContentView(webView);
        controller.start().resume().visible();
        idle(2000);
        List<String> events = new CopyOnWriteArrayList<>();
        Jalvibex.setNetworkEventFilter((event, listener) -> {
            events.add(event.getType() + " " + event.getUrl());
            listener.onEvent(event);
        });

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://pages.example.test/news", null);
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://cdn.example.test/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageFinished(webView, "https://pages.example.test/news");
        idle(500);
        Jalvibex.setNetworkEventFilter(null);

        assertTrue(events.toString(), events.contains("complete https://pages.example.test/news"));
    }

}
