/*
 * Records drawing into an android.view.RenderNode through reflection and turns the result into a
 * software bitmap. createCanvas must run first: it sizes the node to width by height, starts
 * recording, and stores the node and canvas. createBitmap ends that recording, renders a hardware
 * bitmap through ThreadedRenderer, and returns an ARGB_8888 copy. Either step returns null when
 * any reflective call fails, and release drops the stored references.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Hardware-accelerated canvas holder using hidden DisplayListCanvas APIs (API 26-28), reached
 * through reflection since the public SDK does not declare them.
 */
class HardwareCanvasHolder extends CanvasHolder
{
    private static final String TAG = "F0";

    private Object renderNode;
    private Canvas displayCanvas;

    HardwareCanvasHolder(int width, int height)
    {
        super(width, height);
    }

    @Override
    public Canvas createCanvas()
    {
        try
        {
            Class<?> nodeClass = Class.forName("android.view.RenderNode");
            Object node = nodeClass.getMethod("create", String.class, View.class).invoke(null, "HardwareCanvasApiO", null);
            nodeClass.getMethod("setLeftTopRightBottom", int.class, int.class, int.class, int.class).invoke(node, 0, 0, width, height);
            nodeClass.getMethod("setClipToBounds", boolean.class).invoke(node, true);

            Canvas hwCanvas = (Canvas) nodeClass.getMethod("start", int.class, int.class).invoke(node, width, height);
            // A null canvas leaves both fields unset, so a later createBitmap also returns null.
            if (hwCanvas == null) return null;

            renderNode = node;
            displayCanvas = hwCanvas;
            return hwCanvas;
        }
        catch (Exception e)
        {
            Logger.logError(TAG, "error creating canvas", e);
            return null;
        }
    }

    @Override
    public Bitmap createBitmap()
    {
        // Without a successful createCanvas there is no recording to end.
        if (renderNode == null || displayCanvas == null) return null;

        try
        {
            Class<?> nodeClass = renderNode.getClass();
            // end receives the canvas that start returned, closing the recording before the node
            // is rendered.
            nodeClass.getMethod("end", Class.forName("android.view.DisplayListCanvas")).invoke(renderNode, displayCanvas);

            Bitmap hwBitmap = (Bitmap) Class.forName("android.view.ThreadedRenderer")
                    .getMethod("createHardwareBitmap", nodeClass, int.class, int.class).invoke(null, renderNode, width, height);
            if (hwBitmap == null) return null;

            // The hardware bitmap is copied into an immutable ARGB_8888 bitmap and then recycled,
            // so the caller only ever gets the copy.
            Bitmap result = hwBitmap.copy(Bitmap.Config.ARGB_8888, false);
            result.setPremultiplied(true);
            hwBitmap.recycle();
            return result;
        }
        catch (Exception e)
        {
            Logger.logError(TAG, "error building bitmap", e);
            return null;
        }
    }

    @Override
    protected void release()
    {
        renderNode = null;
        displayCanvas = null;
    }
}
