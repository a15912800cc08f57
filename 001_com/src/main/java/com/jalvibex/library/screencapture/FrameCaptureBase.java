/*
 * Base state for a frame capturer: the listener, handler, video mode and display it was built
 * with, a weak link to the owning ScreenCapture, and volatile capturing, paused and frame-formed
 * flags read through final accessors. start and stop toggle the capturing flag, and pause and
 * resume toggle the paused flag. The two frame callbacks do nothing here, so subclasses override
 * the ones they handle. computeFrameIntervalMs sets the pacing between frames.
 */
package com.jalvibex.library.screencapture;

import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

abstract class FrameCaptureBase {
    protected final ScreenCaptureEventListener listener;
    protected final Handler handler;
    /**
     * Weak so that this capturer does not keep the ScreenCapture alive. isScreenCaptureRunning
     * reports false once it has been collected.
     */
    protected final WeakReference screenCaptureRef;
    protected final InternalVideoMode videoMode;
    protected final Display display;
    protected long startTimeMs = 0;
    protected volatile boolean isCapturing;
    protected volatile boolean isPaused;
    protected volatile boolean hasFormedFrame;

    protected FrameCaptureBase(ScreenCaptureEventListener listener, Handler handler, ScreenCapture screenCapture, InternalVideoMode videoMode, Display display) {
        this.listener = listener;
        this.handler = handler;
        this.screenCaptureRef = new WeakReference<>(screenCapture);
        this.videoMode = videoMode;
        this.display = display;
    }

    /**
     * With a 100 ms frame duration, forming a frame in 50 ms gives 150 ms, while 20 ms gives 60,
     * so 100 is returned. A null start returns the frame duration.
     */
    protected static long computeFrameIntervalMs(Long startFrameForming) {
        final JalvibexCore core = JalvibexCore.getInstance();
        long minInterval = FrameRate.getFrameDurationMs(core.getVideoConfig().getFrameRateType(), 100);

        if (startFrameForming == null) {
            return minInterval;
        }

        long skew = System.currentTimeMillis() - startFrameForming;

        // The interval is at least the frame duration, or three times the time spent forming the frame.
        final int performanceMultiplier = 3;
        skew *= performanceMultiplier;

        if (skew > minInterval) {
            return skew;
        }

        return minInterval;
    }

    protected final boolean isScreenCaptureRunning() {
        final ScreenCapture screenCapture = (ScreenCapture) screenCaptureRef.get();

        if (screenCapture == null) {
            return false;
        }

        return screenCapture.isCapturing();
    }

    public void onNativeFrame(long sourceBufferPointer, int width, int height, long startToFormTimestamp, boolean doAllOnUiThread) {
    }

    public void onByteBufferFrame(ByteBuffer byteBuffer, int width, int height, int pixelStride, long startToFormTimestamp) {
    }

    public final boolean isFrameFormed() {
        return hasFormedFrame;
    }

    public final boolean isRecording() {
        return isCapturing;
    }

    public final boolean isNotPaused() {
        return !isPaused;
    }

    public boolean isEnabled() {
        return true;
    }

    public void resume() {
        this.isPaused = false;
    }

    public void pause() {
        this.isPaused = true;
    }

    /**
     * Only the first call made while not capturing records the start time, and a timestamp of 0
     * means the current time. Later calls keep the original start and still return true.
     */
    public boolean start(long startTimestamp) {
        if (!this.isCapturing) {
            this.startTimeMs = startTimestamp;
            if (startTimestamp == 0) {
                this.startTimeMs = System.currentTimeMillis();
            }

            this.isCapturing = true;
        }

        return true;
    }

    /**
     * In this class both stop methods only clear the capturing flag and ignore their parameters.
     */
    public void stop(long stopTimestamp, boolean releaseAllResources) {
        this.isCapturing = false;
    }

    public void stopCapture() {
        this.isCapturing = false;
    }

    public InternalVideoMode getVideoMode() {
        return this.videoMode;
    }
}
