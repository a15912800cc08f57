package com.jalvibex.library.contracts.internal.reporting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Represents an origin of a reporting event.
 */
public interface ReportingSource extends Serializable {

    /**
     * Type of the reporting trigger.
     * @return Type of the reporting trigger.
     */
    @NonNull ReportingTriggerType getType();

    /**
     * Name of an origin of the report. Can be a gesture type, notification name, etc. which
     * triggered reporting.
     * @return Name of the origin, or {@code null} if not set.
     */
    @Nullable String getOrigin();

    /**
     * Labels differ from constant names: Notification is "bar", DialogFromCode is "code_dialog"
     * and Upload is "code_upload".
     */
    enum ReportingTriggerType {
        Unknown("unknown"),
        Crash("crash"),
        Assert("assert"),
        ShakeDevice("shake"),
        Screenshot("screenshot"),
        Notification("bar"),
        DialogFromCode("code_dialog"),
        Upload("code_upload"),
        Broadcast("broadcast");

        private final String label;

        ReportingTriggerType(String stringValue) {
            label = stringValue;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the label. Unlike ExceptionType, this enum has no fromString, so mapping a
            // label back needs a loop over values().
            return label;
        }
    }
}
