/*
 * Immutable holder for two theme flags: whether an activity's window is translucent and whether it
 * floats.
 */
package com.jalvibex.library.shared.types;

public final class ActivityThemeInfo {
    public final boolean IsWindowTranslucent;
    public final boolean IsWindowFloating;

    public ActivityThemeInfo(boolean isWindowTranslucent, boolean isWindowFloating) {
        IsWindowTranslucent = isWindowTranslucent;
        IsWindowFloating = isWindowFloating;
    }
}
