package com.jalvibex.library;

import static com.jalvibex.library.LaunchTestSupport.idle;
import static com.jalvibex.library.LaunchTestSupport.prepareLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;

import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.screencapture.ScreenCaptureMediaProjectionService;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;

/**
 * Video mode V2 after Jalvibex.launch: the MediaProjection frame source starts the projection service,
 * which opens the permission activity; the user's consent goes back to the source, which has the service
 * go foreground and then makes the projection onto its capture display (Robolectric draws no frames).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaProjectionPermissionTest {

    @Test
    public void v2AsksForConsentAndHandsTheGrantOn() throws Exception {
        prepareLaunch();
        // without the SDK's native library the code records no video at all
        NativeLibLoader.loaded = true;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        try (StubServer server = new StubServer()) {
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.url());
            options.put(Jalvibex.Option.VideoMode, VideoMode.V2);
            Jalvibex.launch(app, "projection-token", options);
            // V2 records from an activity: the app's activity comes after the launch
            idle(1000);
            Robolectric.buildActivity(Activity.class).setup();
            idle(2000);

            // the frame source starts the service, which opens the permission activity
            runProjectionService(shadowApp.getNextStartedService());
            Intent asking = shadowApp.getNextStartedActivity();
            assertEquals(ScreenCaptureRequestPermissionsActivity.class.getName(), asking.getComponent().getClassName());

            // the user consents (the consent data carries a projection token): the grant reaches the source,
            // which has the service go foreground and answer, then makes the projection
            ActivityController<ScreenCaptureRequestPermissionsActivity> permission =
                    Robolectric.buildActivity(ScreenCaptureRequestPermissionsActivity.class, asking).setup();
            Intent consent = shadowOf(permission.get()).getNextStartedActivityForResult().intent;
            Bundle token = new Bundle();
            token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            shadowOf(permission.get()).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(token));
            idle(200);
            runProjectionService(shadowApp.getNextStartedService());
            // the screen is mirrored onto the source's capture display, and no reason against video is set
            assertEquals(NoVideoReason.Unknown, JalvibexCore.getInstance().getNoVideoReason());
            boolean mirrored = false;
            for (Display d : app.getSystemService(DisplayManager.class).getDisplays()) {
                mirrored |= "bgsscrncptr".equals(d.getName());
            }
            assertTrue(mirrored);
        } finally {
            Jalvibex.stop();
            NativeLibLoader.loaded = false;
        }
    }

    private static void runProjectionService(Intent start) {
        assertNotNull(start);
        assertEquals(ScreenCaptureMediaProjectionService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ScreenCaptureMediaProjectionService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
