package com.jalvibex.library.screencapture;

import android.support.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.FrameRate;

abstract class CaptureBase
{
    protected final CaptureContext settings;

    protected CaptureBase(@NonNull CaptureContext options)
    {
        this.settings = options;
    }

    // Without a timestamp the plain frame duration is used; otherwise back off to three times the elapsed time.
    protected static long computeFrameDelay(Long sessionTimestamp)
    {
        long defaultDelay = FrameRate.getFrameDurationMs(JalvibexCore.getInstance().getVideoOptions().getFrameRate(), 100L);

        // Example: with a 66 ms frame duration and 40 ms since sessionTimestamp, the delay is
        // max(66, 120) = 120 ms.
        return sessionTimestamp == null ? defaultDelay
                : Math.max(defaultDelay, Math.round((System.currentTimeMillis() - sessionTimestamp) * 3.0));
    }

}
