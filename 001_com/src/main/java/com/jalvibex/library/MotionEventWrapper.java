package com.jalvibex.library;

import android.view.MotionEvent;

/**
 * Wraps the live event without copying it, so every value is read from the event at the time of
 * the call.
 */
final class MotionEventWrapper implements TouchSource {
    private final MotionEvent event;

    public MotionEventWrapper(MotionEvent event) {
        this.event = event;
    }

    @Override
    public TouchAction getAction() {
        // Primary and pointer downs both map to Start, ups to End and cancel to Cancel. Any other
        // action, such as hover or scroll, gives null, which callers have to handle.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                return TouchAction.Move;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return TouchAction.Start;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return TouchAction.End;

            case MotionEvent.ACTION_CANCEL:
                return TouchAction.Cancel;
        }

        return null;
    }

    @Override
    public float getPressure(int index) {
        return this.event.getPressure(index);
    }

    /**
     * Touch size is read from the tool major and minor axes, not the touch axes.
     */
    @Override
    public float getTouchMajor(int index) {
        return event.getToolMajor(index);
    }

    @Override
    public float getTouchMinor(int index) {
        return event.getToolMinor(index);
    }

    @Override
    public int getToolType(int index) {
        return this.event.getToolType(index);
    }

    @Override
    public int getActionIndex() {
        return event.getActionIndex();
    }

    @Override
    public int getPointerId(int index) {
        return this.event.getPointerId(index);
    }

    @Override
    public float getX(int index) {
        return this.event.getX(index);
    }

    @Override
    public float getY(int index) {
        return this.event.getY(index);
    }

    @Override
    public int getPointerCount() {
        return this.event.getPointerCount();
    }
}
