package com.jalvibex.library.interception.input;

import androidx.annotation.RestrictTo;

/**
 * Pooled like GestureEvent, with a cap of 15 and the class object as the lock.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class InputEvent {

    /**
     * Private constructor - use {@link #obtain()} to obtain an instance.
     */
    private InputEvent() {
    }


    // Pool implementation

    private static InputEvent pool;
    private static int poolSize = 0;
    private static final int MAX_POOL_SIZE = 15;
    /**
     * Link to the next free instance; always null while the instance is in use.
     */
    private InputEvent nextInPool;

    /**
     * Obtain a pointer data instance from the pool or create a new one.
     * @return a pointer data instance.
     */
    public static InputEvent obtain() {
        // Must be the same lock recycle uses, or the list and poolSize can get out of step.
        synchronized (InputEvent.class) {
            InputEvent pointerData = pool;
            if (pointerData != null) {
                pool = pointerData.nextInPool;
                pointerData.nextInPool = null;
                --poolSize;
                return pointerData;
            }
        }

        return new InputEvent();
    }

    /**
     * Return a pointer data instance back to the pool. Only call this once
     * the data is done being used.
     */
    public void recycle() {
        // Every field is reset, including secure and textInput, so a reused instance cannot carry
        // an earlier key code or secure flag.
        type = null;
        id = null;

        timestamp = 0;
        displayId = 0;

        x = 0f;
        y = 0f;
        force = 0f;
        tool = 0;
        majorRadius = 0f;
        minorRadius = 0f;

        button = 0;
        source = 0;

        keyCode = 0;
        metaState = 0;

        scrollAmount = 0f;

        secure = false;
        textInput = false;
        // Cleared before locking so an instance that does not fit in a full pool keeps no link
        // into the list.
        nextInPool = null;

        synchronized (InputEvent.class) {
            if (poolSize < MAX_POOL_SIZE) {
                nextInPool = pool;
                pool = this;
                ++poolSize;
            }
        }
    }

    // Pointer Data

    public InputEventStage type;
    /**
     * Filled by the caller; recycle resets it to null.
     */
    public String id;

    public long timestamp;
    public int displayId;

    /** See {@link android.view.MotionEvent#getX(int)}. */
    public float x;

    /** See {@link android.view.MotionEvent#getY(int)}. */
    public float y;

    /** Pressure value, capped at 1. */
    public float force;

    /** See {@link InputUtils#toInputTool(int)}. */
    public int tool;

    /** Major axis of an ellipse that represents the touch area.
     * See {@link android.view.MotionEvent#getToolMajor(int)}. */
    public float majorRadius;

    /** Minor axis of an ellipse that represents the touch area.
     * See {@link android.view.MotionEvent#getToolMinor(int)}. */
    public float minorRadius;

    // Mouse Data

    public int button;
    public int source;

    // Key Event Data

    public int keyCode;
    public int metaState;

    // Scroll Data

    public float scrollAmount;

    // Secure Input

    public boolean secure;
    public boolean textInput;
}
