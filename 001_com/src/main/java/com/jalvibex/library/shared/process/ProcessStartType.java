/*
 * Maps integer start-type codes to named constants. fromValue scans every constant in turn and
 * falls back to START_TYPE_UNSET for codes it does not know, so 7 yields UNSET.
 */
package com.jalvibex.library.shared.process;

public enum ProcessStartType {
    START_TYPE_UNSET(0),
    START_TYPE_COLD(1),
    START_TYPE_WARM(2),
    START_TYPE_HOT(3);

    private final int value;

    ProcessStartType(int value) {
        this.value = value;
    }

    public static ProcessStartType fromValue(int value) {
        for (ProcessStartType type : ProcessStartType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return START_TYPE_UNSET;
    }

    public int getValue() {
        return value;
    }
}
