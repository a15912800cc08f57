/*
 * Maps files for one capture bundle to paths under a "capture" root, on external storage or in the
 * app's internal files folder, with one subfolder per bundle generation. Each path is built by a
 * choosePath overload: either from the active storage (SD-card setting plus a mounted card) or
 * from an explicit StorageType, with permission checked when the type is null. Recording writes
 * timestamped video fragments and companion files into the current generation; background tasks on
 * the storage worker prune fragments by total duration or by screenshot time. Final bundle files
 * use fixed names. The generation counter is persisted to preferences so it survives restarts.
 */
package com.jalvibex.library.resourcestore;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.GeneralSettings;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.NumberUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Instances hold the two storage roots and the live generation counter. Deletions of fragments and
 * generation folders share mFilesSyncObject, while put, exists, getBitmapFile, clean and
 * getVideoFragmentPath lock the instance itself, so the two groups do not exclude each other.
 */
public class ResourceStore {

    /**
     * Name of the root folder, appended under both the external app-data folder and the internal
     * files folder.
     */
    private final static String DATA_FOLDER_NAME = "capture";
    /**
     * Prefix that the fragment file filter requires. Fragment names are this prefix, a numeric
     * timestamp and the video extension.
     */
    private final static String VIDEO_FRAGMENT_NAME_BASE = "videoFragment_";
    /**
     * Prefix for per-operation generation logs, which sit directly in the storage root rather than
     * in a generation folder.
     */
    private final static String GENERATION_LOG_NAME_BASE = "log_";
    private final static String sLogTag = ResourceStore.class.getSimpleName();
    private final static boolean REMOVE_GENERATIONS = true;

    private String mExternalStoragePathFirstSegment;
    private String mInternalStoragePathFirstSegment;

    /**
     * Lock for fragment and generation-folder deletion, so a fragment's companions and its
     * video-info entry are removed together.
     */
    private final Object mFilesSyncObject = new Object();

    /**
     * Handle of the pending delayed prune task. It is replaced only once the previous one is done,
     * so at most one delayed prune is queued at a time.
     */
    private ScheduledFuture mRemoveOldVideoFragmentsFuture;

    /**
     * Generation whose folder receives new recordings. It starts from the value stored in
     * preferences, and increaseBundleGeneration writes it back.
     */
    private AtomicInteger mCurrentBundleGeneration;
    private JalvibexPreferences mPreferences;

    /**
     * Both roots end with "/", so later code can append a generation number directly, as in root +
     * 7 giving ".../capture/7".
     */
    public ResourceStore(Context context, JalvibexPreferences preferences) {
        this.mExternalStoragePathFirstSegment = Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + context.getPackageName()
                + "/"
                + DATA_FOLDER_NAME
                + "/";

        this.mInternalStoragePathFirstSegment = context.getFilesDir().getPath()
                + "/"
                + DATA_FOLDER_NAME
                + "/";

        mPreferences = preferences;

        mCurrentBundleGeneration = new AtomicInteger(mPreferences.getCurrentGeneration());
    }

    /**
     * Reports the storage that the two-argument choosePath and getDataFolderPath would use right
     * now. This can change between calls if the SD-card setting or the card's mount state changes.
     */
    public StorageType getActiveStorageType() {
        return useExternalStorage() ? StorageType.External : StorageType.Internal;
    }

    /**
     * Wraps to 0 instead of overflowing past Integer.MAX_VALUE, then persists the new value so the
     * next start resumes from it. Files of earlier generations are not touched here.
     */
    public void increaseBundleGeneration() {
        if(mCurrentBundleGeneration.get() == Integer.MAX_VALUE)
            mCurrentBundleGeneration.set(0);
        else
            mCurrentBundleGeneration.getAndIncrement();

        mPreferences.putCurrentGeneration(mCurrentBundleGeneration.get());

        LogWrapper.info(sLogTag, "increase Bundle Generation to " + mCurrentBundleGeneration);
    }

    public int getCurrentBundleGeneration() {
        return mCurrentBundleGeneration.get();
    }

    /**
     * Returns null when external storage is not mounted. The path is a fixed folder under
     * Android/data that does not depend on this app's package name, unlike the capture roots.
     */
    public String getAppIdFilePath()  {
        if (!canWriteToExternalStorage())
            return null;
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.jalvibex.library/.jalvibex";
    }


