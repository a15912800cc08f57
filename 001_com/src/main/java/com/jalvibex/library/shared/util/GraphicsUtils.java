package com.jalvibex.library.shared.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GraphicsUtils
{
    /**
     * Lowest scale factor applied; smaller requested factors are raised to this.
     */
    public static final float PRIVACY_SCALE_MIN = 0.05f;
    /**
     * Smallest output side after scaling, so a bitmap with a side of 16 or less is never changed.
     */
    public static final int PRIVACY_SCALE_MIN_DIM = 16;

    /**
     * Returns true if the bitmap is null, recycled, or has zero dimensions.
     */
    public static boolean isEmptyBitmap(@Nullable Bitmap bitmap)
    {
        return bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }

    /**
     * Clamp the privacy-driven downscale factor to the allowed range and map
     * no-op inputs to {@code 1.0f}.
     */
    public static float clampPrivacyScale(float privacyScale)
    {
        // NaN and any factor of 1 or more mean no downscale. Negative factors fall through and are
        // raised to the minimum.
        if (Float.isNaN(privacyScale) || privacyScale >= 1f)
        {
            return 1f;
        }

        return Math.max(PRIVACY_SCALE_MIN, privacyScale);
    }

    /**
     * Compute the scaled dimension for a source dimension and a clamped
     * scale factor. The rounded result has its lowest bit cleared so it is
     * even, and is floored at {@link #PRIVACY_SCALE_MIN_DIM}.
     */
    public static int computePrivacyScaledDim(int srcDim, float clampedScale)
    {
        int rounded = Math.round(srcDim * clampedScale);
        // Clears the lowest bit to make the size even, e.g. 101 * 0.5 = 50.5, rounds to 51,
        // becomes 50. Then 100 * 0.05 = 5 becomes 4 and is floored to 16.
        int even = rounded & ~1;
        return Math.max(even, PRIVACY_SCALE_MIN_DIM);
    }

    /**
     * Apply privacy downscale + upscale-back to a bitmap in place.
     * The bitmap is scaled down and drawn back at its original size, so its
     * dimensions stay the same while pixel fidelity is reduced.
     *
     * When the scaled size would not be strictly smaller than the source on
     * both axes, the method is a no-op.
     */
    public static void applyPrivacyScaleInPlace(@NonNull Bitmap src, float clampedScale)
    {
        // Canvas can only draw into a mutable bitmap, so immutable sources are left as they are.
        if (clampedScale >= 1f || isEmptyBitmap(src) || !src.isMutable())
        {
            return;
        }

        int origW = src.getWidth();
        int origH = src.getHeight();
        int smallW = computePrivacyScaledDim(origW, clampedScale);
        int smallH = computePrivacyScaledDim(origH, clampedScale);

        // Nothing to do when the scaled size is not strictly smaller on both axes.
        if (smallW >= origW || smallH >= origH)
        {
            return;
        }

        Bitmap scaled = null;
        try
        {
            scaled = Bitmap.createScaledBitmap(src, smallW, smallH, true);
            // Guards against the scaler handing back the source itself, which the finally block
            // must never recycle.
            if (scaled == null || scaled == src)
            {
                return;
            }

            Canvas canvas = new Canvas(src);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(false);
            // A null source rect stretches the whole small bitmap over the original bounds, and
            // filtering smooths the enlarged pixels.
            canvas.drawBitmap(scaled, null, new Rect(0, 0, origW, origH), paint);
        }
        finally
        {
            if (scaled != null && scaled != src)
            {
                // Frees the temporary bitmap's pixel memory right away, including when drawing
                // throws.
                scaled.recycle();
            }
        }
    }
}
