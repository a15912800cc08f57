/*
 * Ranks issue severity from 1 to 5 and maps those numbers back to constants.
 */
package com.jalvibex.library.data;

public enum IssueSeverity {
    VeryLow(1),
    Medium(2),
    High(3),
    Critical(4),
    Blocker(5);

    private final int value;
    IssueSeverity(int val) {
        value = val;
    }

    public int getIntValue() {
        return value;
    }

    public static IssueSeverity fromIntValue(int val) {

        // Relies on declaration order: 3 becomes index 2, High. Values outside 1 to 5 return null.
        val--;
        if (val >= 0 && val < IssueSeverity.values().length) {
            return IssueSeverity.values()[val];
        }

        return null;
    }
}
