package com.jalvibex.library.events;

import android.util.Log;

/**
 * Level of a log line (Jalvibex.log, the LogLevel launch option, captured logcat lines). The int
 * values are Android's log priorities (android.util.Log), which the SDK writes into its log events.
 */
public enum JalvibexLogLevel {
    Verbose(2, 'V'),
    Debug(3, 'D'),
    Info(4, 'I'),
    Warning(5, 'W'),
    Error(6, 'E');

    private final int intValue;
    private final char logcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol) {
        this.intValue = intValue;
        this.logcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return intValue;
    }

    public char getLogcatSymbol() {
        return logcatSymbol;
    }

    /** The level of an Android log priority, or null for none (ASSERT counts as Error). */
    public static JalvibexLogLevel fromIntValue(int value) {
        if (value == Log.ASSERT) {
            return Error;
        }
        for (JalvibexLogLevel level : values()) {
            if (level.intValue == value) {
                return level;
            }
        }
        return null;
    }

    /** The level of a logcat priority letter (V, D, I, W, E; F and A count as Error), or null. */
    public static JalvibexLogLevel fromLogcatSymbol(char symbol) {
        if (symbol == 'F' || symbol == 'A') {
            return Error;
        }
        for (JalvibexLogLevel level : values()) {
            if (level.logcatSymbol == symbol) {
                return level;
            }
        }
        return null;
    }
}
