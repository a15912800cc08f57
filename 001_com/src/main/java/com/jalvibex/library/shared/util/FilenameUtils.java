package com.jalvibex.library.shared.util;

import androidx.annotation.Nullable;

/**
 * File name helpers, handed on to commons-io.
 */
public final class FilenameUtils {
    private FilenameUtils() {
    }

    /**
     * Joins a base path and a name. An absolute name is returned as is (normalized); the result is
     * null when either part is null or the path cannot be normalized (e.g. too many "..").
     */
    @Nullable
    public static String concat(@Nullable String basePath, @Nullable String fileName) {
        if (basePath == null || fileName == null) {
            return null;
        }
        return org.apache.commons.io.FilenameUtils.concat(basePath, fileName);
    }
}
