/*
 * Copies a DragEvent's position and maps its action to a TouchAction, exposing the result as a
 * single-pointer TouchSource.
 */
package com.jalvibex.library;

import android.view.DragEvent;

final class DragEventSnapshot implements TouchSource
{
    private final float x;
    private final float y;
    private final TouchAction type;
    private final int pointerId;

    public DragEventSnapshot(DragEvent event, TouchSource source) {
        x = event.getX();
        y = event.getY();

        // Drag started, location and drop become Start, Move and End; every other drag action,
        // such as entered, exited or ended, becomes Unknown.
        int action = event.getAction();
        if(action ==  DragEvent.ACTION_DRAG_STARTED) {
            type = TouchAction.Start;
        }
        else if(action == DragEvent.ACTION_DRAG_LOCATION) {
            type = TouchAction.Move;
        }
        else if(action == DragEvent.ACTION_DROP) {
            type = TouchAction.End;
        }
        else {
            type = TouchAction.Unknown;
        }

        // The tool type of the source's first pointer is kept in pointerId and returned by
        // getToolType for any index; with no source it is 0.
        if (source != null) {
            pointerId = source.getToolType(0);
        } else {
            pointerId = 0;
        }
    }

    /**
     * A DragEvent carries no pressure or contact size, so these getters return 0.
     */
    @Override
    public float getPressure(int pointerIndex) {
        return 0;
    }

    @Override
    public float getTouchMajor(int pointerIndex) {
        return 0;
    }

    @Override
    public float getTouchMinor(int pointerIndex) {
        return 0;
    }

    @Override
    public int getToolType(int pointerIndex) {
        return pointerId;
    }

    @Override
    public int getActionIndex() {
        return 0;
    }

    /**
     * Whatever index is passed, the answer is pointer id 0 and the same stored coordinates.
     */
    @Override
    public int getPointerId(int index) {
        return 0;
    }

    @Override
    public float getX(int index) {
        return x;
    }

    @Override
    public float getY(int index) {
        return y;
    }

    @Override
    public int getPointerCount() {
        return 1;
    }

    @Override
    public TouchAction getAction() {
        return type;
    }
}