    /**
     * Resolves in the current generation on whichever storage is active at the time of the call.
     */
    public String getLogcatFilePath() {
        return choosePath("logcat.txt", mCurrentBundleGeneration.get());
    }

    /**
     * Writes the JSON to the active storage for the given generation. getBundleInfo instead reads
     * from an explicitly named storage, so a caller must pass the type that was active when this
     * ran.
     */
    public void putBundleInfo(int generation, SendBundleInfo bundleInfo) throws IOException {
        String filePath = choosePath(getBundleInfoFileName(), generation);

        String bundleInfoJson = JalvibexEnvironment.getInstance().toJson(bundleInfo);
        FileUtils.write(new File(filePath), bundleInfoJson);
    }

    /**
     * Reads and deserializes the file. A missing file surfaces as the IOException from the read.
     */
    public SendBundleInfo getBundleInfo(int generation, StorageType storageType) throws IOException {
        String filePath = choosePath(getBundleInfoFileName(), generation, storageType);

        String bundleInfo = FileUtils.readFileToString(new File(filePath));
        return JalvibexEnvironment.getInstance().fromJson(bundleInfo, SendBundleInfo.class);
    }

    /**
     * Overwrites any existing file (append is false) in the given generation and storage. With a
     * null storageType, external is used only when it is mounted and write permission is granted.
     */
    public void putCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest createIssue) throws IOException {
        String filePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);

        String createIssueJson = JalvibexEnvironment.getInstance().toJson(createIssue);
        FileUtils.write(new File(filePath), createIssueJson, false);
    }

    public CreateIssueRequest getCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String filePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);

        String request = FileUtils.readFileToString(new File(filePath));
        return JalvibexEnvironment.getInstance().fromJson(request, CreateIssueRequest.class);
    }

    /**
     * Per-fragment companion paths like this one take the fragment's file name and reuse its
     * numeric suffix, so every companion of a fragment shares its timestamp.
     */
    public String getSystemTracesFilePath(int generation, String videoFileName) {
        return choosePath(getSystemTracesFileName(videoFileName), generation);
    }

    /**
     * Example: "videoFragment_1700.mp4" yields "systemTraces_1700". A name with no numeric suffix
     * yields "systemTraces_-1".
     */
    public String getSystemTracesFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "systemTraces_" + timestamp;
    }

    public String getUserTracesFilePath(int generation, String videoFileName) {
        return choosePath(getUserTracesFileName(videoFileName), generation);
    }

    public String getUserTracesFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "userTraces_" + timestamp;
    }

    public String getUserGeneralEventsFilePath(int generation, String videoFileName) {
        return choosePath(getUserGeneralEventsFileName(videoFileName), generation);
    }

    public String getUserGeneralEventsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "userGeneralEvents_" + timestamp;
    }


    public String getLogsFilePath(int generation, String videoFileName) {
        return choosePath(getLogsFileName(videoFileName), generation);
    }

    public String getLogsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "logs_" + timestamp;
    }

    public String getSkippedFramesFilePath(int generation, String videoFileName) {
        return choosePath(getSkippedFramesFileName(videoFileName), generation);
    }

    /**
     * The prefix itself contains underscores, but getFileTimestamp reads only after the last one,
     * so parsing "skipped_frames_1700" still gives 1700.
     */
    public String getSkippedFramesFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "skipped_frames_" + timestamp;
    }

    public String getNetworkEventsSupplementsFilePath(int generation, String videoFileName) {
        return choosePath(getNetworkEventsSupplementsFileName(videoFileName), generation);
    }

    public String getNetworkEventsSupplementsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "network_events_supplements_" + timestamp;
    }

    public String getNetworkEventsFilePath(int generation, String videoFileName) {
        return choosePath(getNetworkEventsFileName(videoFileName), generation);
    }

    public String getNetworkEventsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "network_events_" + timestamp;
    }

    public String getInternalLogsFilePath(int generation, String videoFileName) {
        return choosePath(getInternalLogsFileName(videoFileName), generation);
    }

    public String getInternalLogsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "internal_logs_" + timestamp;
    }

    /**
     * Sits in the storage root, outside any generation folder, so it outlives removeGeneration.
     * clean removes it with everything else.
     */
    public String getGenerationInternalLogsFilePath(String generationOperationID) {
        String fileName = GENERATION_LOG_NAME_BASE + generationOperationID;
        return choosePath(fileName, null);
    }

    /**
     * Lists only the active storage root.
     */
    public File[] getSortedGenerationsLogFiles(boolean ascending) {
        String pathFirstSegment = getDataFolderPath();

        return getSortedGenerationLogFiles(pathFirstSegment, ascending);
    }

    /**
     * The count read from preferences is the number of log files seen on the previous run. If that
     * was 1 and exactly one file exists now, every file is deleted and 0 is stored. Otherwise all
     * but the newest are deleted and the pre-deletion count is stored. Example: 3 files gives 2
     * deleted and 3 stored. With no files, removeCount is -1, so nothing is deleted and 0 is
     * stored.
     */
    public void removeOldGenerationsInternalLogs(StorageType storageType) {
        String pathFirstSegment = storageType == StorageType.External ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;

        int lastFilesCount = JalvibexEnvironment.getInstance().getPreferences().getInternalGenerationLogFilesCount();
        // Sorted ascending, so index 0 is the oldest, and deleting the first removeCount entries
        // keeps the newest.
        File[] availableLogsFiles = getSortedGenerationLogFiles(pathFirstSegment, true);
        boolean generationRemoved = lastFilesCount == 1 && availableLogsFiles.length == 1;
        boolean removeAll = generationRemoved;
        int removeCount = removeAll ? availableLogsFiles.length : availableLogsFiles.length - 1;

        for (int i = 0; i < removeCount; i++) {
            com.jalvibex.library.util.FileUtils.deleteFile(availableLogsFiles[i]);
        }

        JalvibexEnvironment.getInstance().getPreferences().putInternalGenerationLogFilesCount(generationRemoved ? 0 : availableLogsFiles.length);
    }

    public String getSystemGeneralEventsFilePath(int generation, String videoFileName) {
        return choosePath(getSystemGeneralEventsFileName(videoFileName), generation);
    }

    public String getSystemGeneralEventsFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "systemGeneralEvents_" + timestamp;
    }

    public String getTouchesFilePath(int generation, String videoFileName) {
        return choosePath(getTouchesFileName(videoFileName), generation);
    }

    public String getTouchesFileName(String videoFileName) {
        long timestamp = getFileTimestamp(videoFileName);
        return "touches_" + timestamp;
    }

    /**
     * Bundle and manifest take an explicit storage, so a bundle built on one storage can be
     * located later even if the active storage has changed.
     */
    public String getBundlePath(int generation, StorageType storageType) {
        String archiveName = "bundle.zip";
        return choosePath(archiveName, generation, storageType);
    }

    public String getBundleManifestPath(int generation, StorageType storageType) {
        String archiveName = "manifest.json";
        return choosePath(archiveName, generation, storageType);
    }

    public String getPlaceholderPath(String placeholderType, int placeholderId) {
        String filePath = MessageFormat.format("placeholder_{0}.{1}", placeholderId, placeholderType);
        return choosePath(filePath, null);
    }

    /**
     * External fragments are deleted only when the card is mounted and write permission is
     * granted. The internal folder is always processed, and a missing folder yields an empty list.
     */
    public void removeGenerationVideoFragments(int generation, String videoExtension) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeVideoFragments(mExternalStoragePathFirstSegment + generation, videoExtension);
        }

        removeVideoFragments(mInternalStoragePathFirstSegment + generation, videoExtension);
    }

    /**
     * Deletes the whole generation folder on both storages under the deletion lock, so it cannot
     * interleave with removeVideoFragment. An IOException from either deletion is logged and
     * returns false, and the internal folder is not attempted if the external deletion failed.
     */
    public boolean removeGeneration(int generation) {
        try {
            synchronized (mFilesSyncObject) {
                if (canWriteToExternalStorageWithPermissionCheck()) {
                    FileUtils.deleteDirectory(new File(mExternalStoragePathFirstSegment + generation));
                }

                FileUtils.deleteDirectory(new File(mInternalStoragePathFirstSegment + generation));
            }
            return true;
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to remove directory for generation " + generation, e, Scope.Generation);
            return false;
        }
    }

    /**
     * Both lists are sorted newest first. The storage whose newest fragment was modified more
     * recently wins; ties and two empty lists pick internal, because an empty list reports -1.
     */
    public String[] getVideoFragmentFiles(int generation, String videoExtension) {
        File[] internalFragmentFiles = getSortedVideoFragmentFiles(mInternalStoragePathFirstSegment + generation, videoExtension, false);
        File[] externalFragmentFiles = getSortedVideoFragmentFiles(mExternalStoragePathFirstSegment + generation, videoExtension, false);
        File[] fragmentFiles;
        String pathFirstSegment;
        if (this.getLastModified(internalFragmentFiles) >= this.getLastModified(externalFragmentFiles)) {
            fragmentFiles = internalFragmentFiles;
            pathFirstSegment = mInternalStoragePathFirstSegment;
        } else {
            fragmentFiles = externalFragmentFiles;
            pathFirstSegment = mExternalStoragePathFirstSegment;
        }

        // Keeps the newest fragments until their summed duration reaches the configured maximum,
        // then reverses them so the result runs oldest to newest, in playback order.
        int toIndex = getKeepVideoFragmentsCount(pathFirstSegment + generation, fragmentFiles);

        String[] keepFragmentPaths = this.getPaths(fragmentFiles, toIndex);

        ArrayUtils.reverse(keepFragmentPaths);

        return keepFragmentPaths;
    }
    
    /**
     * Returns null for a missing or zero-length file. The bitmap is decoded as mutable so callers
     * can draw on it; decodeFile itself returns null if the data cannot be decoded.
     */
    public Bitmap getInitialScreenshot() {
        String path = getInitialScreenshotFilePath(mCurrentBundleGeneration.get());
        File file = new File(path);
        if (!file.exists() || file.length() == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Any write failure is logged and swallowed, so callers cannot tell whether the file exists
     * afterwards.
     */
    public void setInitialScreenshot(Bitmap bitmap) {
        String path = getInitialScreenshotFilePath(mCurrentBundleGeneration.get());
        try {
            IoUtils.writeBitmapToFile(bitmap, path);
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "setInitialScreenshot() failed", e, Scope.Generation);
        }
    }

    public void setAnnotatedScreenshot(Bitmap bitmap) {
        String path = getAnnotatedScreenshotFilePath(mCurrentBundleGeneration.get());
        try {
            IoUtils.writeBitmapToFile(bitmap, path);
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "setAnnotatedScreenshot() failed", e, Scope.Generation);
        }
    }

    /**
     * A zero-length file counts as absent, matching the check in getInitialScreenshot.
     */
    public boolean containsAnnotatedScreenshot(int generation, StorageType attachmentLocation) {
        String path = getAnnotatedScreenshotFilePath(generation, attachmentLocation);
        File f = new File(path);
        return f.exists() && f.length() > 0;
    }

    /**
     * Synchronized, so concurrent recorders get the prune scheduling and the path with the
     * instance lock held. The name embeds the timestamp with Long.toString, avoiding
     * MessageFormat's digit grouping, so getFileTimestamp can parse it back.
     */
    public synchronized String getVideoFragmentPath(long timestamp, String videoExtension, boolean scheduleRemovingOldFragments) {

        if (scheduleRemovingOldFragments) {
            scheduleRemovingOldVideoFragments(videoExtension);
        }

        String fileName = getVideoFragmentFileName(timestamp, videoExtension);
        return choosePath(fileName, mCurrentBundleGeneration.get());
    }

    /**
     * The extension comes from the current video settings, so the name matches only if those
     * settings are unchanged since the video was written.
     */
    public String getFinalVideoPath(int generation, StorageType attachmentLocation) {
        String fileName = getFinalVideoFileName(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension());
        return choosePath(fileName, generation, attachmentLocation);
    }

    private String getInitialScreenshotFilePath(int generation) {
        return choosePath(getInitialScreenshotFileName(), generation);
    }

    private String getAnnotatedScreenshotFilePath(int generation) {
        return choosePath(getAnnotatedScreenshotFileName(), generation);
    }

    public String getAnnotatedScreenshotFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getAnnotatedScreenshotFileName(), generation, attachmentLocation);
    }

    public String getFinalTouchesFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalTouchesFileName(), generation, attachmentLocation);
    }

    /**
     * Calls the no-argument overload, which returns the fixed final name rather than a timestamped
     * fragment companion.
     */
    public String getFinalSystemTracesFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getSystemTracesFileName(), generation, attachmentLocation);
    }

    public String getFinalUserTracesFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalUserTracesFileName(), generation, attachmentLocation);
    }

    public String getFinalUserEventsFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalUserEventsFileName(), generation, attachmentLocation);
    }

    public String getFinalSystemEventsFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalSystemEventsFileName(), generation, attachmentLocation);
    }

    public String getFinalLogsFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalLogsFileName(), generation, attachmentLocation);
    }

    public String getFinalInternalLogsFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalInternalLogsFileName(), generation, attachmentLocation);
    }

    public String getFinalNetworkEventsFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalNetworkEventsFileName(), generation, attachmentLocation);
    }

    public String getFinalCrashFilePath(int generation, StorageType attachmentLocation) {
        return choosePath(getCrashFileName(), generation, attachmentLocation);
    }

    public String getFinalAttachmentsFolderPath(int generation, StorageType attachmentLocation) {
        return choosePath(getFinalAttachmentsFolderName(), generation, attachmentLocation);
    }

    /**
     * Drops everything up to and including the first '/', so "images/a/b.png" is stored as
     * "a/b.png". The file goes directly under the storage root, not a generation folder. External
     * is tried first; if it is inactive or the write fails, the internal write runs, and that one
     * throws on failure.
     */
    public synchronized void put(String key, byte[] data) throws Exception {
        int index = key.indexOf('/');
        if (index != -1) {
            key = key.substring(index + 1);
        }

        String path = getFinalPathSegment(key);
        if (!putToExternalStorage(path, data)) {
            putToInternalStorage(path, data);
        }
    }

    /**
     * Prefers an existing external file when external storage is active. Otherwise it returns the
     * internal path, which may not exist.
     */
    public synchronized File getBitmapFile(String key) {
        String path = getFinalPathSegment(key);
        return getFile(path);
    }

    public synchronized boolean exists(String key) {
        String path = getFinalPathSegment(key);
        File file = getFile(path);

        return file.exists();
    }

    /**
     * Empties both roots but keeps the root folders, removing all generations, generation logs and
     * put() files. External failures are ignored; internal failures are logged.
     */
    public synchronized void clean() {
        File externalStorageDirectory = new File(mExternalStoragePathFirstSegment);
        if (externalStorageDirectory.exists()) {
            try {
                FileUtils.cleanDirectory(externalStorageDirectory);
            } catch (IOException e) {
                // do nothing
            }
        }

        File internalStorageDirectory = new File(mInternalStoragePathFirstSegment);
        if (internalStorageDirectory.exists()) {
            try {
                FileUtils.cleanDirectory(internalStorageDirectory);
            } catch (IOException e) {
                LogWrapper.logException(sLogTag, "Failed to clean resource storage directory on internal storage.", e, Scope.Generation);
            }
        }
    }

    /**
     * Active storage, current generation.
     */
    private String choosePath(String fileName) {
        return choosePath(fileName, mCurrentBundleGeneration.get());
    }

    /**
     * The root ends with "/", so formatting gives "<root>7/bundle.zip" for generation 7.
     * String.valueOf keeps large numbers free of MessageFormat's digit grouping. A null generation
     * puts the file directly in the root.
     */
    private String choosePath(String fileName, Integer generation) {
        String pathFirstSegment = getDataFolderPath();
        if (generation == null) {
            return FilenameUtils.concat(pathFirstSegment, fileName);
        }

        return MessageFormat.format("{0}{1}/{2}", pathFirstSegment, String.valueOf(generation), fileName);
    }

    /**
     * A null storageType picks external only when it is mounted and write permission is granted.
     * This differs from the two-argument overload, which follows the SD-card setting and mount
     * state without checking permission.
     */
    private String choosePath(String fileName, Integer generation, StorageType storageType) {
        String pathFirstSegment;
        if (storageType == null) {
            pathFirstSegment = canWriteToExternalStorageWithPermissionCheck() ?

                    mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
        }
        else {
            pathFirstSegment = storageType == StorageType.External
                    ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
        }

        return generation == null ? FilenameUtils.concat(pathFirstSegment, fileName)
                : MessageFormat.format("{0}{1}/{2}", pathFirstSegment, String.valueOf(generation), fileName);
    }

    private String getDataFolderPath() {
        return useExternalStorage() ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
    }

    /**
     * Requires both the SD-card setting and a mounted card. Write permission is not checked here.
     */
    private boolean useExternalStorage() {
        GeneralSettings state = JalvibexEnvironment.getInstance().getGeneralSettings();
        return state.isUseSdCard() && canWriteToExternalStorage();
    }

    /**
     * Copies the first count paths, so count must not exceed files.length.
     */
    private String[] getPaths(File[] files, int count) {
        String[] paths = new String[count];
        for (int i = 0; i < count; ++i) {
            paths[i] = files[i].getPath();
        }
        return paths;
    }

    /**
     * Arrays here are sorted newest first, so element 0 is the latest fragment. An empty or null
     * array gives -1, so any real file wins the comparison.
     */
    private long getLastModified(File[] files) {
        if (CollectionUtils.isNullOrEmpty(files)) {
            return -1;
        }

        return files[0].lastModified();
    }

    /**
     * Remove old video fragments
     */

    private void scheduleRemovingOldVideoFragments(final String extension) {
        // removal is already scheduled or running
        if (mRemoveOldVideoFragmentsFuture != null && !mRemoveOldVideoFragmentsFuture.isDone()) return;

        // Delay in seconds before the prune runs. The generation is read when the task runs, not
        // when it is scheduled.
        final int delay = 5;
        mRemoveOldVideoFragmentsFuture = JalvibexEnvironment.getInstance().getStorageWorker().schedule(new Runnable() {
            public void run() {
                removeOldVideoFragments(mCurrentBundleGeneration.get(), extension);
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Same permission-gated external pass, then an unconditional internal pass, as in
     * removeGenerationVideoFragments.
     */
    private void removeOldVideoFragments(int generation, String videoExtension) {
        // Remove fragments from external and internal folders
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeOldVideoFragments(mExternalStoragePathFirstSegment + generation, videoExtension);
        }
        removeOldVideoFragments(mInternalStoragePathFirstSegment + generation, videoExtension);
    }

    /**
     * Fragments are sorted newest first. Everything from the keep count onward, the oldest ones,
     * is deleted together with its companions.
     */
    private void removeOldVideoFragments(String pathFirstSegment, String extenstion) {
        // Get array of fragment files
        File[] fragmentFiles = getSortedVideoFragmentFiles(pathFirstSegment, extenstion, false);

        int toIndex = getKeepVideoFragmentsCount(pathFirstSegment, fragmentFiles);

        // Remove outdated fragments
        for (int i = toIndex; i < fragmentFiles.length; ++i) {
            File file = fragmentFiles[i];
            removeVideoFragment(file, pathFirstSegment, false);
        }
    }

    /**
     * Walks newest first, adding each fragment's recorded duration and stopping once the total
     * reaches the max. The fragment that crosses the limit is still kept. Example: with a 30 s max
     * and four 12 s fragments, the totals go 0, 12000, 24000, then 36000 at index 3, so 3 are
     * kept. Fragments without video info add 0.
     */
    private int getKeepVideoFragmentsCount(String pathFirstSegment, File[] fragmentFiles) {
        long time = 0L;

        int toIndex;
        for (toIndex = 0; toIndex < fragmentFiles.length; ++toIndex) {
            if (time >= JalvibexEnvironment.getInstance().getVideoSettings().getMaxFinalVideoDurationSec() * 1000L)
                break;

            // The key is the folder path without a trailing slash joined with the file name, and
            // it must match the key used when the duration was recorded.
            VideoInfoItem item = JalvibexEnvironment.getInstance().getCurrentVideoInfo().get(getFilePathAsKey(pathFirstSegment, fragmentFiles[toIndex]));
            if (item != null && item.DurationMs != null) {
                time += item.DurationMs;
            }
        }
        return toIndex;
    }

    /**
     * Runs on the storage worker with no delay and without touching the delayed prune handle. The
     * generation is read when the task runs.
     */
    public void removeOldFragmentsAsync(final String extension, final long screenshotTime, final boolean deleteVideoFilesOnly) {
        JalvibexEnvironment.getInstance().getStorageWorker().schedule(new Runnable() {
            public void run() {
                removeOldVideoFragments(extension, screenshotTime, deleteVideoFilesOnly);
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Appending the AtomicInteger gives its current value as text, so this targets the current
     * generation folder on each storage.
     */
    private void removeOldVideoFragments(String extension, long screenshotTime, boolean deleteVideoFilesOnly) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeOldVideoFragments(mExternalStoragePathFirstSegment + mCurrentBundleGeneration, extension, screenshotTime, deleteVideoFilesOnly);
        }

        removeOldVideoFragments(mInternalStoragePathFirstSegment + mCurrentBundleGeneration, extension, screenshotTime, deleteVideoFilesOnly);
    }

    /**
     * Sorted oldest first. Deletes each fragment whose name timestamp is at or before
     * screenshotTime and stops at the first later one. Example: fragments 100, 200, 300 with
     * screenshotTime 250 deletes 100 and 200. Unparsable names sort as -1 and are deleted first.
     */
    private void removeOldVideoFragments(String pathFirstSegment, String extension, long screenshotTime, boolean deleteVideoFilesOnly) {
        // Get array of fragment files
        File[] fragmentFiles = getSortedVideoFragmentFiles(pathFirstSegment, extension, true);

        for (int i = 0; i < fragmentFiles.length; ++i) {
            File file = fragmentFiles[i];
            long fragmentTime = getFileTimestamp(file.getName());
            if (fragmentTime > screenshotTime) {
                break;
            }
            removeVideoFragment(file, pathFirstSegment, deleteVideoFilesOnly);
        }
    }

    /**
     * Deletes every fragment in the folder together with its companions, regardless of timestamp.
     */
    private void removeVideoFragments(String pathFirstSegment, String extension) {
        // Get array of fragment files
        File[] fragmentFiles = getSortedVideoFragmentFiles(pathFirstSegment, extension, true);

        for (int i = 0; i < fragmentFiles.length; ++i) {
            File file = fragmentFiles[i];
            removeVideoFragment(file, pathFirstSegment, false);
        }
    }

    /**
     * Deletes one fragment and, unless deleteVideoFileOnly is set, its touches, traces, events,
     * log, skipped-frames and network-event companions.
     */
    private void removeVideoFragment(File file, String pathFirstSegment, boolean deleteVideoFileOnly) {

        // Companion names are derived from the fragment's own name, so they are looked up in the
        // same folder. The video-info entry is dropped even when only the video file is deleted.
        synchronized (mFilesSyncObject) {
            LogWrapper.info(sLogTag, "Remove fragment with path [" + file.getPath() + "]");
            com.jalvibex.library.util.FileUtils.deleteFile(file);

            if (!deleteVideoFileOnly) {
                String tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getTouchesFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSystemTracesFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getUserTracesFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSystemGeneralEventsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getUserGeneralEventsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getLogsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getInternalLogsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSkippedFramesFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getNetworkEventsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);

                tempPath = FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getNetworkEventsSupplementsFileName(file.getName()));
                com.jalvibex.library.util.FileUtils.deleteFile(tempPath);
            }

            JalvibexEnvironment.getInstance().getCurrentVideoInfo().remove(getFilePathAsKey(pathFirstSegment, file));
        }
    }

    private String getFilePathAsKey(String pathFirstSegment, File file) {
        return FilenameUtils.concat(pathFirstSegment, file.getName());
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, which becomes an empty
     * array so callers can index and loop without null checks.
     */
    private File[] getSortedGenerationLogFiles(String pathFirstSegment, boolean ascending) {
        File inFolder = new File(pathFirstSegment);

        File[] logFiles = inFolder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith(GENERATION_LOG_NAME_BASE);
            }
        });

        if (logFiles != null)
            Arrays.sort(logFiles, new FilesComparatorByTimestamp(ascending));
        else
            logFiles = new File[0];

        return logFiles;
    }

    /**
     * Keeps files whose extension equals the given one and whose name has the fragment prefix. Any
     * exception is logged and gives an empty array, so a prune on a missing folder does nothing.
     */
    private File[] getSortedVideoFragmentFiles(String pathFirstSegment, final String extension, boolean ascending) {
        try {
            File inFolder = new File(pathFirstSegment);

            File[] fragmentFiles = inFolder.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return NumberUtils.equals(FilenameUtils.getExtension(file.getName()), extension) && file.getName().startsWith(VIDEO_FRAGMENT_NAME_BASE);
                }
            });

            if (fragmentFiles != null)
                Arrays.sort(fragmentFiles, new FilesComparatorByTimestamp(ascending));
            else
                fragmentFiles = new File[0];

            return fragmentFiles;
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "getSortedVideoFragmentFiles() failed", e);
        }
        return new File[0];
    }

    /**
     * Orders by the numeric suffix parsed from each name, not by modification time. Names with no
     * parsable suffix compare as -1, before all real timestamps when ascending.
     */
    private class FilesComparatorByTimestamp implements Comparator<File> {

        private boolean mAscending;

        FilesComparatorByTimestamp(boolean ascending) {
            mAscending = ascending;
        }

        public int compare(File file1, File file2) {
            long ts1 = getFileTimestamp(file1.getName());
            long ts2 = getFileTimestamp(file2.getName());

            if (mAscending)
                return NumberUtils.compare(ts1, ts2);

            return NumberUtils.compare(ts2, ts1);
        }
    }

    /**
     * Checks only the mount state, not the write permission.
     */
    private boolean canWriteToExternalStorage() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private boolean canWriteToExternalStorageWithPermissionCheck() {
        return canWriteToExternalStorage() &&
                RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /*
     * Private methods
     */

    private void putToInternalStorage(String path, byte[] data) throws IOException, IllegalStateException {
        // Creates missing parent folders and throws IllegalStateException if that fails. The write
        // overwrites any existing file.
        File file = new File(mInternalStoragePathFirstSegment + path);
        File dir = file.getParentFile();

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir: " + dir);
            }
        }

        FileUtils.writeByteArrayToFile(file, data, false);
    }

    /**
     * Returns false rather than throwing when external storage is inactive, the folder cannot be
     * made, or the write fails. put uses this to fall back to internal storage.
     */
    private boolean putToExternalStorage(String path, byte[] data) {
        if (useExternalStorage()) {
            File file = new File(mExternalStoragePathFirstSegment + path);
            File dir = file.getParentFile();

            if (!dir.exists()) {
                if (!dir.mkdirs()) return false;
            }

            try {
                FileUtils.writeByteArrayToFile(file, data, false);
            } catch (Exception e) {
                // do nothing
                return false;
            }

            return true;
        }

        return false;
    }

    private File getFile(String path) {
        if (useExternalStorage()) {
            File file = new File(mExternalStoragePathFirstSegment + path);
            if (file.exists()) {
                return file;
            }
        }

        return new File(mInternalStoragePathFirstSegment + path);
    }

    /**
     * Currently the key itself, so stored paths are the key relative to a root.
     */
    private String getFinalPathSegment(String key) {
        return key;
    }

    private String getVideoFragmentFileName(long timestamp, String extenstion) {
        return MessageFormat.format("{0}{1}.{2}", VIDEO_FRAGMENT_NAME_BASE, Long.toString(timestamp), extenstion);
    }

    /**
     * Uses the base name without extension and parses only the text after the last underscore. It
     * returns -1 when there is no underscore or that text is empty or not all digits. Example:
     * "touches_1700.json" gives 1700, and "log_abc" gives -1.
     */
    private long getFileTimestamp(String fileName) {
        fileName = FilenameUtils.getBaseName(fileName);
        int index = fileName.lastIndexOf("_");
        if (index < 0) return -1;

        String str = fileName.substring(index + 1);

        if (str.length() == 0 || !org.apache.commons.lang3.math.NumberUtils.isDigits(str))
            return -1;

        return Long.parseLong(str);
    }

    /**
     * Fixed final-bundle names follow. Being static, they can be used to recognize entries without
     * a ResourceStore instance.
     */
    public static String getFinalVideoFileName(String extension) {
        return MessageFormat.format("finalVideo.{0}", extension);
    }

    public static String getInitialScreenshotFileName() {
        return "initial.screenshot.png";
    }

    public static String getAnnotatedScreenshotFileName() {
        return "screenshot.png";
    }

    public static String getFinalLogsFileName() {
        return "logs.json";
    }

    public static String getFinalInternalLogsFileName() {
        return "internal.logs.json";
    }

    public static String getFinalSystemEventsFileName() {
        return "events.system.json";
    }

    public static String getFinalUserEventsFileName() {
        return "events.user.json";
    }

    public static String getFinalTouchesFileName() {
        return "touches.json";
    }

    public static String getSystemTracesFileName() {
        return "traces.system.json";
    }

    public static String getFinalUserTracesFileName() {
        return "traces.user.json";
    }

    public static String getCreateIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }

    public static String getBundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String getFinalNetworkEventsFileName() {
        return "events.network.json";
    }

    public static String getFinalAttachmentsFolderName() {
        return "attachments";
    }
}
