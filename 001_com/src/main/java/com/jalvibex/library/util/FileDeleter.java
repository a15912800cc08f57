package com.jalvibex.library.util;

import androidx.annotation.Nullable;

import com.jalvibex.library.shared.util.FileUtils;

import java.io.File;

/**
 * Deletes single files; true when nothing is left at the path.
 */
public final class FileDeleter {
    private FileDeleter() {
    }

    public static boolean delete(@Nullable String path) {
        return FileUtils.deleteFile(path);
    }

    public static boolean delete(@Nullable File file) {
        return FileUtils.deleteFile(file);
    }

    /**
     * @param silently failures are not reported (the result still tells)
     */
    public static boolean delete(@Nullable File file, boolean silently) {
        return FileUtils.deleteFile(file);
    }
}
