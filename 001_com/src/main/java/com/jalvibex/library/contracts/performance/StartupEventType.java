/*
 * Enumerates start and end markers for startup events, each with a fixed integer id from 0x01 to
 * 0x0E, where every START constant is followed by its END; getId and fromId convert between
 * constants and ids.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;

@Keep
public enum StartupEventType {
    METHOD_START(0x01),
    METHOD_END(0x02),
    CALL_START(0x03),
    CALL_END(0x04),
    LOOP_START(0x05),
    LOOP_END(0x06),

    PROVIDER_START(0x07),
    PROVIDER_END(0x08),
    APPLICATION_START(0x09),
    APPLICATION_END(0x0A),

    ACTIVITY_START(0x0B),
    ACTIVITY_END(0x0C),

    ANNOTATED_START(0x0D),
    ANNOTATED_END(0x0E),
    ;

    private final int mId;

    StartupEventType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Maps an id back to its constant, the inverse of getId; for example 0x0B gives ACTIVITY_START
     * and 0x0E gives ANNOTATED_END.
     */
    public static StartupEventType fromId(int id) {
        switch (id) {
            case 0x01: return METHOD_START;
            case 0x02: return METHOD_END;
            case 0x03: return CALL_START;
            case 0x04: return CALL_END;
            case 0x05: return LOOP_START;
            case 0x06: return LOOP_END;
            case 0x07: return PROVIDER_START;
            case 0x08: return PROVIDER_END;
            case 0x09: return APPLICATION_START;
            case 0x0A: return APPLICATION_END;

            case 0x0B: return ACTIVITY_START;
            case 0x0C: return ACTIVITY_END;

            case 0x0D: return ANNOTATED_START;
            case 0x0E: return ANNOTATED_END;
        }

        // Any id outside 0x01 to 0x0E, such as 0 or 0x0F, yields null, so callers must check the
        // result.
        return null;
    }
}
