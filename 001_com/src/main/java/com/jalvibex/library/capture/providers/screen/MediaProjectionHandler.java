package com.jalvibex.library.capture.providers.screen;

import android.content.Intent;

import com.jalvibex.library.data.NoVideoReason;

/**
 * The screen capture that records through MediaProjection, as the permission activity and the
 * projection service see it. Result codes: 1000 permission granted, 1001 skip this session,
 * 1002 capture already permitted, 1003 no capture.
 */
interface MediaProjectionHandler {
    void onPermissionResult(int resultCode, Intent data, boolean goingToBackground);

    void setNoVideoReason(NoVideoReason noVideoReason);

    MediaProjectionSettings getSettings();

    boolean shouldRequestPermission();

    boolean hasActiveProjection();

    boolean hasPermission();

    boolean restorePermission();

    void release();
}
