/*
 * Turns submitted pixel buffers into scaled capture frames. submitFrame stores the source buffer
 * and its size, sets the earliest time for the next frame, and posts processFrameTask to the
 * handler. That task holds the core lock and acts only while recording. It refreshes the frame
 * gate and prepares the destination buffer and converter. When the gate is open it scales the
 * source into frameBuffer, shifted by the tracked view's top offset, and then passes the buffer to
 * settings.onFrameCaptured. Source fields are volatile because the submitter writes them and the
 * handler thread reads them.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.screencapture.frame.FrameConverter;
import com.jalvibex.library.screencapture.frame.FrameGate;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Responsible for capturing video stream.
 */
class ViewFrameCapturer extends CaptureBase {
    private static final String logTag = ViewFrameCapturer.class.getSimpleName();

    private FrameConverter converter;
    private final FrameGate sync =
            new FrameGate();

    private volatile ByteBuffer sourceBuffer;
    private volatile ByteBuffer frameBuffer;
    private volatile int sourceWidth;
    private volatile int sourceHeight;
    private volatile int bytesPerPixel;
    private volatile long frameTime;
    /**
     * True while a frame is being scaled; isReady uses it to reject submissions.
     */
    private volatile boolean processing;

    private final Handler handler;

    private final ScreenCaptureController captureState;

    /**
     * Starts at -1, so the first prepareBuffers call recomputes the view geometry for any other
     * reported rotation.
     */
    private int rotation = -1;
    private int viewWidth;
    private int viewHeight;
    private int topOffset;
    private final int[] location = new int[2];

    private WeakReference<View> trackedView;

    protected ViewFrameCapturer(
            @NonNull CaptureContext captureContext,
            Handler handler,
            ScreenCaptureController captureState) {
        super(captureContext);

        this.handler = handler;
        this.captureState = captureState;
    }

    boolean isReady() {
        // The comparison is strict. For example, with frameTime 1000 a call at 1000 returns false
        // and a call at 1001 returns true.
        return !processing && (System.currentTimeMillis() > frameTime);
    }

    void submitFrame(ByteBuffer buffer, int width, int height, int bytesPerPixel, long timestamp) {
        // The buffer is stored by reference, not copied. A second submit before the task runs
        // replaces the first frame, and both posted tasks then process the newer one.
        this.sourceBuffer = buffer;
        this.sourceWidth = width;
        this.sourceHeight = height;
        this.bytesPerPixel = bytesPerPixel;

        // calc frame delay
        long delay = computeFrameDelay(timestamp);

        // calculate next frame time
        frameTime = timestamp + delay;

        // post processing work
        handler.post(processFrameTask);
    }

    private void prepareBuffers(ScreenSize compScreenSize) {
        // create direct buffer
        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfo();

        if (frameBuffer == null) {
            // Sized from the capture size and the submitted bytes per pixel, for example 540×960×4
            // = 2,073,600 bytes. Later calls keep the same buffer.
            frameBuffer = ByteBuffer.allocateDirect(compScreenSize.getWidth() * compScreenSize.getHeight() * bytesPerPixel);
        }

        // consider orientation
        int rotation = deviceInfo.getRotation(JalvibexCore.getInstance().getApplication());

        // View size, converter and top offset are recomputed only when the reported rotation
        // changes.
        if (rotation != this.rotation) {
            DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics(JalvibexCore.getInstance().getApplication());

            this.viewWidth = displayMetrics.widthPixels;
            this.viewHeight = displayMetrics.heightPixels;
            this.rotation = rotation;

            // The row stride is width times bytes per pixel with no padding, matching
            // frameBuffer's packed layout.
            converter =
                    new FrameConverter(
                            compScreenSize.getWidth() * bytesPerPixel,
                            bytesPerPixel);

            Activity activity = JalvibexCore.getInstance().getCaptureState().getCurrentActivity();
            if (activity == null || activity.getWindow() == null) {
                topOffset = 0;
            } else {
                View decorView = activity.getWindow().getDecorView();
                // Prefers the view tracked from an earlier call, then the first SurfaceView under
                // the decor view, and falls back to the decor view itself.
                View view = getTrackedView();

                if (view == null) {
                    view = findSurfaceView(decorView);
                }

                if (view == null) {
                    decorView.getLocationOnScreen(location);
                } else {
                    view.getLocationOnScreen(location);

                    trackedView = new WeakReference<>(view);
                }

                // The view's vertical screen position becomes the offset passed to the scaler.
                topOffset = location[1];
            }
        }
    }

    private View getTrackedView() {
        return trackedView == null ? null : trackedView.get();
    }

    /**
     * Depth-first pre-order search that returns the first SurfaceView found, or null if there is
     * none.
     */
    private static View findSurfaceView(View view) {
        if (view == null) {
            return null;
        }

        if (view instanceof SurfaceView) {
            return view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = findSurfaceView(vg.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    private final Runnable processFrameTask = new Runnable() {
        @Override
        public void run() {
            // The lock covers the whole task, including onFrameCaptured, and finally releases it
            // even on the early return.
            JalvibexCore
                    .getInstance()
                    .getLock()
                    .lock();

            try {
                if (!captureState.isRecording()) {
                    return;
                }

                processing = true;

                long submitTime = System.currentTimeMillis();

                ScreenSize compScreenSize =
                        JalvibexCore
                                .getInstance()
                                .getDeviceInfo()
                                .getCaptureScreenSize(JalvibexCore.getInstance().getApplication());

                sync.update(JalvibexCore.getInstance());

                prepareBuffers(compScreenSize);

                // When the gate is closed, onFrameCaptured is still called, with frameBuffer's
                // previous contents and the gate.
                if (sync.isOpen()) {
                    VideoUtilities.safeFillScaledBuffer(
                            sourceWidth,
                            sourceHeight,
                            sourceBuffer,
                            viewWidth,
                            viewHeight,
                            topOffset,
                            frameBuffer,
                            compScreenSize.getWidth(),
                            compScreenSize.getHeight(),
                            true,
                            bytesPerPixel);
                }

                // Cleared before the callback, so isReady can already return true while
                // onFrameCaptured runs.
                processing = false;

                settings.onFrameCaptured(
                        frameBuffer,
                        converter,
                        sync,
                        submitTime,
                        false);
            } catch (Exception e) {
                Logger.error(logTag, "mProcessFrameRunnable failed", e);
                // Reset here so a failed frame does not leave isReady false.
                processing = false;
            } finally {
                JalvibexCore
                        .getInstance()
                        .getLock()
                        .unlock();
            }
        }
    };
}
