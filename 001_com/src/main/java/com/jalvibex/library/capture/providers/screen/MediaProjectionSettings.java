package com.jalvibex.library.capture.providers.screen;

/**
 * Settings of the MediaProjection capture.
 */
public class MediaProjectionSettings {
    /** Whether the user's answer to the consent dialog is kept for later sessions. */
    public boolean fullscreenRememberUserDecision = true;
}
