package com.jalvibex.library.shared.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers. The plain operations are handed on to commons-io; the *Safe ones never throw and
 * report failure as false.
 */
public class FileUtils {
    protected FileUtils() {
    }

    public enum FolderCreationResult {
        /** The folder was created. */
        Success,
        /** The folder was already there. */
        FileExists,
        Failed;

        public boolean isSuccessful() {
            return this != Failed;
        }
    }

    /**
     * Creates the folder at path with its parents.
     *
     * @param isFilePath when true the path names a file and its parent folder is created
     */
    @NonNull
    public static FolderCreationResult createFolders(@Nullable String path, boolean isFilePath) {
        if (path == null) {
            return FolderCreationResult.Failed;
        }
        return createFolders(new File(path), isFilePath);
    }

    @NonNull
    public static FolderCreationResult createFolders(@NonNull File path, boolean isFilePath) {
        final File folder = isFilePath ? path.getAbsoluteFile().getParentFile() : path;
        if (folder == null) {
            return FolderCreationResult.Failed;
        }
        if (folder.isDirectory()) {
            return FolderCreationResult.FileExists;
        }
        // Another thread may create it between the two checks.
        return folder.mkdirs() || folder.isDirectory() ? FolderCreationResult.Success : FolderCreationResult.Failed;
    }

    /**
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(@Nullable String path) {
        return path == null || deleteFile(new File(path));
    }

    public static boolean deleteFile(@Nullable File file) {
        return file == null || file.delete() || !file.exists();
    }

    /**
     * Deletes the folder with its content; a missing folder is no error.
     */
    public static void deleteDirectory(@NonNull File directory) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(directory);
    }

    public static boolean cleanDirectorySafe(@Nullable File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        try {
            org.apache.commons.io.FileUtils.cleanDirectory(directory);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean copyDirectorySafe(@NonNull String sourcePath, @NonNull String targetPath) {
        try {
            org.apache.commons.io.FileUtils.copyDirectory(new File(sourcePath), new File(targetPath));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void copyFile(@NonNull File source, @NonNull File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    /**
     * Copies to a temporary file beside the target and renames it into place, so the target is
     * never left half written.
     */
    public static void copyFileSafe(@NonNull File source, @NonNull File target) throws IOException {
        final File temp = new File(target.getPath() + ".tmp");
        try {
            org.apache.commons.io.FileUtils.copyFile(source, temp);
            if (!temp.renameTo(target)) {
                deleteFile(target);
                if (!temp.renameTo(target)) {
                    throw new IOException("Failed to move " + temp + " to " + target);
                }
            }
        } finally {
            deleteFile(temp);
        }
    }

    @NonNull
    public static FileInputStream openInputStream(@NonNull File file) throws IOException {
        return org.apache.commons.io.FileUtils.openInputStream(file);
    }

    @Nullable
    public static FileInputStream openInputStreamIfExists(@NonNull File file) throws IOException {
        return file.isFile() ? openInputStream(file) : null;
    }

    /**
     * Opens the file for writing from its start; missing parent folders are created.
     */
    @NonNull
    public static FileOutputStream openOutputStream(@NonNull String path) throws IOException {
        return openOutputStream(new File(path), false);
    }

    @NonNull
    public static FileOutputStream openOutputStream(@NonNull File file) throws IOException {
        return openOutputStream(file, false);
    }

    @NonNull
    public static FileOutputStream openOutputStream(@NonNull File file, boolean append) throws IOException {
        return org.apache.commons.io.FileUtils.openOutputStream(file, append);
    }

    /**
     * Reads the first count bytes; null when the file is shorter.
     */
    @Nullable
    public static byte[] readBytesFromFile(@NonNull File file, int count) throws IOException {
        try (FileInputStream input = openInputStream(file)) {
            final byte[] data = new byte[count];
            int read = 0;
            while (read < count) {
                final int n = input.read(data, read, count - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return data;
        }
    }

    @NonNull
    public static String readFileToString(@NonNull File file, @Nullable Charset charset) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, charset);
    }

    public static void write(@NonNull File file, @NonNull CharSequence data, @Nullable Charset charset, boolean append) throws IOException {
        org.apache.commons.io.FileUtils.write(file, data, charset, append);
    }

    public static void writeByteArrayToFile(@NonNull File file, @NonNull byte[] data, boolean append) throws IOException {
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data, append);
    }

    /**
     * Sub-folders sorted by name, numeric names by value (so "9" comes before "10"); null when the
     * path is not a readable folder.
     */
    @Nullable
    public static File[] getSortedSubFoldersFromPath(@NonNull File path, boolean ascending) {
        return sorted(path.listFiles(File::isDirectory), ascending);
    }

    @Nullable
    public static File[] getSortedFilesFromPath(@NonNull File path, boolean ascending) {
        return sorted(path.listFiles(File::isFile), ascending);
    }

    @Nullable
    private static File[] sorted(@Nullable File[] files, boolean ascending) {
        if (files == null) {
            return null;
        }
        Comparator<File> comparator = FileUtils::compareNames;
        Arrays.sort(files, ascending ? comparator : comparator.reversed());
        return files;
    }

    private static int compareNames(File first, File second) {
        final String a = first.getName();
        final String b = second.getName();
        if (isDigits(a) && isDigits(b)) {
            final int byLength = Integer.compare(a.length() - leadingZeros(a), b.length() - leadingZeros(b));
            if (byLength != 0) {
                return byLength;
            }
            return a.substring(leadingZeros(a)).compareTo(b.substring(leadingZeros(b)));
        }
        if (isDigits(a) != isDigits(b)) {
            return isDigits(a) ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static boolean isDigits(String value) {
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    private static int leadingZeros(String value) {
        int count = 0;
        while (count < value.length() - 1 && value.charAt(count) == '0') count++;
        return count;
    }
}
