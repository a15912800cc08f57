/*
 * Stores each captured file once in a content directory, under a name taken from its fingerprint,
 * and puts a symbolic link to that copy in the report's directory. A ReferenceDatabase records
 * which fingerprints each report uses. copyFragments handles each fragment path in turn: it links
 * the video, an optional .vmeta companion and the dump files that the capture storage names for
 * it. A file that cannot be stored and linked is copied in full and left out of the index.
 * removeReport and removeOrphans delete report directories and index rows, then delete only the
 * stored files that no report still references. copyFragments, removeReport and removeOrphans all
 * synchronize on the shared instance that getInstance returns.
 */
package com.jalvibex.library;

import android.os.Build;
import android.system.Os;

import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueReportingRequestManager;
import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CaptureFileDataManager
{
    /**
     * Holds one file per distinct fingerprint, and the constructor creates it when it is missing.
     */
    private final File contentDir;
    /**
     * Parent of the per-report directories, each named by a report UUID; this class reads and
     * deletes under it but never creates it.
     */
    private final File reportDir;
    private final FileFingerprint contentHasher;
    /**
     * Maps report UUIDs to the fingerprints their links point at, and a stored file is deleted
     * only once no report maps to it.
     */
    private final ReferenceDatabase fragmentIndex;

    public CaptureFileDataManager()
    {
        contentHasher = new FileFingerprint();
        CaptureStorage storage = JalvibexCore.getInstance().getCaptureStorage();
        contentDir = new File(storage.contentPath());
        reportDir = new File(storage.intermProcessingPath());

        // A failure here is only logged; later stores into contentDir can then fail, and the
        // affected files take the full-copy fallback in copyVideoFragment.
        try {
            if (contentDir.exists() == false) {
                contentDir.mkdirs();
            }
        } catch (Throwable t) {
            Logger.logError("CaptureFileDataManager", "Failed to create content directory", t);
        }

        fragmentIndex = new ReferenceDatabase();
    }

    /**
     * Links the video, then its .vmeta file if one exists, then each dump file named for it, and
     * collects the fingerprints of the ones linked. A null or empty fingerprint means linking
     * failed, so that file is copied in full instead and never enters the index. The collected set
     * is recorded against reportUuid in a single call at the end.
     */
    private void copyVideoFragment(String reportUuid, File source, String destinationDir) {
        JalvibexLog.logInfo("CaptureFileDataManager", "Copy videofragment with path [" + source.getPath() + "]");

        Set<String> allHashes = new HashSet<>();

        String filename = source.getName();
        // Dump files are resolved against this first segment of the video's path.
        String videoDir = PathUtils.getFirstSegment(source.getPath());

        File destination = new File(PathUtils.concat(destinationDir, filename));

        String videoStoredHash = storeAndLinkOrNull(source, destination);

        if (StringUtils.isNullOrEmpty(videoStoredHash)) {
            JalvibexLog.logInfoAndReport("CaptureFileDataManager", "copyVideoFragment() failed [" + filename + "]. Do fallback", true);

            try {
                FastFileUtils.copyFile(source, destination);
            } catch (Exception ex) {
                JalvibexLog.logError("CaptureFileDataManager", "copyVideoFragment() fallback failed [" + filename + "]", ex);
            }
        }
        else {
            allHashes.add(videoStoredHash);
        }

        // The companion is linked next to the video under the same name plus .vmeta, and when it
        // is absent it is skipped without a log.
        File videoMetaSrc = new File(source.getAbsolutePath() + ".vmeta");
        if (videoMetaSrc.exists()) {
            File videoMetaDest = new File(destination.getAbsolutePath() + ".vmeta");

            String metaStoredHash = storeAndLinkOrNull(videoMetaSrc, videoMetaDest);

            if (StringUtils.isNullOrEmpty(metaStoredHash)) {
                JalvibexLog.logInfoAndReport("CaptureFileDataManager", "copyVideoFragment() failed for video meta file [" + videoMetaSrc.getName() + "]. Do fallback", true);

                try {
                    FastFileUtils.copyFile(videoMetaSrc, videoMetaDest);
                } catch (Exception ex) {
                    JalvibexLog.logError("CaptureFileDataManager", "copyVideoFragment() fallback failed [" + videoMetaSrc.getName() + "]", ex);
                }
            }
            else {
                allHashes.add(metaStoredHash);
            }
        }

        // The capture storage decides, from the video's file name, which dump files belong to it.
        ArrayList<String> dumpNames = JalvibexCore.getInstance().getCaptureStorage().getDumpFileNames(filename);

        for (String dumpName : dumpNames) {

            File dumpSource = new File(PathUtils.concat(videoDir, dumpName));
            // A missing dump is reported and skipped, so it gets neither a link nor a fallback
            // copy.
            if (dumpSource.exists() == false) {
                JalvibexLog.logInfoAndReport("CaptureFileDataManager", "Skipping file " + dumpName + ". File not found during fragment copying", true);
                continue;
            }

            File dumpDestination = new File(PathUtils.concat(destinationDir, dumpName));

            String hash = storeAndLinkOrNull(dumpSource, dumpDestination);
            if (StringUtils.isNullOrEmpty(hash)) {
                JalvibexLog.logInfoAndReport("CaptureFileDataManager", "copyDumpFragment() failed [" + dumpName + "]. Do fallback", true);

                try {
                    FastFileUtils.copyFile(dumpSource, dumpDestination);
                } catch (Exception ex) {
                    JalvibexLog.logError("CaptureFileDataManager", "copyDumpFragment() fallback failed [" + dumpName + "]", ex);
                }
            }
            else {
                allHashes.add(hash);
            }
        }

        // Runs even when the set is empty, for example when every file fell back to a full copy.
        fragmentIndex.insertHashes(reportUuid, allHashes);
    }

    /**
     * Logs any failure of storeAndLink and turns it into null, which callers take as the signal to
     * copy the file instead.
     */
    private String storeAndLinkOrNull(File source, File destination) {
        try {
            return storeAndLink(source, destination);
        } catch (Throwable t) {
            Logger.logError("CaptureFileDataManager", "Failed to store and link " + source, t);
            return null;
        }
    }

    /**
     * Fingerprints the source and copies it into contentDir under that fingerprint only if no file
     * of that name is there yet. It then places a symbolic link at destination that points to the
     * stored copy, and returns the fingerprint. A null or empty fingerprint is returned as is,
     * before anything is written. Sources with the same fingerprint share one stored copy, so
     * fragment H linked from two reports occupies content/H once.
     */
    private String storeAndLink(File source, File destination) {
        try {
            String hash = contentHasher.computeFingerprint(source, false);
            if (StringUtils.isNullOrEmpty(hash)) {
                return hash;
            }

            File target = new File(contentDir, hash);

            // An existing stored file is reused without comparing bytes, so the fingerprint alone
            // decides.
            if (!target.exists()) {
                FastFileUtils.copyFile(source, target);
            }

            // From API 26 the link target is relative to the link's parent. For example, a link at
            // /d/reports/R/v.mp4 to /d/content/H stores ../../content/H. Older versions use an
            // absolute path, and a failure there is logged and no hash is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Path linkLocation = destination.toPath();
                Path existingPath = target.toPath();

                Path parentDir = linkLocation.getParent();
                Path relPath = parentDir.relativize(existingPath);

                // Throws if something already exists at destination; storeAndLinkOrNull then
                // returns null and the caller falls back to a full copy.
                Files.createSymbolicLink(linkLocation, relPath);
            }
            else {
                try {
                    Os.symlink(target.getAbsolutePath(), destination.getAbsolutePath());
                } catch (Throwable t) {
                    Logger.logError("CaptureFileDataManager", "Failed to create symbolic link for " + target + " in " + destination, t);
                    return null;
                }
            }

            return hash;
        }
        catch (Throwable ex) {
            // checked exceptions pass through to the caller undeclared
            throw rethrow(ex);
        }
    }

    /**
     * Every element must be a String path, because the loop casts each one. All fragments land in
     * the one destinationDir and are indexed under reportUuid.
     */
    public void copyFragments(String reportUuid, ArrayList videoFragmentsPaths, String destinationDir) {
        // copyFragments, removeOrphans and the opening of a request share this lock on the manager.
        synchronized (this) {

            for (String videoFragmentPath : (ArrayList<String>)videoFragmentsPaths) {
                copyVideoFragment(reportUuid, new File(videoFragmentPath), destinationDir);
            }
        }
    }

    /**
     * Reads the report's fingerprints first, because they cannot be looked up once its index rows
     * are gone. A failure to delete the directory is logged, and the rows are still removed.
     * Stored files are then deleted only for those of the report's fingerprints that no other
     * report references.
     */
    public synchronized void removeReport(String reportUuid) {
        Set<String> hashes = fragmentIndex.getHashes(reportUuid);

        File reportDirFile = new File(reportDir, reportUuid);
        try {
            FastFileUtils.deleteDirectory(reportDirFile);
        } catch (IOException ex) {
            JalvibexLog.logError("CaptureFileDataManager", "removeReport() failed to delete [" + reportUuid + "]", ex);
        }

        fragmentIndex.deleteByReport(reportUuid);

        // If reports A and B both use H and A is removed, H is still referenced by B and its file
        // survives.
        Set<String> hashesForDeletion = fragmentIndex.filterUnreferenced(hashes);

        for (String hash : hashesForDeletion) {
            File f = new File(contentDir, hash);
            FastFileUtils.deleteFile(f);
        }
    }

    /**
     * Reconciles report directories, the index and the store in passes. It deletes report
     * directories that no pending or open request owns, drops rows for reports whose directory is
     * gone, and drops rows whose stored file is gone. Finally, when the index is available, it
     * deletes stored files that the index no longer references.
     */
    public void removeOrphans() {
        synchronized (this) {
            // With no report directory, no link can point into the store, so the whole index and
            // store are emptied.
            if (!reportDir.exists() || !reportDir.isDirectory()) {
                fragmentIndex.clear();
                FastFileUtils.emptyDirectory(contentDir);
                return;
            }

            File[] reportArray = reportDir.listFiles(File::isDirectory);
            // A null listing is treated like an empty one: the index is cleared if it is
            // available, and the store is emptied.
            if (reportArray == null || reportArray.length == 0) {
                if (fragmentIndex.isAvailable()) {
                    fragmentIndex.clear();
                }
                FastFileUtils.emptyDirectory(contentDir);
                return;
            }

            List<IssueReportingRequest> dataManagerRequests = JalvibexCore.getInstance().getDataManager().getIssueReportingRequests();
            // With no pending requests and no report open (being written, not yet stored), every
            // report directory is purged. The next pass then drops their index rows.
            if ((dataManagerRequests == null || dataManagerRequests.isEmpty()) && !IssueReportingRequestManager.getInstance().hasActiveRequests()) {
                FastFileUtils.purgeDirectory(reportDir);
            }
            else {
                // Gathers the UUIDs of pending requests, skipping null requests and empty UUIDs.
                Set<String> reportUuids = new HashSet<>();

                for (IssueReportingRequest request : dataManagerRequests != null ? dataManagerRequests : new ArrayList<IssueReportingRequest>()) {
                    if (request == null || StringUtils.isNullOrEmpty(request.UUID)) {
                        continue;
                    }
                    reportUuids.add(request.UUID);
                }

                for (File reportDirFile : reportArray) {
                    if (reportDirFile == null || !reportDirFile.isDirectory()) {
                        continue;
                    }

                    String reportUuid = reportDirFile.getName();
                    // A report still open keeps its directory.
                    if (StringUtils.isNullOrEmpty(reportUuid) || reportUuids.contains(reportUuid)
                            || IssueReportingRequestManager.getInstance().getActiveInstancesCount(reportUuid) > 0) {
                        continue;
                    }

                    // Fingerprints are read before the rows are deleted, as in removeReport; a
                    // failure on one directory is logged and the loop moves on to the next.
                    try {
                        Set<String> hashes = fragmentIndex.getHashes(reportUuid);
                        FastFileUtils.deleteDirectory(reportDirFile);
                        fragmentIndex.deleteByReport(reportUuid);

                        Set<String> hashesForDeletion = fragmentIndex.filterUnreferenced(hashes);
                        for (String hash : hashesForDeletion) {
                            File f = new File(contentDir, hash);
                            FastFileUtils.deleteFile(f);
                        }
                    } catch (Throwable t) {
                        Logger.logError("CaptureFileDataManager", "Failed to remove orphan report directory " + reportUuid, t);
                    }
                }
            }

            // Covers reports whose directory was deleted above or is otherwise missing: their rows
            // go, and any stored file left unreferenced is deleted.
            Set<String> reportsInDb = fragmentIndex.getReportIds();
            for (String reportUuid : reportsInDb) {
                File reportDirFile = new File(reportDir, reportUuid);
                if (reportDirFile.exists() && reportDirFile.isDirectory()) {
                    continue;
                }

                Set<String> hashes = fragmentIndex.getHashes(reportUuid);
                fragmentIndex.deleteByReport(reportUuid);

                Set<String> hashesForDeletion = fragmentIndex.filterUnreferenced(hashes);
                for (String hash : hashesForDeletion) {
                    File f = new File(contentDir, hash);
                    FastFileUtils.deleteFile(f);
                }
            }

            // Rows whose stored file has disappeared are dropped, so they do not linger in the
            // index.
            Set<String> hashes = fragmentIndex.getAllHashes();
            for (String hash : hashes) {
                File f = new File(contentDir, hash);
                if (!f.exists()) {
                    fragmentIndex.deleteByHash(hash);
                }
            }

            // This sweep also catches a file that was stored but never indexed, as when
            // storeAndLink copies it and then fails to create the link on older platforms.
            if (fragmentIndex.isAvailable()) {
                File[] files = contentDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.isFile()) {
                            continue;
                        }

                        String hash = f.getName();
                        if (!fragmentIndex.isReferenced(hash)) {
                            FastFileUtils.deleteFile(f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created lazily with double-checked locking; volatile makes the fully built instance visible
     * to other threads.
     */
    private static volatile CaptureFileDataManager instance;

    public static CaptureFileDataManager getInstance(){
        if (instance == null) {
            synchronized (CaptureFileDataManager.class) {
                if (instance == null)
                    instance = new CaptureFileDataManager();
            }
        }
        return instance;
    }

    /**
     * The cast to the type parameter E is erased at runtime, so the original Throwable is thrown
     * unchanged while the compiler sees no checked exception. The RuntimeException return type
     * only lets callers write throw rethrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
