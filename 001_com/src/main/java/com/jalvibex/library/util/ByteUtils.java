package com.jalvibex.library.util;

import androidx.annotation.Nullable;

public final class ByteUtils {
    private ByteUtils() {
    }

    public static boolean isEmpty(@Nullable byte[] data) {
        return data == null || data.length == 0;
    }
}
