package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Display;

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.DiskStatus;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.PlaneLayout;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

/**
 * The V2 frame source: the screen through MediaProjection. start() registers this source with the
 * permission activity and starts the projection service, which asks for consent. The consent
 * (1000) or the service's go-ahead (1002) makes the projection, which mirrors the screen onto an
 * ImageReader; each image goes to the ScreenCapture as a frame. Any other result (1001 skip this
 * session, 1003 no capture) leaves the session without projected video and records why.
 */
final class MediaProjectionFrameCapture extends FrameCaptureBase implements ScreenCaptureController {

    private static final String TAG = "MediaProjectionFrameCapture";

    private volatile Intent grantData;
    private volatile MediaProjection projection;
    private volatile boolean skippedThisSession;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private final DiskStatus diskStatus = new DiskStatus();

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            releaseProjection();
        }
    };

    MediaProjectionFrameCapture(ScreenCaptureEventListener listener, Handler handler, ScreenCapture screenCapture, InternalVideoMode videoMode, Display display) {
        super(listener, handler, screenCapture, videoMode, display);
    }

    private static Context context() {
        return AppContextProvider.getApplication();
    }

    @Override
    public boolean start(long startTimestamp) {
        boolean started = super.start(startTimestamp);
        ScreenCaptureRequestPermissionsActivity.setMediaProjectionHandler(this);
        // The service asks for consent, or answers 1002 when a projection or consent is held.
        if (!skippedThisSession) {
            context().startService(ScreenCaptureMediaProjectionService.createStartIntent(context()));
        }
        return started;
    }

    @Override
    public void stop(long stopTimestamp, boolean releaseAllResources) {
        super.stop(stopTimestamp, releaseAllResources);
        if (releaseAllResources) {
            releaseProjection();
            context().stopService(ScreenCaptureMediaProjectionService.createServiceIntent(context()));
        }
    }

    @Override
    public void onActivityResult(int resultCode, Intent data, boolean isAppGoingToBackground) {
        if (resultCode == 1000) {
            grantData = data;
            // From API 34 the media-projection service may enter the foreground only after consent,
            // and the projection needs it there: the service is started again and answers 1002.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context().startService(ScreenCaptureMediaProjectionService.createStartIntent(context()));
            } else {
                startProjection();
            }
        } else if (resultCode == 1002) {
            startProjection();
        } else {
            skippedThisSession = resultCode == 1001;
            noProjection(resultCode == 1001 ? NoVideoReason.UserDisabled : NoVideoReason.MediaProjectionUnsupported);
        }
    }

    private void noProjection(NoVideoReason reason) {
        JalvibexCore core = JalvibexCore.getInstance();
        // A reason already recorded (e.g. by the permission activity) is kept.
        if (core.getNoVideoReason().isInitial()) {
            core.setNoVideoReason(reason);
        }
        listener.onDisplayPreparing(display, false);
        listener.onDisplayVideoStarted(display, false);
    }

    private synchronized void startProjection() {
        if (projection != null) {
            return;
        }
        Intent data = grantData;
        // A consent is used once; a new projection needs a new consent.
        grantData = null;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = data == null ? null : manager.getMediaProjection(Activity.RESULT_OK, data);
            if (projection == null) {
                noProjection(NoVideoReason.UserDisabled);
                return;
            }

            projection.registerCallback(projectionCallback, handler);
            Size size = DeviceInfoProvider.getInstance().getCaptureSize(CaptureMode.Video);
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), PixelFormat.RGBA_8888, 3);
            imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
            // The capture display's name keeps ScreenCaptureManager and DisplayUtils from capturing it.
            virtualDisplay = projection.createVirtualDisplay("bgsscrncptr", size.getWidth(), size.getHeight(),
                    DeviceInfoProvider.getInstance().getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    imageReader.getSurface(), null, handler);
            hasFormedFrame = true;
            listener.onDisplayPreparing(display, true);
            listener.onDisplayVideoStarted(display, true);
        } catch (Exception | NoSuchMethodError e) {
            JalvibexLog.logError(TAG, "startProjection() failed", e);
            releaseProjection();
            noProjection(NoVideoReason.MediaProjectionUnsupported);
        }
    }

    private synchronized void releaseProjection() {
        hasFormedFrame = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        MediaProjection current = projection;
        projection = null;
        if (current != null) {
            current.unregisterCallback(projectionCallback);
            current.stop();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * The latest image goes to the ScreenCapture (its FrameListener), which hands it back through
     * onByteBufferFrame while the image is open; images are dropped while not capturing or paused.
     */
    private void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            ScreenCapture screenCapture = (ScreenCapture) screenCaptureRef.get();
            if (image != null && screenCapture != null && isCapturing && !isPaused) {
                Image.Plane plane = image.getPlanes()[0];
                screenCapture.onNewFrame(plane.getBuffer(), image.getWidth(), image.getHeight(), plane.getRowStride(), System.currentTimeMillis());
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(TAG, "onImageAvailable() failed", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    @Override
    public void onByteBufferFrame(ByteBuffer byteBuffer, int width, int height, int rowStride, long startToFormTimestamp) {
        diskStatus.update(JalvibexCore.getInstance());
        DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
        // RGBA_8888: four bytes a pixel.
        listener.onFrameAvailable(byteBuffer, new PlaneLayout(rowStride, 4), diskStatus, startToFormTimestamp, false,
                deviceInfo.getRotation(), deviceInfo.getScreenSize(), display);
    }

    /** True while a projection runs or an unused consent is held: capture goes on without asking (1002). */
    @Override
    public boolean isCapturing() {
        return projection != null || grantData != null;
    }

    /** From API 34 consent comes before the service's foreground: true while none is held. */
    @Override
    public boolean isStarted2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isCapturing();
    }

    /** Below API 34 the service, once in the foreground, asks for consent unless this is true. */
    @Override
    public boolean isStopped() {
        return isCapturing();
    }
}
