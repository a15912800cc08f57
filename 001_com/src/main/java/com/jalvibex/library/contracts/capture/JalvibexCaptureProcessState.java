package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;

@Keep
public enum JalvibexCaptureProcessState {
    Stopped,
    Running;

    public boolean isRunning() {
        return this == Running;
    }

    public boolean isStopped() {
        return this == Stopped;
    }
}
