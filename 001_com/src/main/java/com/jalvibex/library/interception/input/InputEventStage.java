/*
 * Lists the stages of an input event, each tied to a byte code from 0 to 6. fromValue turns a code
 * back into a constant, and toString gives a lowercase label, so Start prints "begin".
 */
package com.jalvibex.library.interception.input;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum InputEventStage {
    Unknown((byte)0),
    Start((byte)1),
    Move((byte)2),
    End((byte)3),
    Scroll((byte)4),
    KeyDown((byte)5),
    KeyUp((byte)6);

    private final byte value;

    InputEventStage(byte value) {
        this.value = value;
    }

    @NonNull
    public static InputEventStage fromValue(byte value) {
        // Any code outside 1 to 6, such as (byte)9, falls back to Unknown, so fromValue never
        // returns null.
        switch (value) {
            case 1: return Start;
            case 2: return Move;
            case 3: return End;
            case 4: return Scroll;
            case 5: return KeyDown;
            case 6: return KeyUp;
            case 0:
            default: return Unknown;
        }
    }

    @NonNull
    @Override
    public String toString() {
        switch (value) {
            case 1: return "begin";
            case 2: return "move";
            case 3: return "end";
            case 4: return "scroll";
            case 5: return "keydown";
            case 6: return "keyup";
            case 0:
            default: return "unknown";
        }
    }

    public byte getValue() {
        return value;
    }
}
