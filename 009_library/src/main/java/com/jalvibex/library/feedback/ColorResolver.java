package com.jalvibex.library.feedback;

import androidx.compose.ui.graphics.ColorKt;

import com.jalvibex.library.ui.AppearanceUtils;

/*
 * Resolves appearance color from AppearanceUtils, with fallback to default.
 */
public abstract class ColorResolver {

    /**
     * Resolves color by key, falls back to default if not set in appearance config.
     *
     * @param key          Appearance config key.
     * @param defaultColor Default ARGB color value.
     * @return Resolved Color.
     */
    public static long resolveColor(String key, int defaultColor) {
        // A non-null value from AppearanceUtils overrides the default. Null means the key has no
        // configured color, so the default is used.
        Integer appearance = AppearanceUtils.getAppearanceColor(key);
        if (appearance != null) {
            defaultColor = appearance;
        }
        // Returns the packed Compose Color value as a long, not the ARGB int.
        return ColorKt.Color(defaultColor);
    }
}
