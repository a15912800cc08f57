package com.jalvibex.library.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.util.IOUtils;

/**
 * The stream helpers of shared.util.IOUtils under the name the older code uses.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeSilently(@Nullable AutoCloseable closeable) {
        IOUtils.closeSilently(closeable);
    }

    @Nullable
    public static String fromExceptionToString(@Nullable Throwable exception) {
        return IOUtils.fromExceptionToString(exception);
    }

    public static void writeBitmapToFile(@NonNull Bitmap bitmap, @NonNull String path) {
        IOUtils.writeBitmapToFile(bitmap, path);
    }
}
