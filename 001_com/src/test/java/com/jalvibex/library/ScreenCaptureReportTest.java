package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.awaitRequests;
import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static com.jalvibex.library.LaunchTestSupport.shareFirstApplicationCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Screen capture after Jalvibex.launch: the activity's view tree and a screenshot with a secure view masked
 * reach the server in a report (views are drawn in the native graphics mode), an email field unmasked, with no screenshot while a
 * secure activity is started, and a screenshot as the ScreenshotEnabled option says; with a WebView on screen the
 * screenshot is sent with only the page's secure element masked; the screen-capture permission
 * activity remembers a refusal until resetVideoCapturePermissionDecision.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The SDK keeps the files folder of its first launch for the process, and Robolectric deletes each
// test's folder after the test: the report test goes first, so its event files land in a live folder.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenCaptureReportTest {
    // One server for the class: the SDK builds its server client once a process, on the first endpoint.
    private static StubServer server;
    private int seenBundles;
    private ActivityController<Activity> shown;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public ScreenCaptureReportTest() {
        prepareLaunch();
    }

    @After
    public void tearDown() throws Exception {
        // the app's activity goes away as in an app, so the next test's activity is the top one
        shown.pause().stop().destroy();
        idle(1000);
        Jalvibex.stop();
    }

    private Activity launch(HashMap<String, Object> options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        options.put("endpoint", server.url());
        Jalvibex.launch(app, "capture-token", options);
        shareFirstApplicationCallbacks(app);
        shown = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = shown.get();
        TextView label = new TextView(activity);
        label.setId(4242);
        label.setText("hierarchy label");
        FrameLayout root = new FrameLayout(activity);
        root.addView(label);
        activity.setContentView(root);
        idle(2000);
        return activity;
    }

    private Map<String, byte[]> uploadAndAwaitBundle(String summary) throws Exception {
        seenBundles = server.requests("PUT", "/bundles/").size();
        Jalvibex.upload(summary, "screen capture", IssueSeverity.VeryLow);
        List<StubServer.Request> bundles = awaitRequests(server, "PUT", "/bundles/", seenBundles + 1);
        assertTrue(server.describe(), bundles.size() > seenBundles);
        return zipBytes(bundles.get(seenBundles).body);
    }

    @Test
    public void captureReportCarriesViewTreeAndMaskedScreenshot() throws Exception {
        Activity activity = launch(new HashMap<>());
        FrameLayout root = (FrameLayout) activity.findViewById(4242).getParent();
        root.setBackgroundColor(Color.GREEN);
        View secret = new View(activity);
        secret.setBackgroundColor(Color.RED);
        root.addView(secret, new FrameLayout.LayoutParams(200, 200));
        idle(500);
        int[] at = new int[2];
        secret.getLocationOnScreen(at);
        // the SDK's own screenshot shows the view before it is secure
        Bitmap before = (Bitmap) ScreenCaptureManager.getInstance().getBitmaps().get(0);
        assertEquals(Color.RED, before.getPixel(at[0] + 100, at[1] + 100));
        Jalvibex.addSecureView(secret);
        Jalvibex.captureViewHierarchy();
        idle(500);

        Map<String, byte[]> bundle = uploadAndAwaitBundle("masked");
        String tree = new String(bundle.get("viewtree.json"));
        assertTrue(tree, tree.contains("android.widget.TextView") && tree.contains("\"4242\"") && tree.contains("android.widget.FrameLayout"));
        // no video without the native libraries: the report says why
        assertTrue(new String(bundle.get("manifest.json")).contains("\"no_video_reason\""));
        byte[] shot = bundle.get("screenshot.webp");
        assertNotNull(bundle.keySet().toString(), shot);
        Bitmap bitmap = BitmapFactory.decodeByteArray(shot, 0, shot.length);
        int inside = bitmap.getPixel(at[0] + 100, at[1] + 100);
        int outside = bitmap.getPixel(at[0] + 300, at[1] + 300);
        assertTrue(Integer.toHexString(outside), Color.green(outside) > 200 && Color.red(outside) < 50);
        assertTrue(Integer.toHexString(inside), Color.red(inside) < 50 && Color.green(inside) < 50);

        // a secure activity is left out of the screenshot until it is removed
        Jalvibex.addSecureActivity(Activity.class.getName());
        assertTrue(Jalvibex.isSecureActivity(Activity.class.getName()));
        assertFalse(uploadAndAwaitBundle("secure activity").containsKey("screenshot.webp"));
        Jalvibex.removeSecureActivity(Activity.class.getName());
        assertTrue(uploadAndAwaitBundle("not secure").containsKey("screenshot.webp"));
    }

    @Test
    public void emailFieldIsNotMaskedInScreenshot() throws Exception {
        Activity activity = launch(new HashMap<>());
        FrameLayout root = (FrameLayout) activity.findViewById(4242).getParent();
        EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setBackgroundColor(Color.BLUE);
        root.addView(email, new FrameLayout.LayoutParams(200, 200));
        idle(500);
        int[] at = new int[2];
        email.getLocationOnScreen(at);

        // an email address field is no password field: the screenshot shows it
        byte[] shot = uploadAndAwaitBundle("email field").get("screenshot.webp");
        assertNotNull(shot);
        int inside = BitmapFactory.decodeByteArray(shot, 0, shot.length).getPixel(at[0] + 100, at[1] + 100);
        assertTrue(Integer.toHexString(inside), Color.blue(inside) > 200);
    }

    @Test
    public void screenshotFollowsTheScreenshotOption() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.VideoEnabled, false);
        options.put(Jalvibex.Option.ScreenshotEnabled, true);
        launch(options);
        assertTrue(uploadAndAwaitBundle("screenshot without video").containsKey("screenshot.webp"));
        shown.pause().stop().destroy();
        Jalvibex.stop();

        options.remove(Jalvibex.Option.VideoEnabled);
        options.put(Jalvibex.Option.ScreenshotEnabled, false);
        launch(options);
        assertFalse(uploadAndAwaitBundle("no screenshot").containsKey("screenshot.webp"));
    }

    /** The older permission activity asks for storage access first and, with no video asked, finishes on the answer. */
    @Test
    public void legacyPermissionActivityAsksForStorageFirst() throws Exception {
        Activity app = launch(new HashMap<>());
        ActivityController<RequestPermissionsActivity> asking = Robolectric.buildActivity(RequestPermissionsActivity.class,
                RequestPermissionsActivity.getIntent(app, false)).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(asking.get()).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        asking.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.get().isFinishing());
        asking.pause().stop().destroy();
    }

    @Test
    public void permissionRefusalIsRememberedUntilReset() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.RememberUserDecisionForScreenCapture, true);
        Activity app = launch(options);
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();

        // the permission activity asks the system for consent; the user cancels and it is stored
        ActivityController<ScreenCaptureRequestPermissionsActivity> asking = askForPermission(app);
        Intent consent = shadowOf(asking.get()).getNextStartedActivityForResult().intent;
        shadowOf(asking.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(asking.get().isFinishing());
        asking.pause().stop().destroy();
        assertFalse(prefs.isScreenCapturePermissionGranted());

        // the remembered refusal: it finishes without the consent dialog
        ActivityController<ScreenCaptureRequestPermissionsActivity> skipped = askForPermission(app);
        assertNull(shadowOf(skipped.get()).getNextStartedActivityForResult());
        assertTrue(skipped.get().isFinishing());
        skipped.pause().stop().destroy();

        // the reset forgets it: the next request asks again
        Jalvibex.resetVideoCapturePermissionDecision();
        assertTrue(prefs.isScreenCapturePermissionGranted());
        ActivityController<ScreenCaptureRequestPermissionsActivity> again = askForPermission(app);
        assertNotNull(shadowOf(again.get()).getNextStartedActivityForResult());
        again.pause().stop().destroy();
    }

    /** A bundle id set on the recording's video info is stored, so the info read back at the next start keeps it. */
    @Test
    public void videoInfoKeepsItsBundleId() throws Exception {
        launch(new HashMap<>());
        JalvibexCore core = JalvibexCore.getInstance();
        core.getPersistentCompositeVideoInfo().setBundleId("bundle-7");
        assertEquals("bundle-7", new PersistentCompositeVideoInfo(core.getPreferences()).getBundleId());
    }

    @Test
    public void webViewPageSecureElementIsMaskedInScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(app, "capture-token", options);
        shareFirstApplicationCallbacks(app);
        // an activity whose content holds a WebView starts: the SDK tracks the WebView
        shown = Robolectric.buildActivity(Activity.class).create();
        FrameLayout root = new FrameLayout(shown.get());
        root.setBackgroundColor(Color.GREEN);
        WebView web = new WebView(shown.get());
        root.addView(web);
        shown.get().setContentView(root);
        shown.start().resume().visible();
        idle(2000);
        // Robolectric's WebView never lays itself out: it gets its frame here
        ReflectionHelpers.setField(View.class, web, "mRight", 400);
        ReflectionHelpers.setField(View.class, web, "mBottom", 400);
        JalvibexCore.getInstance().getSecureViewManager().refreshAllViews();
        // the page reports a password field at (50, 50)-(150, 150)
        JalvibexCordovaAdapter.onWebViewViewsUpdated("[{\"type\":\"password\",\"rect\":{\"left\":50,\"top\":50,\"right\":150,\"bottom\":150}}]");
        idle(200);

        byte[] shot = uploadAndAwaitBundle("webview").get("screenshot.webp");
        assertNotNull(shot);
        Bitmap bitmap = BitmapFactory.decodeByteArray(shot, 0, shot.length);
        int[] at = new int[2];
        web.getLocationOnScreen(at);
        int inside = bitmap.getPixel(at[0] + 100, at[1] + 100);
        int outside = bitmap.getPixel(at[0] + 300, at[1] + 300);
        assertTrue(Integer.toHexString(inside), Color.red(inside) < 50 && Color.green(inside) < 50);
        assertTrue(Integer.toHexString(outside), Color.green(outside) > 200);
    }

    private static ActivityController<ScreenCaptureRequestPermissionsActivity> askForPermission(Activity from) {
        return Robolectric.buildActivity(ScreenCaptureRequestPermissionsActivity.class,
                ScreenCaptureRequestPermissionsActivity.getIntent(from, true)).setup();
    }

    private static Map<String, byte[]> zipBytes(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toByteArray());
            }
        }
        return entries;
    }
}
