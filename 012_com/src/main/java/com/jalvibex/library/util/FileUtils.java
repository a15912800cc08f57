/*
 * File-system helpers on java.io.File that create a path's parent folders, delete and recreate
 * files, copy through a native routine and read a file's leading bytes. createFolder reports its
 * outcome as a FileResult, which recreateFile and createNewFileSilently check before they touch
 * the file itself.
 */
package com.jalvibex.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    public static FileResult createFolderForFile(File file, boolean removeIfFileExists) {
        return createFolder(file.getParent(), removeIfFileExists);
    }

    /**
     * A regular file at the path blocks creation and gives FileExists, unless removeIfFileExists
     * deletes it first. The result of mkdirs is judged by exists() afterwards, not by its return
     * value.
     */
    public static FileResult createFolder(String path, boolean removeIfFileExists) {
        File folderFile = new File(path);
        if (!folderFile.exists() || !folderFile.isDirectory()) {
            if (removeIfFileExists && folderFile.exists()) {
                folderFile.delete();
            }
            if (folderFile.exists()) {
                return FileResult.FileExists;
            } else {
                folderFile.mkdirs();
                if (!folderFile.exists()) {
                    return FileResult.CouldNotCreate;
                }
            }
        }

        return FileResult.Success;
    }

    public static boolean deleteFile(String path) {
        return FileUtils.deleteFile(new File(path));
    }

    /**
     * A null or absent file counts as deleted. Otherwise success means the file is gone
     * afterwards.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
            return !file.exists();
        }
        return true;
    }

    /**
     * Only frees the path: the folder is ensured and any old file is removed, but no new file is
     * created.
     */
    public static void recreateFile(String path) throws IOException {
        File file = new File(path);
        FileResult res = createFolderForFile(file, true);
        if (res != FileResult.Success) {
            throw new IOException("Couldn't create folder for file [" + path + "]");
        }

        if (!deleteFile(path)) {
            throw new IOException("Couldn't delete file [" + path + "]");
        }
    }

    /**
     * An existing file is deleted first, so success means a new empty file exists. A failing
     * createNewFile is logged and reported as false.
     */
    public static boolean createNewFileSilently(File file, boolean createFolders) {

        if (file.exists()) {
            if (!FileUtils.deleteFile(file.getPath())) {
                return false;
            }
        }

        try {
            if (createFolders) {
                FileResult res = FileUtils.createFolderForFile(file, true);
                if (res != FileResult.Success) {
                    return false;
                }
            }

            file.createNewFile();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "createNewFile failed for path [" + file.getPath() + "]", e);
            return false;
        }

        return file.exists();
    }

    public static boolean copyFile(File source, File dest) {
        final String pathFrom = source.getPath();
        final String pathTo = dest.getPath();
        // The native routine signals success with 0.
        final boolean failed = copyFileFastNative(pathFrom, pathTo) != 0;

        return !failed;
    }

    public static byte[] readFirstBytes(File file, int size) throws IOException, SecurityException {
        final long fileSize = file.length();
        // Clamps the request to the range 0 to the file length. For example, 100 on a 40-byte file
        // reads 40 bytes. A single short read returns null.
        size = (int) Math.min(fileSize, Math.max(0, size));
        final byte[] buffer = new byte[size];
        if (fileSize > 0) {
            try (FileInputStream is = new FileInputStream(file)) {
                int read = is.read(buffer, 0, size);
                if (read != size) {
                    return null;
                }
            }
        }
        return buffer;
    }

    private static native int copyFileFastNative(String fromFilePath, String toFilePath);

    public enum FileResult {
        Success,
        FileExists,
        CouldNotCreate
    }
}
