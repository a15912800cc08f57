/*
 * Lets a source report secure rectangles for a given bounds limit, plus an expected count;
 * onUpdate does nothing unless overridden.
 */
package com.jalvibex.library.shared.security.privacy;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PrivacySecureAreasProvider {
    interface Areas {
        @Nullable Rect[] getAreasBounds();
        int getAreasCount();
    }

    @Nullable Areas getAreas(@NonNull Rect boundsLimit);
    int getPotentialAreasCount();

    default void onUpdate() {
        // Do nothing by default
    }
}
