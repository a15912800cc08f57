/*
 * Records drawing into a Picture and renders it into a fixed-size ARGB_8888 bitmap. createCanvas
 * must run before createBitmap, or createBitmap returns null.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

class PictureCanvas extends CanvasHolder {
    private Picture picture;
    private Canvas canvas;

    PictureCanvas(int w, int h) {
        super(w, h);
    }

    @Override
    public Canvas createCanvas() {
        picture = new Picture();
        canvas = picture.beginRecording(width, height);
        return canvas;
    }

    @Override
    public Bitmap createBitmap() {

        // endRecording closes the canvas from createCanvas, so drawing must be finished before
        // this call.
        if (picture != null){
            picture.endRecording();
            return Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
        }

        return null;
    }

    @Override
    protected void release() {
        picture = null;
        canvas = null;
    }
}
