/*
 * Writes a zip archive holding the listed files, copying each through one shared 8 KB buffer. Path
 * pairs a source file with an optional folder inside the archive, and the entry name is the
 * source's file name under that folder. I/O errors propagate to the caller after the open streams
 * are closed.
 */
package com.jalvibex.library.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipHelper {

    public static class Path {

        public final String InputPath;

        public final String PathInArchive;

        public Path(String inputPath) {
            this.InputPath = inputPath;
            this.PathInArchive = null;
        }

        public Path(String inputPath, String pathInArchive) {
            this.InputPath = inputPath;
            this.PathInArchive = pathInArchive;
        }

        @Override
        public String toString() {
            return "Path{" +
                "InputPath='" + InputPath + '\'' +
                ", PathInArchive='" + PathInArchive + '\'' +
                '}';
        }
    }

    public static void zip(Path[] inputFilePaths, String zipFilePath) throws IOException {
        final int bufferSize = BUFFER_SIZE;
        byte data[] = new byte[bufferSize];

        // An existing file at zipFilePath is truncated and overwritten.
        FileOutputStream dest = new FileOutputStream(zipFilePath);
        ZipOutputStream out = null;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            for (int i = 0; i < inputFilePaths.length; i++) {
                // A null or empty input path is skipped and adds no entry.
                if (StringUtils.isNullOrEmpty(inputFilePaths[i].InputPath)) {
                    continue;
                }

                FileInputStream fi = new FileInputStream(inputFilePaths[i].InputPath);
                BufferedInputStream origin = null;

                try {
                    origin = new BufferedInputStream(fi, bufferSize);

                    // putNextEntry also closes the previous entry; a repeated entry name makes it
                    // throw ZipException.
                    ZipEntry entry = new ZipEntry(getZipEntryPath(inputFilePaths[i]));
                    out.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(data, 0, bufferSize)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    if (origin != null) {
                        // Closing the buffered stream also closes fi.
                        origin.close();
                    }
                }
            }
        }
        finally {
            //Don't close /dest/, because closing outputstream will close underlying stream too
            if (out != null) {
                // Closing finishes the archive and, through the buffered stream, closes dest.
                out.close();
            }
        }
    }

    private static String getZipEntryPath(Path path) {
        String fileName = FilenameUtils.getName(path.InputPath);
        // Example: "/data/a.txt" with PathInArchive "logs" gives "logs/a.txt"; without a folder
        // the file sits at the archive root.
        return StringUtils.isNullOrEmpty(path.PathInArchive)
            ? fileName
            : FilenameUtils.concat(path.PathInArchive, fileName);
    }

    private ZipHelper() {
    }

    private static final int BUFFER_SIZE = 8192;

}
