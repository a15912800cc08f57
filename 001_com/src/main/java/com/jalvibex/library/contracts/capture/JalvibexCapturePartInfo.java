package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;

@Keep
public interface JalvibexCapturePartInfo extends Serializable {
    long getGeneration();

    int getNumber();

    long getStartTimestamp();

    long getEndTimestamp();

    void setEndTimestamp(long endTimestamp);

    long getDuration();

    @NonNull
    byte[] toByteArray();
}
