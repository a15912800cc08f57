/*
 * Reasons why a report carries no video. Each reason has a lowercase string that toString returns,
 * is classed as initial or stable, and maps to the InternalVideoMode that recording should fall
 * back to.
 */
package com.jalvibex.library.data;

public enum NoVideoReason {
    SdkDisabled("sdk_disabled"),
    UserDisabled("user_disabled"),
    UnsupportedDevice("unsupported_device"),
    /**
     * This shares the string of UnsupportedDevice, so toString cannot tell the two apart; only
     * name() can.
     */
    MediaProjectionUnsupported("unsupported_device"),
    UnsupportedOs("unsupported_os"),
    Unknown("unknown"),
    RecordingNotStarted("recording_not_started"),
    LaunchedFromService("launched_from_service"),
    LowDiskMemory("low_disk_memory"),
    InstantApp("instant_app"),
    EncoderFailure("encoder_failure");

    String mStringValue;

    NoVideoReason(String stringValue) {
        mStringValue = stringValue;
    }

    public boolean isInitial() {
        return this == Unknown || this == RecordingNotStarted;
    }

    public boolean isStable() {
        return this == SdkDisabled || this == UnsupportedDevice || this == UnsupportedOs ||
                this == LaunchedFromService || this == InstantApp;
    }

    public InternalVideoMode getVideoRecordingType() {
        if (this == SdkDisabled || this == UnsupportedOs || this == LaunchedFromService ||
                this == LowDiskMemory || this == InstantApp || this == UnsupportedDevice) {
            return InternalVideoMode.None;
        } else if (this == MediaProjectionUnsupported || this == UserDisabled) {
            return InternalVideoMode.V1;
        } else {
            return InternalVideoMode.V2;
        }
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
