package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;

@Keep
public enum JalvibexCapturePartSwitchReason {
    Start,
    Tick,
    GenerationSwitch,
    Stop,
}
