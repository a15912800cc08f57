/*
 * Turns frames delivered from a native source into a pixel buffer that is handed to the capture
 * settings. onFrameAvailable stores the native handle, size and timestamp under the object's
 * monitor, then runs the processing runnable at once or posts it to the handler. requestFrame
 * posts the same runnable without storing anything, so it reprocesses the last stored values. The
 * runnable copies those values under the monitor and takes the core's global lock. It then skips
 * all work unless the controller is capturing, resizes buffers, fills the buffer through native
 * conversion when the frame gate allows it, and passes buffer, row converter and gate to
 * settings.processFrame.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.screencapture.frame.FrameConverter;
import com.jalvibex.library.screencapture.frame.FrameGate;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

import java.nio.ByteBuffer;

public class FrameCaptureWorker extends CaptureBase {

    private static final String TAG = FrameCaptureWorker.class.getSimpleName();

    private final ScreenCaptureController controller;
    private final Handler handler;

    /**
     * Native object handle from the latest onFrameAvailable call, passed unchanged to the native
     * conversion.
     */
    private long rotationHandle;

    private int frameWidth;
    private int frameHeight;
    private long timestamp;

    /**
     * Direct buffer at 4 bytes per pixel; it is replaced only when the required capacity changes,
     * so the same buffer and its previous contents carry over between frames of equal size.
     */
    private volatile ByteBuffer buffer;

    private FrameConverter rowBuffer;

    private final FrameGate frameGate = new FrameGate();

    private final int[] location = new int[2];
    /**
     * Screen Y position of the current activity's decor view, refreshed only when rowBuffer is
     * rebuilt.
     */
    private int decorOffsetY;

    /**
     * -1 means no orientation recorded yet; the first prepareBuffers call rebuilds anyway because
     * buffer is still null.
     */
    private int lastOrientation = -1;

    protected FrameCaptureWorker(@NonNull CaptureContext context, Handler handler,
                                 ScreenCaptureController controller) {
        super(context);
        this.handler = handler;
        this.controller = controller;
    }

    void requestFrame() {
        handler.post(mProcessFrameRunnable);
    }

    void onFrameAvailable(long nativeObject, int frameWidth,
                          int frameHeight, long timestamp, boolean needImmediately) {

        // The four fields are written together under the monitor so the runnable never reads a
        // handle from one frame with the size of another.
        synchronized (this) {
            this.rotationHandle = nativeObject;

            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;

            this.timestamp = timestamp;
        }

        if (needImmediately) {
            // Running inline processes the frame on the caller's thread, which then also takes the
            // core lock inside the runnable.
            mProcessFrameRunnable.run();
        } else {
            handler.post(mProcessFrameRunnable);
        }
    }

    private void prepareBuffers(int frameWidth, int frameHeight) {
        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfo();

        // Example: a 720 by 720 buffer needs 720 * 720 * 4 = 2,073,600 bytes.
        int requiredCapacity = frameWidth * frameHeight * 4; // 4 bytes per pixel

        boolean resized = false;
        if (buffer == null || requiredCapacity != buffer.capacity()) {
            buffer = ByteBuffer.allocateDirect(requiredCapacity);
            resized = true;
        }

        int orientation = deviceInfo.getOrientation(JalvibexCore.getInstance().getApplication());

        // rowBuffer and decorOffsetY are rebuilt when the orientation or the frame size changes.
        if (orientation != lastOrientation || resized) {
            lastOrientation = orientation;

            // Row stride is the width in bytes: width 720 gives 2880 bytes per row at 4 bytes per
            // pixel.
            rowBuffer = new FrameConverter(frameWidth * 4, 4);

            Activity activity = JalvibexCore.getInstance().getCaptureState().getCurrentActivity();

            if (activity != null && activity.getWindow() != null) {
                // getLocationOnScreen writes x into location[0] and y into location[1]; only y is
                // kept.
                activity.getWindow().getDecorView().getLocationOnScreen(location);

                decorOffsetY = location[1];
            } else {
                decorOffsetY = 0;
            }
        }
    }

    private final Runnable mProcessFrameRunnable = new Runnable() {
        @Override
        public void run() {
            int frameWidth;
            int frameHeight;

            long timestamp;

            long handle;

            synchronized (FrameCaptureWorker.this) {
                frameWidth = FrameCaptureWorker.this.frameWidth;
                frameHeight = FrameCaptureWorker.this.frameHeight;

                timestamp = FrameCaptureWorker.this.timestamp;

                handle = FrameCaptureWorker.this.rotationHandle;
            }

            JalvibexCore.getInstance().getLock().lock();

            try {
                // Returning here still runs the finally block, so the core lock is always
                // released.
                if (!controller.isCapturing()) {
                    return;
                }

                frameGate.update(JalvibexCore.getInstance());

                // the buffer is square, sized by the larger frame side
                int maxSize = Math.max(frameWidth, frameHeight);

                // With both stored sizes zero, the adapter's frame size gives the buffer a usable
                // size and wall-clock time stands in as the timestamp.
                if (maxSize == 0) {
                    maxSize = Math.max(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight());
                    timestamp = System.currentTimeMillis();
                }

                prepareBuffers(maxSize, maxSize);

                // When the gate is not ready the buffer keeps its previous pixels, yet
                // processFrame below is still called with it.
                if (frameGate.isReady()) {
                    VideoUtilities.rotateFrame3To4BytesPixel(handle, frameWidth, frameHeight, buffer);
                }

                settings.processFrame(
                        buffer,
                        rowBuffer,
                        frameGate,
                        timestamp,
                        false);
            } catch (Exception ex) {
                Logger.error(TAG, "mProcessFrameRunnable failed", ex);
            } finally {
                JalvibexCore.getInstance().getLock().unlock();
            }
        }
    };
}
