package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DisplayListCanvas;
import android.view.RenderNode;
import android.view.ThreadedRenderer;

/**
 * Hardware-accelerated canvas holder using hidden DisplayListCanvas APIs.
 */
class HardwareCanvasHolder extends CanvasHolder
{
    private static final String TAG = "F0";

    private RenderNode renderNode;
    private DisplayListCanvas displayCanvas;

    HardwareCanvasHolder(int width, int height)
    {
        super(width, height);
    }

    @Override
    public Canvas createCanvas()
    {
        try
        {
            // Uses hidden platform classes. Any failure is logged and yields null instead of
            // throwing.
            RenderNode node = RenderNode.create("HardwareCanvasApiO", null);
            node.setLeftTopRightBottom(0, 0, width, height);
            node.setClipToBounds(true);

            // The fields are set only after start succeeds, so createBitmap returns null when no
            // canvas was created.
            DisplayListCanvas hwCanvas = node.start(width, height);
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
        if (renderNode == null || displayCanvas == null) return null;

        try
        {
            // Recording must end before the node can be rendered into a bitmap.
            renderNode.end(displayCanvas);

            Bitmap hwBitmap = ThreadedRenderer.createHardwareBitmap(renderNode, width, height);
            if (hwBitmap == null) return null;

            // The hardware bitmap is copied to an immutable ARGB_8888 bitmap whose pixels can be
            // read, then the hardware one is recycled.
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
        // Only drops the references. The node is not otherwise torn down.
        renderNode = null;
        displayCanvas = null;
    }
}
