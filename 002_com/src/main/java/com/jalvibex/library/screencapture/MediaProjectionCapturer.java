/*
 * Captures the screen through MediaProjection on API 21 and above. grantProjection obtains the
 * projection from a permission result. start creates an ImageReader and a virtual display that
 * renders into the reader's surface. The image listener then forwards frames to the capture
 * settings. The order must be grant, then start, then pause or stop, because start dereferences
 * mediaProjection without a null check. Three volatile flags gate the listener, and stop clears
 * the granted flag, so a new grant is required before the next start.
 */
package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.screencapture.frame.FrameConverter;
import com.jalvibex.library.screencapture.frame.FrameGate;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;

/**
 * Responsible for capturing video stream.
 */
@TargetApi(21)
public class MediaProjectionCapturer extends CaptureBase {
    private static final String logTag = MediaProjectionCapturer.class.getSimpleName();

    private volatile boolean projectionGranted;
    private volatile boolean recording;
    private volatile boolean started;

    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    private final FrameGate frameSync = new FrameGate();

    MediaProjectionCapturer(
            CaptureContext captureContext) {
        super(captureContext);
    }

    public boolean isGranted() {
        return projectionGranted;
    }

    @SuppressWarnings("ResourceType")
    public boolean grantProjection(int code, Intent intent) {
        // Once granted, later calls return true without looking at the code or intent again.
        if (projectionGranted) {
            return true;
        }

        if (projectionManager == null) {
            projectionManager =
                    (MediaProjectionManager) JalvibexCore.getInstance().getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        // A null intent leaves no projection and reports false.
        this.mediaProjection = (intent != null) ?
                projectionManager.getMediaProjection(code, intent) :
                    null;
        projectionGranted = (this.mediaProjection != null);

        return projectionGranted;
    }

    public void start(Handler handler) {
        // The display and reader are created only on the first start after a grant or stop. Later
        // calls, such as resuming after pause, only set recording again.
        if (!started) {
            int density = JalvibexCore.getInstance().getApplication().getResources().getDisplayMetrics().densityDpi;
            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

            ScreenSize compScreenSize =
                    JalvibexCore
                            .getInstance()
                            .getDeviceInfo()
                            .getCaptureScreenSize(JalvibexCore.getInstance().getApplication());

            // The reader holds at most three images. Every acquired image must be closed, or the
            // reader runs out of slots and stops delivering.
            imageReader = ImageReader.newInstance(
                    compScreenSize.getWidth(),
                    compScreenSize.getHeight(),
                    PixelFormat.RGBA_8888,
                    3);

            // The virtual display uses the capture size rather than the physical size, so the
            // mirrored screen is scaled into the reader. The handler runs both the display
            // callbacks and the image listener.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screencap",
                    compScreenSize.getWidth(),
                    compScreenSize.getHeight(),
                    density,
                    flags,
                    imageReader.getSurface(),
                    null,
                    handler);

            imageReader.setOnImageAvailableListener(imageListener, handler);

            started = true;
        }

        recording = true;
    }

    public void pause() {
        // The display keeps producing images while paused; the listener drains them.
        recording = false;
    }

    public void stop() {
        pause();

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            // The projection is stopped but the field is kept; a later successful grantProjection
            // replaces it.
            mediaProjection.stop();
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        started = false;
        projectionGranted = false;
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // drain until recording resumes
            if (!recording || !started || !projectionGranted) {
                // Acquiring and closing the latest image frees the reader's slots, so delivery
                // continues once recording resumes.
                drainLatestImage(imageReader);
                return;
            }

            Image image = null;
            try {
                if (JalvibexCore
                        .getInstance()
                        .getNoVideoReason().getVideoRecordingType()
                            != InternalVideoMode.V2) {
                    // only V2 mode uses the projected image
                    settings.onFrameCaptured(
                            null,
                            null,
                            frameSync,
                            System.currentTimeMillis(),
                            false);
                } else {
                    // acquireLatestImage discards older queued images and returns null when
                    // nothing new is queued, and in that case no callback is made.
                    image = imageReader.acquireLatestImage();

                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();

                        frameSync.update(JalvibexCore.getInstance());

                        // With RGBA_8888 the pixels sit interleaved in plane 0. The image is
                        // closed in finally right after this call, so the plane buffer is valid
                        // only during onFrameCaptured.
                        settings.onFrameCaptured(
                                planes[0].getBuffer(),
                                new FrameConverter(planes[0]),
                                frameSync,
                                System.currentTimeMillis(),
                                false);
                    }
                }
            } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
                Logger.error(logTag, "onImageAvailable() failed", e);

                if (isUnsupportedError(e)) {
                    // mark media projection as unsupported on this device
                    JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);

                    // drain once
                    onImageAvailable(imageReader);
                }

                // Every failure ends here after logging, and finally still closes an acquired
                // image.
                return;
            } finally {
                if (image != null) {
                    try {
                        image.close();
                    } catch (Exception e) {
                        Logger.error(logTag, "Failed to close image", e);
                    }
                }
            }
        }
    };

    /**
     * Returns true for any NoSuchMethodError, or for any throwable whose message contains the
     * buffer-format text. A null message with another type gives false.
     */
    private static boolean isUnsupportedError(Throwable e) {
        // buffer format mismatch, or a missing API method
        return ((e.getMessage() != null) && e.getMessage().contains("doesn't match the ImageReader's configured buffer format"))
                || (e instanceof NoSuchMethodError);
    }

    /**
     * Failures are swallowed so a drain never throws into the handler thread.
     */
    private static void drainLatestImage(ImageReader imageReader) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
        } catch (Exception | NoSuchMethodError | OutOfMemoryError ignored) {
            // no-op
        } finally {
            IoUtils.closeSilently(image);
        }
    }
}
