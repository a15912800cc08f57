/*
 * Builds a fingerprint string for a file from its length in hex followed by a hex hash of some of
 * its content. computeFingerprint picks one of two schemes: a head scheme that hashes at most the
 * first 256 bytes, or a sampled scheme that hashes the start and, for files over 1 MB, a block
 * near the end. A missing file gives an empty string, and an empty file gives ten zeros. Both
 * buffers are instance fields reused by every call, so calls on one instance share them.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileFingerprint {
    private final byte[] smallBuffer = new byte[256]; // Buffer for hashing the first 256 bytes
    private final byte[] largeBuffer = new byte[8192]; // Buffer for sampled hashing

    private String computeHeadFingerprint(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }

        long fileSize = file.length();
        if (fileSize == 0) {
            return "0000000000"; // Zero size and zero hash
        }

        int crc = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            int bytesRead = fis.read(smallBuffer);
            if (bytesRead > 0) {
                crc = HashUtils.hash(smallBuffer, 0, bytesRead);
            }
        }

        String hexSize = Long.toHexString(fileSize);
        String hexCRC = Integer.toHexString(crc);

        // Padding widens the size to at least 8 characters and the hash to at least 2, filling
        // with zeros, but never truncates. For example, size 0x1a and hash 0x5 give "0000001a05".
        return String.format("%8s%2s", hexSize, hexCRC).replace(' ', '0');
    }

    private String computeSampledFingerprint(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }

        long fileSize = file.length();
        if (fileSize == 0) {
            return "0000000000"; // Zero size and zero hash
        }

        int crc = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Hash the start of the file, limited by the buffer size
            int headSize = (int) Math.min(Math.min(512 * 1024, fileSize), largeBuffer.length);
            int bytesRead = raf.read(largeBuffer, 0, headSize);
            if (bytesRead > 0) {
                crc = HashUtils.hash(largeBuffer, 0, bytesRead);
            }

            // For large files (> 1 MB), also hash data starting 512 KB before the end
            if (fileSize > 1024 * 1024) {
                raf.seek(fileSize - 512 * 1024);
                // This evaluates to 8192, so only 8 KB starting 512 KB before the end is read. The
                // head result is passed as the extra argument to the hash.
                int tailSize = Math.min(512 * 1024, largeBuffer.length);
                bytesRead = raf.read(largeBuffer, 0, tailSize);
                if (bytesRead > 0) {
                    crc = HashUtils.hash(largeBuffer, 0, bytesRead, crc);
                }
            }
        }

        // Hex file size followed by hex hash
        String hexSize = Long.toHexString(fileSize);
        String hexCRC = Integer.toHexString(crc);

        // Unlike the head scheme, nothing is padded here, so the length varies: size 0x1a and hash
        // 0x5 give "1a5".
        return new StringBuilder()
                .append(hexSize)
                .append(hexCRC)
                .toString();
    }

    /**
     * Passing true selects the 256-byte head scheme, and false selects the sampled scheme.
     */
    public String computeFingerprint(File file, boolean isLookup) throws IOException {
        if (isLookup) {
            return computeHeadFingerprint(file);
        } else {
            return computeSampledFingerprint(file);
        }
    }
}
