/*
 * Records drawing on an offscreen surface and then copies the result onto a target Bitmap.
 * startRecording must come first: it wraps the bitmap and hands out the surface's Canvas for
 * drawing. finishRecording then renders the surface to a bitmap, draws that onto the target at the
 * origin and releases the surface.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

public class CanvasRecorder {
    private CanvasHolder surface;
    private Canvas canvas;

    /**
     * Picks the surface type by OS level: PictureCanvas from Q, HardwareCanvasHolder from O up to
     * Q, and a RuntimeException below O.
     */
    private void createSurface(int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            surface = new PictureCanvas(width, height);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            surface = new HardwareCanvasHolder(width, height);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The surface is created only when none exists, so it takes the size of the bitmap given at
     * that moment. A second call before finishRecording keeps the earlier surface and its size.
     */
    public Canvas startRecording(Bitmap bitmap) {
        canvas = new Canvas(bitmap);

        if (surface == null) {
            createSurface(bitmap.getWidth(), bitmap.getHeight());
        }
        return surface.createCanvas();
    }

    /**
     * Requires a prior startRecording, which sets both surface and canvas. The rendered bitmap is
     * recycled once drawn. Because release clears the surface, the next startRecording builds a
     * fresh one.
     */
    public void finishRecording() {
        Bitmap bitmap = surface.createBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            bitmap.recycle();
        }
        release();
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
