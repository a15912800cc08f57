/*
 * Keeps all capture data under the app's internal files directory in "capture/", where each
 * numbered subdirectory holds one generation's video fragments, screenshots and JSON artifacts,
 * and loose log files sit at the root. Sidecar files such as touches or traces are named after the
 * timestamp parsed from a fragment's file name, which ties each fragment to the sidecars that
 * removeFragment later deletes with it. The generation counter is persisted through the
 * preferences object and decides where new files go. Background tasks on the core executor trim
 * fragments beyond the configured video length, drop old generation directories and delete log
 * files after two marking passes.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.json.JsonConverter;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.Comparisons;
import com.jalvibex.library.util.FileDeleter;
import com.jalvibex.library.util.FileMatcher;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ResourceStore {

    private static final String logTag = ResourceStore.class.getSimpleName();

    /**
     * Delay in seconds before a scheduled video fragment trim runs; used only by
     * scheduleVideoCleanup.
     */
    private static final int DEFAULT_DELAY_CLEANUP_SEC = 5;

    private static final String NDK_DIR = "ndk";

    private static final String VIDEO_FRAGMENT_PREFIX = "videoFragment_";

    private static final String FINAL_VIDEO_PREFIX = "finalVideo";

    private static final String SYSTEM_TRACES_PREFIX = "systemTraces_";

    private static final String USER_TRACES_PREFIX = "userTraces_";

    private static final String SYSTEM_GENERAL_EVENTS_PREFIX = "systemGeneralEvents_";

    private static final String USER_GENERAL_EVENTS_PREFIX = "userGeneralEvents_";

    /**
     * Subdirectory of the app files directory that serves as the root of every path built here.
     */
    public static final String CAPTURE_DIR = "capture";

    private static final String TOUCHES_PREFIX = "touches_";

    private static final String LOGS_PREFIX = "logs_";

    private static final String LOCAL_LOG_PREFIX = "log_";

    private static final String SKIPPED_FRAMES_PREFIX = "skipped_frames_";

    private static final String ATTACHMENTS_DIR = "attachments";

    private static final String NETWORK_EVENTS_SUPPLEMENTS_PREFIX = "network_events_supplements_";

    private static final String NETWORK_EVENTS_PREFIX = "network_events_";

    private static final String VIEWTREE_EVENTS_PREFIX = "viewtree_events_";

    private static final String INTERNAL_LOGS_PREFIX = "internal_logs_";

    /**
     * Source of the starting generation and the place each new generation number is saved.
     */
    private JalvibexPreferences settings;
    /**
     * Ends with a slash, so appending a generation number directly yields a child directory such
     * as ".../capture/7".
     */
    private String basePath;
    /**
     * Current generation; numbered subdirectories are named after its value and it is read again
     * when each scheduled cleanup runs.
     */
    private AtomicInteger generationCounter;
    /**
     * Non-null and not done while a generation cleanup is pending, which stops a second one from
     * being queued.
     */
    private ScheduledFuture generationCleanupTask;
    /**
     * Guards scheduleVideoCleanup the same way, so repeated fragment requests queue at most one
     * trim at a time.
     */
    private ScheduledFuture videoCleanupTask;
    /**
     * Held while deleting fragments or a generation directory so the two kinds of removal do not
     * interleave.
     */
    private final Object removalLock = new Object();
    /**
     * Latest task from scheduleVideoRemoval; volatile because the executor thread and callers of
     * getCleanupTask both see it.
     */
    private volatile ScheduledFuture<?> cleanupTask;
    /**
     * File names marked by markForRemoval; each name is counted once per updateRemovalCounts pass
     * and then cleared.
     */
    private final Set<String> pendingRemovals = new HashSet<>();
    /**
     * Serialises the read, change and write back of the internal log file map held by the core's
     * resource store.
     */
    private final Object mapLock = new Object();

    public ScheduledFuture<?> getCleanupTask() {
        return cleanupTask;
    }

    /**
     * Fixed to internal storage; every path method resolves under the same internal base path.
     */
    public StorageType getStorageType() {
        return StorageType.Internal;
    }

    public ResourceStore(Context context, JalvibexPreferences settings) {
        basePath = context.getFilesDir().getPath() + "/" + CAPTURE_DIR + "/";
        this.settings = settings;
        // Resumes from the persisted generation so files written after a restart go into the same
        // numbering sequence.
        generationCounter = new AtomicInteger(settings.getCurrentGeneration());
        // Queued from the constructor, so the core executor must already be available when this
        // store is created.
        scheduleGenerationCleanup();
    }

    public void incrementGeneration() {
        // Wraps to 0 instead of overflowing to a negative directory name.
        if (this.generationCounter.get() == Integer.MAX_VALUE) {
            this.generationCounter.set(0);
        } else {
            this.generationCounter.getAndIncrement();
        }

        // Saving after each change lets the next construction resume from this value, e.g. 41
        // becomes 42 and 42 is stored.
        settings.setCurrentGeneration(this.generationCounter.get());
        Logger.info(logTag, "Increase Bundle Generation to " + this.generationCounter, true);
    }

    public int getGeneration() {
        return this.generationCounter.get();
    }

    public String getLogcatPath() {
        // Logcat output lives inside the current generation directory, unlike the root-level files
        // from getLogFilePath.
        return buildGenerationPath("logcat.txt", this.generationCounter.get());
    }

    public void writeBundleInfo(int generation, SendBundleInfo sendBundleInfo) throws IOException {
        String manifestPath = buildGenerationPath(getBundleInfoFileName(), generation);
        String json = JsonConverter.toJsonString(sendBundleInfo.toJsonObject());
        // Overwrites any previous bundle info for that generation; this overload of
        // FileUtils.write uses the platform default charset.
        FileUtils.write(new File(manifestPath), json);
    }

    public SendBundleInfo readBundleInfo(int generation, StorageType storageType) throws IOException {
        String manifestPath = buildPath(getBundleInfoFileName(), generation, storageType);
        // Throws IOException when the file is absent, so callers must handle a generation that
        // never had bundle info written.
        return SendBundleInfo.fromJsonString(FileUtils.readFileToString(new File(manifestPath)));
    }

    public void writeCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest request) throws IOException {
        String path = buildPath(getCreateIssueRequestFileName(), generation, storageType);
        String json = JsonConverter.toJsonString(request.toJsonObject());
        // The false flag means overwrite, not append, so a later request replaces an earlier one.
        FileUtils.write(new File(path), json, false);
    }

    public CreateIssueRequest readCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String manifestPath = buildPath(getCreateIssueRequestFileName(), generation, storageType);
        return CreateIssueRequest.fromJsonString(FileUtils.readFileToString(new File(manifestPath)));
    }

    public String getSystemTracesFilePath(String fileToPlayPath) {
        // Puts the sidecar next to the fragment by keeping the fragment's directory and swapping
        // only the file name.
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getSystemTracesFileName(fileToPlayPath));
    }

    public String getSystemTracesFileName(String fileToPlayPath) {
        // For "/x/videoFragment_12345.mp4" this gives "systemTraces_12345"; a name without a
        // numeric suffix gives "systemTraces_-1".
        long timestamp = parseTimestamp(fileToPlayPath);
        return SYSTEM_TRACES_PREFIX + timestamp;
    }

    public String getUserTracesFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getUserTracesFileName(fileToPlayPath));
    }

    public String getUserTracesFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return USER_TRACES_PREFIX + timestamp;
    }

    public String getUserGeneralEventsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getUserGeneralEventsFileName(fileToPlayPath));
    }

    public String getUserGeneralEventsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return USER_GENERAL_EVENTS_PREFIX + timestamp;
    }

    public String getLogsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getLogsFileName(fileToPlayPath));
    }

    public String getLogsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return LOGS_PREFIX + timestamp;
    }

    public String getSkippedFramesFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getSkippedFramesFileName(fileToPlayPath));
    }

    public String getSkippedFramesFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return SKIPPED_FRAMES_PREFIX + timestamp;
    }

    public String getNetworkEventsSupplementsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getNetworkEventsSupplementsFileName(fileToPlayPath));
    }

    public String getNetworkEventsSupplementsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return NETWORK_EVENTS_SUPPLEMENTS_PREFIX + timestamp;
    }

    public String getNetworkEventsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getNetworkEventsFileName(fileToPlayPath));
    }

    public String getNetworkEventsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return NETWORK_EVENTS_PREFIX + timestamp;
    }

    public String getViewtreeEventsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getViewtreeEventsFileName(fileToPlayPath));
    }

    public String getViewtreeEventsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return VIEWTREE_EVENTS_PREFIX + timestamp;
    }

    public String getInternalLogsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getInternalLogsFileName(fileToPlayPath));
    }

    public String getInternalLogsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return INTERNAL_LOGS_PREFIX + timestamp;
    }

    /**
     * Log files sit at the root of the capture directory, outside any generation, which is where
     * listLogFiles and updateRemovalCounts look for them.
     */
    public String getLogFilePath(String timestamp) {
        return buildGenerationPath(LOCAL_LOG_PREFIX + timestamp, null);
    }

    public File[] listLogFiles(boolean ascending) {
        return listLogFilesIn(getBasePath(), ascending);
    }

    /**
     * Marks files for a later delete: each name needs two passes of updateRemovalCounts before its
     * file goes away.
     */
    public void markForRemoval(List<String> files) {
        for (String filePath : files) {
            // Only the bare name is kept, because the count map and the folder listing are both
            // keyed by file name.
            String fileName = FilenameUtils.getName(filePath);
            // do not add files that are referenced by event-logger
            if (!JalvibexCore.getInstance().getEventLogger().isFileReferenced(fileName)) {
                // A set, so marking the same name twice before one pass still adds only one to its
                // count.
                pendingRemovals.add(fileName);
            }
        }
    }

    public void trackFileForCount(String fileName) {
        synchronized (mapLock) {
            // The map lives on the resource store held by the core, so all counting goes through
            // that shared instance under mapLock.
            Map<String, Integer> internalLogFileMap = JalvibexCore.getInstance().getResourceStore().getInternalLogFileMap();
            if (internalLogFileMap == null) {
                internalLogFileMap = new HashMap<>();
            }

            // An existing entry keeps its count; only new names start at 0 and cause the map to be
            // stored back.
            if (internalLogFileMap.containsKey(fileName)) {
                return;
            } else {
                internalLogFileMap.put(fileName, 0);
            }
            JalvibexCore.getInstance().getResourceStore().setInternalLogFileMap(internalLogFileMap);
        }
    }

    public void updateRemovalCounts(StorageType storageType) {
        // for each file in map: remove if no longer in the folder
        // for each file in the folder: add with count 0 if not already in map
        // remove files once their count reaches 2
        synchronized (mapLock) {
            Map<String, Integer> internalLogFileMap = JalvibexCore.getInstance().getResourceStore().getInternalLogFileMap();
            if (internalLogFileMap == null) {
                internalLogFileMap = new HashMap<>();
            }

            // Ascending by timestamp; a missing directory gives an empty array, which then empties
            // the map in the next step.
            final File[] allLogFiles = listLogFilesIn(basePath, true);
            List<String> allLogFileNames = new ArrayList<>(allLogFiles.length);
            for(File file : allLogFiles) {
                allLogFileNames.add(file.getName());
            }

            // remove files that no longer exist
            Iterator<String> it = internalLogFileMap.keySet().iterator();
            while (it.hasNext()) {
                // Drops entries for files already gone, so a deleted file's count cannot carry
                // over to a later file with the same name.
                if (!allLogFileNames.contains(it.next())) {
                    it.remove();
                }
            }

            // add new files, set to 0
            for (String fileName : allLogFileNames) {
                if (!internalLogFileMap.containsKey(fileName)) {
                    internalLogFileMap.put(fileName, 0);
                }
            }

            // increment file's count
            for (String fileName : pendingRemovals) {
                Integer count = internalLogFileMap.get(fileName);
                // A pending name that is missing from the map starts at 1, so it reaches the limit
                // on the next pass it is marked in.
                int newCount = (count == null) ? 1 : (count + 1);
                internalLogFileMap.put(fileName, newCount);
            }
            pendingRemovals.clear();

            // Example: "log_100" marked before two passes goes 0 to 1 on the first and 1 to 2 on
            // the second, and is then deleted.
            final int maxAge = 2;
            // delete file if it reaches the max age
            Iterator<Map.Entry<String, Integer>> removeIterator = internalLogFileMap.entrySet().iterator();
            while (removeIterator.hasNext()) {
                Map.Entry<String, Integer> entry = removeIterator.next();
                Integer count = entry.getValue();
                if (count >= maxAge) {
                    // Removing through the iterator is what lets entries be dropped while walking
                    // the map.
                    removeIterator.remove();
                    FileDeleter.delete(findFileByName(allLogFiles, entry.getKey()));
                }
            }
            // Written back even when nothing changed, so the map on the core's store is the one
            // updated here.
            JalvibexCore.getInstance().getResourceStore().setInternalLogFileMap(internalLogFileMap);
        }
    }

    /**
     * Linear search over the listing from this pass; returns null when no file has that name.
     */
    private static File findFileByName(File[] files, String name) {
        for (File file : files) {
            if (ObjectUtils.equals(file.getName(), name)) {
                return file;
            }
        }
        return null;
    }

    public String getSystemGeneralEventsFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getSystemGeneralEventsFileName(fileToPlayPath));
    }

    public String getSystemGeneralEventsFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return SYSTEM_GENERAL_EVENTS_PREFIX + timestamp;
    }

    public String getTouchesFilePath(String fileToPlayPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fileToPlayPath), getTouchesFileName(fileToPlayPath));
    }

    public String getTouchesFileName(String fileToPlayPath) {
        long timestamp = parseTimestamp(fileToPlayPath);
        return TOUCHES_PREFIX + timestamp;
    }

    public String getBundleZipPath(int generation, StorageType storageType) {
        return buildPath("bundle.zip", generation, storageType);
    }

    public String getManifestPath(int generation, StorageType storageType) {
        return buildPath("manifest.json", generation, storageType);
    }

    public String getFeedbackMessagesPath() {
        // Root-level file shared by all generations, not tied to the current generation directory.
        return buildGenerationPath("feedbackMessages", null);
    }

    public String getPlaceholderPath(String videoExtension, int generation) {
        // String.valueOf keeps the generation as plain digits, because MessageFormat would group
        // an Integer, e.g. 1234 as "1,234".
        return buildGenerationPath(MessageFormat.format("placeholder_{0}.{1}", String.valueOf(generation), videoExtension), null);
    }

    public void deleteGenerationFragments(int generation, String extension) {
        // Deletes every fragment with the extension in that generation, together with each
        // fragment's sidecar files.
        deleteFragmentFiles(basePath + generation, extension);
    }

    public boolean removeGenerationDirectory(int generation) {
        try {
            // Holding removalLock keeps this from running while removeFragment is deleting inside
            // the same directory.
            synchronized (removalLock) {
                File directory = new File(basePath + generation);
                if (directory.exists() && directory.isDirectory()) {
                    FileUtils.deleteDirectory(directory);
                }
            }

            // Also returns true when the directory was already gone; false means only that
            // deleteDirectory threw.
            return true;
        } catch (IOException ex) {
            Logger.error(logTag, "Failed to remove directory for generation " + generation, ex);
            return false;
        }
    }

    public String[] getGenerationFragmentPaths(int generation, String extension) {
        // Newest first, so the trim index below counts from the most recent fragment backwards.
        File[] fragmentFiles = listVideoFragments(basePath + generation, extension, false);
        // Index of the first fragment past the maximum video length; only fragments before it are
        // returned.
        int trimStartPosition = findTrimIndex(basePath + generation, fragmentFiles);
        String[] fragmentsInfo = toPaths(fragmentFiles, trimStartPosition);
        // Reversed so callers get the kept fragments oldest first, in play order.
        ArrayUtils.reverse(fragmentsInfo);
        return fragmentsInfo;
    }

    public Bitmap getInitialScreenshot() {
        String screenshotPath = getInitialScreenshotPath(this.generationCounter.get());
        File file = new File(screenshotPath);
        // An empty file counts as missing, so a partly written screenshot is not decoded.
        if (!file.exists() || file.length() == 0) {
            // file does not exist or is empty
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap can be drawn on by the caller; decodeFile still returns null if the
        // data cannot be decoded.
        options.inMutable = true;
        return BitmapFactory.decodeFile(screenshotPath, options);
    }

    public void setInitialScreenshot(Bitmap screenshot) {
        String screenshotPath = this.getInitialScreenshotPath(this.generationCounter.get());
        try {
            // Write failures are logged and swallowed, so callers cannot tell whether the file
            // exists afterwards.
            IoUtils.writeBitmapToFile(screenshot, screenshotPath);
        } catch (Exception e) {
            Logger.error(logTag, "setInitialScreenshot() failed", e);
        }
    }

    public boolean saveScreenshot(Bitmap bitmapScreenshot) {
        try {
            // Writes to the same file as setAnnotatedScreenshot but reports success or failure to
            // the caller.
            IoUtils.writeBitmapToFile(bitmapScreenshot, this.getAnnotatedScreenshotPath(this.generationCounter.get()));
            return true;
        } catch (Exception e) {
            Logger.error(logTag, "Failed to save screenshot", e);
        }

        return false;
    }

    public void setAnnotatedScreenshot(Bitmap screenshot) {
        String screenshotPath = this.getAnnotatedScreenshotPath(this.generationCounter.get());
        try {
            IoUtils.writeBitmapToFile(screenshot, screenshotPath);
        } catch (Exception e) {
            Logger.error(logTag, "setAnnotatedScreenshot() failed", e);
        }
    }

    public boolean hasScreenshot(int generation, StorageType storageType) {
        String screenshotPath = getScreenshotPath(generation, storageType);
        File file = new File(screenshotPath);
        // The same non-empty rule as getInitialScreenshot, applied to the annotated screenshot of
        // any generation.
        return file.exists() && file.length() > 0;
    }

    /**
     * Requests file path where the recording of a new video fragment can be started.
     *
     * @param startTime The time when the recording can start.
     * @param extension Video fragment file extension.
     * @param scheduleCleanup A boolean value indicating if the clean up of the previous video
     *                        fragments can be triggered
     * @return The path to the file where the recorded video fragment can be saved.
     */
    public synchronized String getVideoFragmentPath(long startTime, final String extension, boolean scheduleCleanup) {
        // Shares this object's monitor with clearResourceDirectory, so a path is never handed out
        // while that clean is running.
        if (scheduleCleanup) {
            scheduleVideoCleanup(extension);
        }
        // Example: start time 12345 and "mp4" in generation 7 give
        // ".../capture/7/videoFragment_12345.mp4".
        return buildGenerationPath(buildVideoFragmentName(startTime, extension), this.generationCounter.get());
    }

    public String getFinalVideoPath(int generation, StorageType storageType) {
        // The extension comes from the core's current video options, so the name changes if those
        // options change.
        return buildPath(getFinalVideoFileName(JalvibexCore.getInstance().getVideoOptions().getVideoExtension()), generation, storageType);
    }

    private String getInitialScreenshotPath(int generation) {
        return buildGenerationPath(getInitialScreenshotFileName(), generation);
    }

    private String getAnnotatedScreenshotPath(int generation) {
        return buildGenerationPath(getScreenshotFileName(), generation);
    }

    public String getScreenshotPath(int generation, StorageType storageType) {
        return buildPath(getScreenshotFileName(), generation, storageType);
    }

    public String getTouchesJsonPath(int generation, StorageType storageType) {
        return buildPath(getTouchesJsonFileName(), generation, storageType);
    }

    public String getSystemTracesJsonPath(int generation, StorageType storageType) {
        return buildPath(getSystemTracesJsonFileName(), generation, storageType);
    }

    public String getUserTracesJsonPath(int generation, StorageType storageType) {
        return buildPath(getUserTracesJsonFileName(), generation, storageType);
    }

    public String getUserEventsJsonPath(int generation, StorageType storageType) {
        return buildPath(getUserEventsJsonFileName(), generation, storageType);
    }

    public String getSystemEventsJsonPath(int generation, StorageType storageType) {
        return buildPath(getSystemEventsJsonFileName(), generation, storageType);
    }

    public String getLogsJsonPath(int generation, StorageType storageType) {
        return buildPath(getLogsJsonFileName(), generation, storageType);
    }

    public String getInternalLogsJsonPath(int generation, StorageType storageType) {
        return buildPath(getInternalLogsJsonFileName(), generation, storageType);
    }

    public String getNetworkEventsJsonPath(int generation, StorageType storageType) {
        return buildPath(getNetworkEventsJsonFileName(), generation, storageType);
    }

    public String getViewtreeJsonPath(int generation, StorageType storageType) {
        return buildPath(getViewtreeJsonFileName(), generation, storageType);
    }

    public String getCrashJsonPath(int generation, StorageType storageType) {
        return buildPath(getCrashJsonFileName(), generation, storageType);
    }

    public String getAttachmentsPath(int generation, StorageType storageType) {
        return buildPath(getAttachmentsDirName(), generation, storageType);
    }

    /**
     * Clears temporary resources that were created locally.
     */
    public synchronized void clearResourceDirectory() {
        File rootDir = new File(this.basePath);
        // Nothing to clean before the first capture has created the directory.
        if (!rootDir.exists()) {
            return;
        }
        try {
            // Empties the directory but keeps the directory itself, so the base path stays usable
            // afterwards.
            FileUtils.cleanDirectory(rootDir);
        } catch (IOException e) {
            Logger.error(logTag, "Failed to clean resource storage directory on internal storage.", e);
        }
    }

    public String getNdkPath() {
        // Passing no generation puts the directory straight under the capture root.
        return buildPath(NDK_DIR, null, StorageType.Internal);
    }

    /**
     * Builds paths under the base path: null generation means the root, otherwise the numbered
     * generation subdirectory.
     */
    private String buildGenerationPath(String fileName, final Integer generation) {
        String path = this.getBasePath();
        return (generation == null)
                ? FilenameUtils.concat(path, fileName)
                : path + generation + '/' + fileName;
    }

    /**
     * Same layout as buildGenerationPath; storageType does not take part in the result.
     */
    private String buildPath(String fileName, final Integer generation, StorageType storageType) {
        String path = this.basePath;
        return (generation == null)
                ? FilenameUtils.concat(path, fileName)
                : path + generation + '/' + fileName;
    }

    private String getBasePath() {
        return basePath;
    }

    /**
     * Copies the first startFrom paths; startFrom must not exceed files.length, which
     * findTrimIndex ensures by returning at most that.
     */
    private String[] toPaths(final File[] files, final int startFrom) {
        String[] fragmentsInfo = new String[startFrom];
        for (int i = 0; i < startFrom; ++i) {
            fragmentsInfo[i] = files[i].getPath();
        }
        return fragmentsInfo;
    }

    /**
     * Schedules the video fragments cleanup after a fixed delay.
     *
     * @param videoExtension Video fragment file extension.
     */
    private void scheduleVideoCleanup(final String videoExtension) {
        final int delay = DEFAULT_DELAY_CLEANUP_SEC;
        // A task that is still pending absorbs further requests; the extension passed with the
        // first request is the one used.
        if (videoCleanupTask == null || videoCleanupTask.isDone()) {
            videoCleanupTask = JalvibexCore.getInstance().getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The generation is read when the task runs, so it trims the generation
                        // current at that moment.
                        removeVideoFragments(generationCounter.get(), videoExtension);
                    } catch (Exception | OutOfMemoryError ex) {
                        Logger.error(logTag, "Failed to remove old video fragments.", ex);
                    }
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    private void scheduleGenerationCleanup() {
        // Delay in seconds before old generations are removed after this store is created.
        final int delay = 10;
        if (generationCleanupTask == null || generationCleanupTask.isDone()) {
            generationCleanupTask = JalvibexCore.getInstance().getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeOldGenerations();
                    } catch (Exception | OutOfMemoryError ex) {
                        Logger.error(logTag, "Failed to remove old generations.", ex);
                    }
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    private void removeOldGenerations() {
        // Lowest generation the send manager still needs; null means none is waiting, so only the
        // current generation limits removal.
        Integer minimumGen = SendBundleManager.getInstance().getMinGeneration();
        int maxAllowedGen = generationCounter.get();
        // Example: current 25 and oldest pending 18 give 18, then 8 after subtracting 10, so
        // directories 0 to 8 are removed.
        int removeGen = (minimumGen == null) ? maxAllowedGen : Math.min(maxAllowedGen, minimumGen);
        final int maxGenerationsToStoreCount = 10;
        removeGen -= maxGenerationsToStoreCount;
        // With fewer than ten generations there is nothing to remove, and legacy folders are also
        // left in place on this path.
        if (removeGen < 0) {
            return;
        }

        ArrayList<File> filesToRemove = new ArrayList<>();

        filesToRemove.addAll(Arrays.asList(listGenerationDirs(basePath, generationDirFilter)));

        for (File file : filesToRemove) {
            if(!NumberUtils.isDigits(file.getName())){
                continue;
            }
            // The folder name is the generation number, so it can be passed straight to
            // removeGenerationDirectory.
            int fileKey = Integer.valueOf(file.getName());
            if (fileKey <= removeGen) {
                removeGenerationDirectory(fileKey);
                Logger.debug(logTag, "From removeOldGenerations() method removed old generation " + fileKey);
            }
        }

        removeLegacyFolders();
    }

    /**
     * Matches directories whose names are only digits, i.e. generation directories.
     */
    private static final FileMatcher<File> generationDirFilter = new FileMatcher<File>() {
        @Override
        public boolean matches(File file) {
            return NumberUtils.isDigits(file.getName());
        }
    };

    // matches folder names that are numbers containing a comma
    private static final FileMatcher<File> legacyFolderFilter = new FileMatcher<File>() {
        @Override
        public boolean matches(File file) {
            // Example: "1,234" becomes "1234", which is numeric and had a comma, so it matches;
            // "1234" fails the comma test.
            return NumberUtils.isNumber(file.getName().replace(",","")) && file.getName().contains(",");
        }
    };


    private void removeLegacyFolders(){
        ArrayList<File> filesToRemove = new ArrayList<>();
        filesToRemove.addAll(Arrays.asList(listGenerationDirs(basePath, legacyFolderFilter)));

        for (File file : filesToRemove) {
            try {
                // Each failure is logged and the loop goes on, so one stuck folder does not block
                // the rest.
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                Logger.error(logTag, "Failed to delete folder with path: " + file.getPath(), e);
            }
        }
    }


    private void removeVideoFragments(int generation, String videoExtension) {
        // Keeps the newest fragments that fit in the maximum video length and deletes older ones
        // with their sidecars.
        trimVideoFragments(basePath + generation, videoExtension);
    }

    private void trimVideoFragments(String directoryPath, String extension) {
        File[] fragmentFiles = listVideoFragments(directoryPath, extension, false);
        int trimStartPosition = findTrimIndex(directoryPath, fragmentFiles);
        // Everything from the trim index on is older than the kept window, since the list is
        // newest first.
        for (int i = trimStartPosition; i < fragmentFiles.length; ++i) {
            removeFragment(fragmentFiles[i], directoryPath, false);
        }
    }

    /**
     * Adds up fragment durations from the start of the list and returns the index where the total
     * first reaches the maximum length.
     */
    private int findTrimIndex(String directoryPath, File[] fragmentFiles) {
        long durationMs = 0;
        int i = 0;
        while (i < fragmentFiles.length) {
            // Example: a 30 s limit with durations 10, 12, 9, 8 gives totals 10, 22, 31, so index
            // 3 is returned and three fragments stay.
            if (durationMs >= JalvibexCore.getInstance().getVideoOptions().getMaxDurationSec() * 1000L) {
                return i;
            }
            String fragmentPath = buildFragmentPath(directoryPath, fragmentFiles[i]);
            VideoInfoItem vii = JalvibexCore.getInstance().getVideoInfo().get(fragmentPath);
            // A fragment with no recorded duration adds nothing, so it never moves the limit
            // closer.
            if ((vii != null) && (vii.DurationMs != null)) {
                durationMs += vii.DurationMs;
            }
            ++i;
        }
        // Returned when the limit is never reached, meaning no fragment is trimmed.
        return fragmentFiles.length;
    }

    public void scheduleVideoRemoval(final String remainingPath, final long latestRemovedFragmentTimestamp, final boolean keepAuxiliaryFiles) {
        // Runs at once on the executor and replaces the task that getCleanupTask returns.
        cleanupTask = JalvibexCore.getInstance().getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeFragmentsForGeneration(remainingPath, latestRemovedFragmentTimestamp, keepAuxiliaryFiles);
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.error(logTag, "Failed to remove old video fragments.", ex);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    private void removeFragmentsForGeneration(String remainingPath, long latestRemovedFragmentTimestamp, boolean keepAuxiliaryFiles) {
        // Appending the AtomicInteger inserts its current value, so this targets the generation
        // current at run time.
        removeFragmentsBefore(basePath + generationCounter, remainingPath, latestRemovedFragmentTimestamp, keepAuxiliaryFiles);

    }

    private void removeFragmentsBefore(String directoryPath, String remainingPath, long lastTimestampToRemove, boolean keepAuxiliaryFiles) {
        // remainingPath is matched against each fragment's extension; the list is sorted oldest
        // first so the loop can stop early.
        File[] fragmentFiles = listVideoFragments(directoryPath, remainingPath, true);
        for (int i = 0; i < fragmentFiles.length; ++i) {
            long ts = parseTimestamp(fragmentFiles[i].getName());
            // Example: timestamps 100, 200, 300 with a cutoff of 200 remove the first two and stop
            // at 300; an unparsable name sorts first as -1 and is removed.
            if (ts <= lastTimestampToRemove) {
                removeFragment(fragmentFiles[i], directoryPath, keepAuxiliaryFiles);
            } else {
                break;
            }
        }
    }

    private void deleteFragmentFiles(String directoryPath, String videoExtension) {
        // Sort order does not matter here since every match is removed.
        File[] fragmentFiles = listVideoFragments(directoryPath, videoExtension, true);
        for (int i = 0; i < fragmentFiles.length; ++i) {
            removeFragment(fragmentFiles[i], directoryPath, false);
        }
    }

    /**
     * Removes a fragment, optionally its sidecars, and its video info entry, all under
     * removalLock.
     */
    private void removeFragment(File file, String directoryPath, boolean keepAuxiliaryFiles) {
        synchronized (removalLock) {
            Logger.debug(logTag, "Remove fragment with path [" + file.getPath() + "]");
            FileDeleter.delete(file);
            if (!keepAuxiliaryFiles) {
                // Sidecars are found by the fragment's timestamp in the same directory, e.g.
                // "videoFragment_12345.mp4" leads to "touches_12345".
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getTouchesFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSystemTracesFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getUserTracesFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSystemGeneralEventsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getUserGeneralEventsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getLogsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getInternalLogsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getSkippedFramesFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getNetworkEventsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getNetworkEventsSupplementsFileName(file.getName())));
                FileDeleter.delete(FilenameUtils.concat(FilenameUtils.getPath(file.getPath()), getViewtreeEventsFileName(file.getName())));
            }

            // Must be built the same way as in findTrimIndex, or the video info entry would not be
            // found and would stay behind.
            String fragmentPath = buildFragmentPath(directoryPath, file);
            JalvibexCore.getInstance().getVideoInfo().remove(fragmentPath);
        }
    }

    private String buildFragmentPath(String directoryPath, File file) {
        return FilenameUtils.concat(directoryPath, file.getName());
    }

    private File[] listLogFilesIn(String directoryPath, boolean ascending) {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only root-level files named with the log prefix count, so generation directories
                // are never picked up.
                return pathname.getName().startsWith(LOCAL_LOG_PREFIX);
            }
        });

        // listFiles returns null when the directory is missing or cannot be read; an empty array
        // is used instead.
        if (files != null) {
            Arrays.sort(files, new TimestampComparator(ascending));
        } else {
            files = new File[0];
        }
        return files;
    }

    private File[] listGenerationDirs(String directoryPath, final FileMatcher<File> dirFilter) {
        try {
            File directory = new File(directoryPath);
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Non-directories are skipped even if their names match the filter.
                    return pathname.isDirectory() && (dirFilter.matches(pathname));
                }
            });

            if (files == null) {
                files = new File[0];
            }

            return files;
        } catch (Exception e) {
            Logger.error(logTag, "getSortedVideoFragmentFiles() failed", e);
        }
        return new File[0];
    }

    private File[] listVideoFragments(String directoryPath, final String videoExtension, boolean ascending) {
        try {
            File directory = new File(directoryPath);
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Both the exact extension and the fragment prefix must match, so sidecar
                    // files, which have no extension, are not listed.
                    return Comparisons.equal(FilenameUtils.getExtension(pathname.getName()), videoExtension) &&
                            pathname.getName().startsWith(VIDEO_FRAGMENT_PREFIX);
                }
            });

            if (files != null) {
                Arrays.sort(files, new TimestampComparator(ascending));
            } else {
                files = new File[0];
            }

            return files;
        } catch (Exception e) {
            Logger.error(logTag, "getSortedVideoFragmentFiles() failed", e);
        }

        return new File[0];
    }

    private String buildVideoFragmentName(long startTime, String extension) {
        // Long.toString keeps the time as plain digits so parseTimestamp can read it back;
        // MessageFormat would group a Long.
        return MessageFormat.format("{0}{1}.{2}", VIDEO_FRAGMENT_PREFIX, Long.toString(startTime), extension);
    }

    /**
     * Reads the digits after the last underscore of the base name; returns -1 when there is no
     * underscore or the suffix is not all digits.
     */
    public static long parseTimestamp(String filePath) {
        final String fileName = FilenameUtils.getBaseName(filePath);
        // The last underscore matters for prefixes that contain underscores, e.g.
        // "skipped_frames_77" gives 77.
        final int ix = fileName.lastIndexOf("_");
        if (ix < 0) {
            return -1;
        }
        String timestampPart = fileName.substring(ix + 1);
        if (timestampPart.length() == 0 || !NumberUtils.isDigits(timestampPart)) {
            return -1;
        }
        return Long.parseLong(timestampPart);
    }

    public static String getFinalVideoFileName(String extension) {
        // Example: "mp4" gives "finalVideo.mp4"; no timestamp part, so parseTimestamp returns -1
        // for it.
        return MessageFormat.format("{0}.{1}", FINAL_VIDEO_PREFIX, extension);
    }

    public static String getInitialScreenshotFileName() {
        return "initial.screenshot.png";
    }

    public static String getScreenshotFileName() {
        return "screenshot.png";
    }

    public static String getLogsJsonFileName() {
        return "logs.json";
    }

    public static String getInternalLogsJsonFileName() {
        return "internal.logs.json";
    }

    public static String getSystemEventsJsonFileName() {
        return "events.system.json";
    }

    public static String getUserEventsJsonFileName() {
        return "events.user.json";
    }

    public static String getTouchesJsonFileName() {
        return "touches.json";
    }

    public static String getSystemTracesJsonFileName() {
        return "traces.system.json";
    }

    public static String getUserTracesJsonFileName() {
        return "traces.user.json";
    }

    public static String getCreateIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String getCrashJsonFileName() {
        return "crash.json";
    }

    public static String getBundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String getNetworkEventsJsonFileName() {
        return "events.network.json";
    }

    public static String getViewtreeJsonFileName() {
        return "viewtree.json";
    }

    public static String getAttachmentsDirName() {
        return ATTACHMENTS_DIR;
    }

    /**
     * Orders files by parsed timestamp; files without a numeric suffix act as -1 and come first
     * when ascending.
     */
    private class TimestampComparator implements Comparator {
        private boolean ascending;

        TimestampComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareByTimestamp(File first, File second) {
            long ts1 = parseTimestamp(first.getName());
            long ts2 = parseTimestamp(second.getName());
            // Descending just swaps the arguments, so ties stay ties either way.
            return this.ascending ? Comparisons.compare(ts1, ts2) : Comparisons.compare(ts2, ts1);
        }

        @Override
        public int compare(Object first, Object second) {
            // The raw Comparator casts both arguments, so it must only sort arrays of File.
            return compareByTimestamp((File) first, (File) second);
        }
    }
}
