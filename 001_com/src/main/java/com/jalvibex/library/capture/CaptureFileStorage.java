/*
 * Keeps captured part files in per-generation folders and copies them into snapshot folders, where
 * each file is stored once in a shared content folder under a key built from its length and a hash
 * of its head and tail, and linked from the snapshot. A separate refs database, created on first
 * use, records which keys each snapshot uses. Snapshot creation, deletion and synchronization all
 * run under one lock, so the shared files and the refs database change together.
 * synchronizeSnapshots reconciles the database, the snapshot folders on disk and the shared files
 * on the storage thread, removing keys and files no snapshot still uses.
 */
package com.jalvibex.library.capture;

import android.os.Build;
import android.system.Os;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.compression.xxhash.XXHash64;
import com.jalvibex.library.shared.compression.xxhash.XXHashFactory;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.NumberUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles folder structure and files in application working directory which is used to track the state of ongoing capture.
 *
 * Snapshot creation is done by calling {@link #createSnapshot} method.
 * Snapshot removal is done via {@link #deleteSnapshot} and via
 * {@link #synchronizeSnapshots} on storage thread.
 */
final class CaptureFileStorage {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CaptureFileStorage sInstance;

    private final String captureFolderPath;
    private final String generationsFolderPath;
    private final String logsFolderPath;
    private final String tempFolderPath;
    private final String commonFolderPath;
    private final String snapshotsFolderPath;
    private final String sharedContentFolderPath;
    /**
     * Reused across hash calls; it and xxHash are created lazily and touched only inside
     * computeFileHash, which holds lock.
     */
    private byte[] readBuffer;
    private XXHash64 xxHash;
    /**
     * Guards the read buffer, the hasher, creation of refsDb and every snapshot create, delete and
     * sync step.
     */
    private final Object lock = new Object();
    /**
     * Volatile so ensureRefsDb can skip the lock once another thread has created it.
     */
    private volatile CaptureFileStorageRefsDb refsDb;

    @NonNull
    public static CaptureFileStorage getInstance() {
        CaptureFileStorage result = sInstance;

        if (result == null) {
            synchronized (CaptureFileStorage.class) {
                if (sInstance == null) {
                    sInstance = new CaptureFileStorage();
                }

                result = sInstance;
            }
        }

        return result;
    }

    private CaptureFileStorage() {
        // Paths are resolved once when the singleton is built, so later changes in
        // JalvibexFileStorageInfo are not reflected here.
        final JalvibexFileStorageInfo fileStorageInfo = JalvibexFileStorageInfo.getInstance();
        this.captureFolderPath = fileStorageInfo.getCaptureFolderPath();
        this.snapshotsFolderPath = fileStorageInfo.getSnapshotsFolderPath();
        this.sharedContentFolderPath = fileStorageInfo.getSharedContentFolderPath();
        this.generationsFolderPath = FilenameUtils.concat(captureFolderPath, "generations");
        this.commonFolderPath = FilenameUtils.concat(captureFolderPath, "common");
        this.logsFolderPath = FilenameUtils.concat(captureFolderPath, "logs");
        this.tempFolderPath = FilenameUtils.concat(captureFolderPath, "tmp");
    }

    @NonNull
    public static String getPartFolderBaseName(int newFileIndex) {
        // getPartMetaFileName builds on this same base, so a part folder and its meta file carry
        // the same index-derived prefix.
        return NumberUtils.toStringPaddedWithZeros(newFileIndex, 14);
    }

    @NonNull
    public static String getDataFileName(int fileIndex) {
        return NumberUtils.toStringPaddedWithZeros(fileIndex, 14) + CaptureConstants.DATA_FILE_EXTENSION;
    }

    @NonNull
    public static String getPartMetaFileName(int partNo) {
        final String partFolderName = getPartFolderBaseName(partNo);
        return partFolderName + CaptureConstants.META_FILE_EXTENSION;
    }

    /**
     * Mirrors one part folder into dstDataPath as a folder of the same name, adding to
     * snapshotHashes the key of each file that ends up as a link into shared content.
     */
    private void sliceParts(String partFolderPath, String dstDataPath, Set snapshotHashes) throws IOException {
        JalvibexLogger.i("CaptureFileStorage", "Slice part from [" + partFolderPath + "] to [" + dstDataPath + "]");

        final File partFolder = new File(partFolderPath);
        final String[] partFiles = partFolder.list();
        // list() returns null when the path is missing or not a directory, so the part is skipped
        // rather than failing the whole snapshot.
        if (partFiles == null) {
            JalvibexLogger.w("CaptureFileStorage", "Part folder [" + partFolder.getPath() + "] does not exist or is not a directory");
            return;
        }

        final File dstPartFolder = new File(dstDataPath, partFolder.getName());

        if (!dstPartFolder.isDirectory()) {
            dstPartFolder.mkdirs();
        }

        for (String fileName : partFiles) {
            final File srcFile = new File(partFolder, fileName);
            final File dstFile = new File(dstPartFolder, fileName);

            // An empty or null key means the file was not linked: it has no content key, or the
            // link could not be made before API 26, so a plain copy keeps the snapshot complete.
            final String fileHash = dedupeFile(srcFile, dstFile);
            if (StringUtils.isNullOrEmpty(fileHash)) {
                FileUtils.copyFile(srcFile, dstFile);
            } else {
                snapshotHashes.add(fileHash);
            }
        }
    }

    @Nullable
    private String dedupeFile(@NonNull File srcFile, @NonNull File dstFile) throws IOException {
        String fileHash = computeFileHash(srcFile);
        if (StringUtils.isNullOrEmpty(fileHash)) {
            return fileHash;
        }

        final File deduplicatedFile = new File(sharedContentFolderPath, fileHash);
        // Files with the same key share one stored copy, so the first snapshot to see a key pays
        // for the copy and later ones only link.
        if (!deduplicatedFile.isFile()) {
            FileUtils.copyFile(srcFile, deduplicatedFile);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A link relative to the destination folder keeps pointing at the shared file if the
            // whole tree is moved together.
            Path targetPathRelative = dstFile.toPath().getParent().relativize(deduplicatedFile.toPath());
            Files.createSymbolicLink(dstFile.toPath(), targetPathRelative);
        } else {
            // Before API 26 java.nio.file is unavailable, so the platform symlink call is used
            // with absolute paths; its failure is logged and reported as null instead of thrown.
            try {
                Os.symlink(deduplicatedFile.getAbsolutePath(), dstFile.getAbsolutePath());
            } catch (Throwable throwable) {
                JalvibexLogger.e("CaptureFileStorage", "Failed to create symbolic link for " + deduplicatedFile + " in " + dstFile, throwable);
                return null;
            }
        }

        return fileHash;
    }

    /**
     * Only computeFileHash calls this, inside lock, so the lazily created hasher is never built
     * twice.
     */
    private long hashBytes(byte[] data, int offset, int length, long seed) {
        if (xxHash == null) {
            xxHash = XXHashFactory.fastestInstance().hash64();
        }

        return xxHash.hash(data, offset, length, seed);
    }

    /**
     * Builds the content key as the file length in hex followed by the hex hash, so a 10000-byte
     * file's key starts with 2710.
     */
    private String computeFileHash(File file) throws IOException {
        synchronized (lock) {
            long fileLength = file.length();
            // A missing file also reports length 0, so only a real empty file gets the fixed key;
            // anything else gets the empty key, which makes the caller copy instead of link.
            if (fileLength == 0) {
                return file.isFile() ? "000000000000" : "";
            }

            long hash = 0;

            if (readBuffer == null) {
                readBuffer = new byte[8 * 1024];
            }

            // Hash only the head and, for large files, the tail of the file
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The cast cannot overflow because the length is capped at the 8192-byte buffer
                // size.
                int bytesRead = raf.read(readBuffer, 0, (int) Math.min(fileLength, readBuffer.length));
                if (bytesRead > 0) {
                    hash = hashBytes(readBuffer, 0, bytesRead, 0);
                }

                // The tail is read when the file is longer than one buffer (8192 bytes). A
                // 10000-byte file is keyed by its length, its first 8192 bytes and its last 8192 bytes.
                if (fileLength > readBuffer.length) {
                    raf.seek(fileLength - readBuffer.length);
                    bytesRead = raf.read(readBuffer, 0, readBuffer.length);

                    if (bytesRead > 0) {
                        // The head hash seeds the tail hash, so both ends feed one value; files of
                        // 8192 bytes or less are keyed by the head read alone.
                        hash = hashBytes(readBuffer, 0, bytesRead, hash);
                    }
                }
            }

            return new StringBuilder().append(Long.toHexString(fileLength)).append(Long.toHexString(hash)).toString();
        }
    }

    /**
     * Double-checked creation: the volatile read skips the lock on later calls, and the inner
     * check under lock stops two threads from both creating the database.
     */
    private void ensureRefsDb() {
        if (refsDb != null) {
            return;
        }

        synchronized (lock) {
            if (refsDb == null) {
                refsDb = new CaptureFileStorageRefsDb(commonFolderPath);
            }
        }
    }

    @NonNull
    public String getCaptureFolderPath() {
        return captureFolderPath;
    }

    @NonNull
    public String getGenerationFolderPath(long generation) {
        return FilenameUtils.concat(generationsFolderPath, String.valueOf(generation));
    }

    @NonNull
    public String getCommonCaptureFolder() {
        return commonFolderPath;
    }
    @NonNull
    public String getCaptureGenerationsFolder() {
        return generationsFolderPath;
    }
    @NonNull
    public String getTempFolderPath() {
        return tempFolderPath;
    }
    @NonNull
    public String getCommonFolderForGeneration(long generation) {
        final String generationFolder = getGenerationFolderPath(generation);
        return FilenameUtils.concat(generationFolder, "common");
    }

    @NonNull
    public String getPartsFolderPath(long generation) {
        final String captureInfoPath = getGenerationFolderPath(generation);
        // The parts folder name is read from JalvibexFileStorageInfo on every call, unlike the
        // folder paths fixed in the constructor.
        final String partsFolder = JalvibexFileStorageInfo.getInstance().getSnapshotPartsFolderName();

        return FilenameUtils.concat(captureInfoPath, partsFolder);
    }

    @NonNull
    public String getLogsFolderPath() {
        return logsFolderPath;
    }
    @NonNull
    public String getSnapshotFolderPath(@NonNull String snapshotId) {
        return FilenameUtils.concat(snapshotsFolderPath, snapshotId);
    }
    @NonNull
    public String getSnapshotPartsFolderPath(@NonNull String snapshotId) {
        final String snapshotFolder = getSnapshotFolderPath(snapshotId);
        final String partsFolderName = JalvibexFileStorageInfo.getInstance().getSnapshotPartsFolderName();

        return FilenameUtils.concat(snapshotFolder, partsFolderName);
    }
    @NonNull
    public String getSnapshotExportFolderPath(@NonNull String snapshotId) {
        final String snapshotsFolder = getSnapshotFolderPath(snapshotId);
        final String exportsFolderName = JalvibexFileStorageInfo.getInstance().getSnapshotExportsFolderName();

        return FilenameUtils.concat(snapshotsFolder, exportsFolderName);
    }
    @NonNull
    public String getSinglePartFolderPath(long generation, int partNo) {
        final String partsPath = getPartsFolderPath(generation);
        final String partFolderName = getPartFolderBaseName(partNo);
        return FilenameUtils.concat(partsPath, partFolderName);
    }

    @NonNull
    public String getPartMetaFileFullPath(long generation, int partNo) {
        final String partFolderPath = getSinglePartFolderPath(generation, partNo);
        final String partMetaFileName = getPartMetaFileName(partNo);
        return FilenameUtils.concat(partFolderPath, partMetaFileName);
    }

    /**
     * File.lastModified returns 0 when the meta file does not exist, so callers get 0 for a part
     * never written.
     */
    public long getLastModifiedTimeForPart(long generation, int partNo) {
        final String partFolderPath = getSinglePartFolderPath(generation, partNo);
        final String partMetaFileName = getPartMetaFileName(partNo);
        final String metaFileFullPath = FilenameUtils.concat(partFolderPath, partMetaFileName);
        final File partMetaFile = new File(metaFileFullPath);

        return partMetaFile.lastModified();
    }

    /**
     * Slices each source part folder into snapshotDstFolder, releases the snapshot's ready latch
     * once all but the last expected part are done, and then records every linked key for
     * snapshotId.
     */
    public void createSnapshot(@NonNull CaptureDataEntrySnapshotSync snapshotStatusHandle,
                                       int snapshotSourcePartsCount,
                               @NonNull String snapshotId,
                               @NonNull List<String> srcPartFolders,
                               @NonNull String snapshotDstFolder) throws IOException {
        ensureRefsDb();

        synchronized (lock) {
            Set snapshotHashes = new HashSet<>();

            // With 3 source parts the critical index is 2, so the latch is released after the
            // second folder; with 1 part it is 0 and the release comes after the first.
            int criticalPartIndex = snapshotSourcePartsCount - 1;
            int currentPartIndex = 0;
            boolean sync = false;
            try {
                for (String srcPartFolder : srcPartFolders) {
                    sliceParts(srcPartFolder, snapshotDstFolder, snapshotHashes);
                    currentPartIndex++;

                    if (!sync && currentPartIndex >= criticalPartIndex) {
                        sync = true;
                        snapshotStatusHandle.snapshotReadyLatch.countDown();
                    }
                }
            } finally {
                // Counting down here covers an empty folder list and a failure before the critical
                // part, so a thread waiting on the latch is released either way.
                if (!sync) {
                    snapshotStatusHandle.snapshotReadyLatch.countDown();
                }

                // Runs even when slicing throws, so the shared files already linked are recorded
                // for this snapshot and later cleanup can account for them.
                refsDb.addSnapshot(snapshotId, snapshotHashes);
            }
        }
    }

    /**
     * Moves a generation's whole parts folder to become the snapshot's parts folder in one rename,
     * without hashing, linking or touching the refs database, and returns false when the rename
     * fails.
     */
    public boolean createSnapshotByMoving(long generation, @NonNull String snapshotId) throws IOException {
        final String generationPartsFolder = getPartsFolderPath(generation);
        final String snapshotPartsFolder = getSnapshotPartsFolderPath(snapshotId);

        final File srcPartsFolderFile = new File(generationPartsFolder);
        final File dstPartsFolderFile = new File(snapshotPartsFolder);

        try {
            // Any existing parts folder for the snapshot is cleared first so the rename has a free
            // target; a failure to delete is ignored and shows up as a failed rename.
            FileUtils.deleteDirectory(dstPartsFolderFile);
        } catch (Throwable throwable) {
            // ignore
        }

        return srcPartsFolderFile.renameTo(dstPartsFolderFile);
    }

    public void deleteSnapshot(@NonNull String snapshotId) throws IOException {
        ensureRefsDb();

        synchronized (lock) {
            // The snapshot's keys must be read before removeSnapshot drops them, or the shared
            // files it used could no longer be found for cleanup.
            Set<String> snapshotHashes = refsDb.getSnapshotHashes(snapshotId);
            FileUtils.deleteDirectory(new File(snapshotsFolderPath, snapshotId));
            refsDb.removeSnapshot(snapshotId);

            // Only keys that no remaining snapshot still references are deleted from shared
            // content, so files other snapshots link to stay in place.
            Set<String> unreferencedHashes = refsDb.filterUnreferenced(snapshotHashes);
            for (String unreferencedHash: unreferencedHashes) {
                FileUtils.deleteFile(new File(sharedContentFolderPath, unreferencedHash));
            }
        }
    }

    /**
     * Each folder goes through deleteSnapshot so its keys and shared files are released too; every
     * snapshot takes the lock separately, and the first IOException stops the loop.
     */
    public void deleteAllSnapshots() throws IOException {
        File[] foldersList = new File(snapshotsFolderPath).listFiles(File::isDirectory);
        if (foldersList == null) {
            return;
        }

        for (File folder: foldersList) {
            deleteSnapshot(folder.getName());
        }
    }

    /**
     * Runs inline when already on the storage thread and otherwise posts the work there, so the
     * caller may return before synchronization has run.
     */
    public void synchronizeSnapshots() {
        if (JalvibexHandlerWrapper.isCurrentThread(JalvibexHandlers.getStorage())) {
            synchronizeSnapshotsInternal();
        } else {
            JalvibexHandlerWrapper.runOnStorageThread(this::synchronizeSnapshotsInternal);
        }
    }

    public void synchronizeSnapshotsInternal() {
        ensureRefsDb();

        synchronized (lock) {
            File snapshotsFolder = new File(snapshotsFolderPath);
            // With no snapshots folder, or no snapshot subfolders, nothing can reference shared
            // content, so the database and the shared folder are emptied.
            if (!snapshotsFolder.isDirectory()) {
                refsDb.removeAll();

                FileUtils.cleanDirectorySafe(new File(sharedContentFolderPath));

                return;
            }

            File[] folders = snapshotsFolder.listFiles(File::isDirectory);
            if (folders == null || folders.length == 0) {
                refsDb.removeAll();

                FileUtils.cleanDirectorySafe(new File(sharedContentFolderPath));

                return;
            }

            // Find and remove all the snapshots that are not in the folder
            File sharedStorageFolder = new File(sharedContentFolderPath);
            Set<String> snapshotIds = refsDb.getAllSnapshotIds();
            for (String snapshotId: snapshotIds) {
                File snapshotFolder = new File(snapshotsFolder, snapshotId);
                // A snapshot known to the database whose folder is gone is dropped, along with
                // shared files that only it used.
                if (!snapshotFolder.isDirectory()) {
                    Set<String> snapshotHashes = refsDb.getSnapshotHashes(snapshotId);
                    refsDb.removeSnapshot(snapshotId);
                    Set<String> unreferencedHashes = refsDb.filterUnreferenced(snapshotHashes);

                    for (String unreferencedHash: unreferencedHashes) {
                        FileUtils.deleteFile(new File(sharedStorageFolder, unreferencedHash));
                    }
                }
            }

            // Fixup references for all hashes after deletion of snapshots
            Set<String> referencedHashes = refsDb.getAllHashes();
            for (String referencedHash: referencedHashes) {
                File referencedHashFile = new File(sharedStorageFolder, referencedHash);
                // A key whose shared file is missing is removed from the database so it no longer
                // counts as referenced.
                if (!referencedHashFile.exists()) {
                    refsDb.removeHash(referencedHash);
                }
            }

            // Remove all unreferenced hashes
            File[] sharedContentFiles = sharedStorageFolder.listFiles();
            if (sharedContentFiles != null) {
                for (File contentFile: sharedContentFiles) {
                    // Any shared file whose name is not a referenced key, such as one left by an
                    // interrupted snapshot, is deleted; subfolders are left alone.
                    if (contentFile.isFile()) {
                        String contentFileHash = contentFile.getName();

                        if (!refsDb.isHashReferenced(contentFileHash)) {
                            FileUtils.deleteFile(contentFile);
                        }
                    }
                }
            }
        }
    }
}
