package com.jalvibex.library.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The file helpers under the names the capture and report code uses; the work is done by
 * shared.util.FileUtils.
 */
public final class FastFileUtils extends FileUtils {
    private FastFileUtils() {
    }

    public enum Result {
        Success,
        Failed
    }

    /**
     * Makes sure the parent folder of the file exists.
     */
    @NonNull
    public static Result createParentFolders(@NonNull File file, boolean isFilePath) {
        return createFolders(file, isFilePath).isSuccessful() ? Result.Success : Result.Failed;
    }

    public static boolean ensureDirectory(@NonNull File path, boolean isFilePath) {
        return createFolders(path, isFilePath).isSuccessful();
    }

    /**
     * Readies a path for a new file: creates the parent folder and deletes what is there.
     *
     * @return whether the path is free and its folder exists
     */
    public static boolean prepareFile(@NonNull File file, boolean deleteExisting) {
        if (!createFolders(file, true).isSuccessful()) {
            return false;
        }
        return !deleteExisting || deleteFile(file);
    }

    public static boolean prepareFile(@NonNull String path) {
        return prepareFile(new File(path), true);
    }

    public static boolean prepareOutputFile(@NonNull String path) {
        return prepareFile(path);
    }

    /**
     * Creates the file (and its folders).
     *
     * @param recreate when true an existing file is emptied
     */
    public static boolean createFile(@NonNull File file, boolean recreate) {
        if (!createFolders(file, true).isSuccessful()) {
            return false;
        }
        try {
            if (recreate) {
                new FileOutputStream(file, false).close();
                return true;
            }
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(@Nullable String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(@Nullable File file) {
        return deleteFile(file);
    }

    /**
     * Deletes the file or folder (with its content) at the path.
     */
    public static boolean deletePath(@Nullable String path) {
        if (path == null) {
            return true;
        }
        final File file = new File(path);
        if (file.isDirectory()) {
            try {
                deleteDirectory(file);
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return deleteFile(file);
    }

    public static void cleanDirectory(@NonNull File directory) throws IOException {
        org.apache.commons.io.FileUtils.cleanDirectory(directory);
    }

    public static boolean emptyDirectory(@Nullable File directory) {
        return cleanDirectorySafe(directory);
    }

    public static boolean purgeDirectory(@Nullable File directory) {
        return cleanDirectorySafe(directory);
    }

    @Nullable
    public static byte[] readBytes(@NonNull File file, int count) throws IOException {
        return readBytesFromFile(file, count);
    }

    @NonNull
    public static String readText(@NonNull File file, @Nullable Charset charset) throws IOException {
        return readFileToString(file, charset);
    }

    public static void writeText(@NonNull File file, @NonNull CharSequence data, @Nullable Charset charset, boolean append) throws IOException {
        write(file, data, charset, append);
    }

    public static void writeBytes(@NonNull File file, @NonNull byte[] data, boolean append) throws IOException {
        writeByteArrayToFile(file, data, append);
    }

    @NonNull
    public static FileOutputStream newOutputStream(@NonNull File file) throws IOException {
        return openOutputStream(file, false);
    }

    @NonNull
    public static FileOutputStream createOutputStream(@NonNull String path) throws IOException {
        return openOutputStream(new File(path), false);
    }

    /**
     * Writes the files one after another into outputPath, followed by the trailer bytes.
     */
    public static boolean concatFiles(@NonNull List<String> paths, @NonNull String outputPath, @Nullable byte[] trailer) {
        if (!prepareFile(outputPath)) {
            return false;
        }
        try (FileOutputStream output = openOutputStream(new File(outputPath), false)) {
            for (String path : paths) {
                try (FileInputStream input = openInputStream(new File(path))) {
                    org.apache.commons.io.IOUtils.copy(input, output);
                }
            }
            if (trailer != null) {
                output.write(trailer);
            }
            return true;
        } catch (IOException e) {
            deleteFile(outputPath);
            return false;
        }
    }

    /**
     * Writes data as the whole content of outputPath and deletes the source files it stands for.
     */
    public static void writeFile(@Nullable List<String> sourcePaths, @NonNull String outputPath, @NonNull byte[] data) {
        try {
            writeByteArrayToFile(new File(outputPath), data, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (sourcePaths != null) {
            for (String path : sourcePaths) {
                deleteFile(path);
            }
        }
    }
}
