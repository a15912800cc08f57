/*
 * Static helpers that turn Android MotionEvent and KeyEvent data into InputEvent fields. Tool
 * types map to the TOOL_ constants, and action codes map to InputEventStage values. Per-pointer
 * pressure and contact size are copied into a pooled InputEvent or cleared from it. Stage
 * converters return null for actions they do not handle, so callers must check the result before
 * using it.
 */
package com.jalvibex.library.interception.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.RestrictTo;

import com.jalvibex.library.shared.util.StringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class InputUtils {

    public static final int TOOL_TOUCH = 1;
    public static final int TOOL_MOUSE = 2;
    public static final int TOOL_PEN = 3;
    public static final int TOOL_OTHER = 5;
    public static final int TOOL_ERASER = 6;
    public static final int TOOL_KEY = 7;
    public static final int TOOL_GAMEPAD = 8;
    public static final int TOOL_ROTARY = 9;
    public static final int TOOL_TRACKBALL = 10;

    public static final int KEYCODE_REDACTED = -1;

    private static final char[] randomChars = new char[10];

    /**
     * Synchronized so that only one thread at a time passes the shared randomChars buffer to
     * StringUtils.
     */
    static synchronized String randomString() {
        return StringUtils.randomString(randomChars);
    }

    static int toInputTool(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER: return TOOL_TOUCH;
            case MotionEvent.TOOL_TYPE_STYLUS: return TOOL_PEN;
            case MotionEvent.TOOL_TYPE_MOUSE: return TOOL_MOUSE;
            case MotionEvent.TOOL_TYPE_ERASER: return TOOL_ERASER;
            case MotionEvent.TOOL_TYPE_UNKNOWN:
            // Unknown tool types, and any type not listed here, become TOOL_OTHER.
            default: return TOOL_OTHER;
        }
    }

    static void fillPointerData(MotionEvent motionEvent, int actionIndex, InputEvent pointerData) {
        // Pressure is clamped to at most 1, so 1.3 is stored as 1.0 while 0.4 stays 0.4; low
        // values are not raised.
        pointerData.force = Math.min(1f, motionEvent.getPressure(actionIndex));
        pointerData.majorRadius = motionEvent.getToolMajor(actionIndex);
        pointerData.minorRadius = motionEvent.getToolMinor(actionIndex);
        pointerData.tool = InputUtils.toInputTool(motionEvent.getToolType(actionIndex));
    }

    static void clearPointerData(InputEvent pointerData, Integer lastItemToolType) {
        pointerData.force = 0;
        pointerData.majorRadius = 0;
        pointerData.minorRadius = 0;
        // A null last tool type is treated as TOOL_TYPE_UNKNOWN, so the tool becomes TOOL_OTHER.
        pointerData.tool = toInputTool(lastItemToolType == null ? MotionEvent.TOOL_TYPE_UNKNOWN : lastItemToolType);
    }

    static InputEventStage toMaskedStage(int maskedAction) {
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: return InputEventStage.Start;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: return InputEventStage.End;

            case MotionEvent.ACTION_MOVE: return InputEventStage.Move;

        }

        // Any other action, such as a hover or scroll action, has no touch stage and yields null.
        return null;
    }

    static InputEventStage toTouchStage(int action) {
        switch (action) {
            // The raw codes 1, 2 and 3 match the byte values of Start, Move and End in
            // InputEventStage.
            case 1: return InputEventStage.Start;
            case 2: return InputEventStage.Move;
            case 3: return InputEventStage.End;
        }

        return null;
    }

    static InputEventStage toHoverStage(int maskedAction) {
        switch (maskedAction) {
            // A mouse button press and release open and close a stage, just as a touch down and up
            // would.
            case MotionEvent.ACTION_BUTTON_PRESS: return InputEventStage.Start;
            case MotionEvent.ACTION_BUTTON_RELEASE: return InputEventStage.End;
            case MotionEvent.ACTION_HOVER_MOVE: return InputEventStage.Move;
            case MotionEvent.ACTION_SCROLL: return InputEventStage.Scroll;
        }

        return null;
    }

    static InputEventStage toKeyStage(int maskedAction) {
        switch (maskedAction) {
            case KeyEvent.ACTION_DOWN: return InputEventStage.KeyDown;
            case KeyEvent.ACTION_UP: return InputEventStage.KeyUp;
        }

        return null;
    }
}
