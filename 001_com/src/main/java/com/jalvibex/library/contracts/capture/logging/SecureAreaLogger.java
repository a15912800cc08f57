package com.jalvibex.library.contracts.capture.logging;

import android.graphics.Rect;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Two abstract overloads, so unlike the other loggers it cannot be implemented as a lambda.
 */
@Keep
public interface SecureAreaLogger {
    /**
     * Logs secure areas on the screen.
     * @param areaList List of area rectangles.
     */
    void logSecureArea(List<Rect> areaList);

    /**
     * Logs a secure area on the screen.
     * @param secureArea Secure area.
     */
    void logSecureArea(Rect secureArea);
}
