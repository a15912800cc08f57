/*
 * Keeps the SDK's captured data on disk under two roots in the app's files directory, "capture"
 * and "crash", and builds every path inside them. The capture root holds numbered generation
 * folders with video fragments, "log_" files, and an interm_processing area with one folder per
 * report key. The generation counter is persisted in preferences and moved on by
 * increaseBundleGeneration, and new fragment paths land in the folder of the current generation.
 * Tasks on the core's scheduled executor delete old generations, comma-numbered folders, and
 * fragments past the maximum recording time. Deletions of fragments and generations serialize on
 * fileLock, and mapLock guards the internal log key map.
 */
package com.jalvibex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.FastFileUtils;
import com.jalvibex.library.util.TimeConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CaptureStorage {
    /**
     * Log tag passed to every JalvibexLog call in this class.
     */
    private static final String TAG = "m2";

    /**
     * Ends with a slash, so generation folders are built by appending the number directly, as in
     * capturePath + 3 giving ".../capture/3".
     */
    private String capturePath;
    /**
     * Only read by ndkPath; nothing in this class deletes under it.
     */
    private String crashPath;
    private JalvibexPreferences resourceStore;
    /**
     * Held while a fragment or a whole generation folder is deleted, so removeFragment and
     * removeGeneration never run at the same time on this instance.
     */
    private final Object fileLock = new Object();
    /**
     * First non-empty app id out of the three preference values; getName uses it as the encryption
     * key name when SdkBridge accepts the caller's key.
     */
    private final String defaultName;
    /**
     * Generation cleanup and fragment cleanup are rescheduled only when no earlier task is
     * pending, so each has at most one queued run.
     */
    private ScheduledFuture generationCleanupTask;
    private ScheduledFuture fragmentCleanupTask;
    /**
     * Replaced on every scheduleFragmentRemoval call and read by getFragmentRemovalTask from other
     * threads, hence volatile.
     */
    private volatile ScheduledFuture fragmentRemovalTask;

    /**
     * Holds bare file names, without directories, that the core's file registry did not know when
     * added.
     */
    private final Set<String> pendingFiles = new HashSet<>();
    /**
     * Guards the read-modify-write of the internal log file map kept in preferences.
     */
    private final Object mapLock = new Object();

    /**
     * Seeded from preferences, so numbering continues across restarts; wraps to 0 after
     * Integer.MAX_VALUE.
     */
    private AtomicInteger generation;
    /**
     * Wall-clock milliseconds of the last increase made by this instance; 0 until the first one.
     */
    private volatile long lastGenerationTime;

    /**
     * Needs JalvibexCore's scheduled executor to exist already, because the constructor queues
     * generation cleanup to run ten seconds later.
     */
    public CaptureStorage(Context context, JalvibexPreferences resourceStore) {
        capturePath = context.getFilesDir().getPath() + "/" + "capture" + "/";
        crashPath = context.getFilesDir().getPath() + "/" + "crash" + "/";
        this.resourceStore = resourceStore;
        generation = new AtomicInteger(resourceStore.getCurrentGeneration());

        String defaultName = resourceStore.getAppId();
        if (StringUtils.isNullOrEmpty(defaultName)) {
            defaultName = resourceStore.getAppId2();
        }

        if (StringUtils.isNullOrEmpty(defaultName)) {
            defaultName = resourceStore.getAppId3();
        }

        this.defaultName = defaultName;
        scheduleGenerationCleanup();
    }

    /**
     * Returns defaultName in place of the caller's key when SdkBridge.isAllowed accepts it, and
     * otherwise the key itself.
     */
    private String getName(String encryptionKey) {
        return SdkBridge.isAllowed(encryptionKey) ? defaultName : encryptionKey;
    }

    /**
     * Does nothing for a null or recycled bitmap or when the disk level is anything but Normal,
     * leaving any existing file as it was. Otherwise the old file is deleted first, so if the
     * write then fails the earlier screenshot is not kept. An empty key writes plain WebP; any
     * other key goes through an encrypted stream, and errors on that path are logged and
     * swallowed.
     */
    private void writeToFile(Bitmap bitmap, File outFile, String encryptionKey) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        DiskMemoryLevel diskLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (diskLevel != DiskMemoryLevel.Normal) {
            return;
        }

        FastFileUtils.deleteFile(outFile);

        if (StringUtils.isNullOrEmpty(encryptionKey)) {
            StreamUtils.writeWebpToFile(bitmap, outFile);
            return;
        }

        try (OutputStream outputStream = EncryptedFiles.openEncryptedOutputStream(outFile.getPath(), encryptionKey)) {
            StreamUtils.writeWebp(bitmap, outputStream);
        } catch (Throwable e) {
            JalvibexLog.logError(TAG, "Failed to write screenshot to encrypted file", e);
        }
    }

    /**
     * A missing or zero-length file gives null without decoding. The plain path asks for a mutable
     * bitmap through options, while the encrypted path decodes the stream without these options; a
     * failure on the encrypted path is logged and gives null.
     */
    private Bitmap readFromFile(String path, String encryptionKey) {
        File file = new File(path);
        if (!file.exists() || file.length() == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        if (StringUtils.isNullOrEmpty(encryptionKey)) {
            return BitmapFactory.decodeFile(path, options);
        }

        try (InputStream inputStream = EncryptedFiles.openEncryptedInputStream(path, encryptionKey)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "Failed to read encrypted initial screenshot", e);
        }

        return null;
    }

    /**
     * Produces interm_processing/<keyHash>/<path>; the file name comes first and the key second,
     * the reverse of joinPath.
     */
    private String joinIntermPath(String path, String keyHash) {
        return PathUtils.concat(intermFilePath(keyHash), path);
    }

    /**
     * A null generation puts the name straight under the capture root; otherwise, for generation 3
     * and "videoFragment_42.mp4", the result is ".../capture/3/videoFragment_42.mp4".
     */
    private String generationFilePath(String path, Integer generationNumber) {
        String fullPath = getCapturePath();
        if (generationNumber == null) {
            return PathUtils.concat(fullPath, path);
        }

        return fullPath + generationNumber + '/' + path;
    }

    /**
     * The storage type is not read, so this gives the same result as the two-argument overload for
     * the same name and generation.
     */
    private String generationFilePath(String path, Integer generationNumber, StorageType storageType) {
        String fullPath = capturePath;
        if (generationNumber == null) {
            return PathUtils.concat(fullPath, path);
        }

        return fullPath + generationNumber + '/' + path;
    }

    /**
     * Copies the paths of the first finalPathsSize files only, so that size must not exceed
     * files.length.
     */
    private String[] mapFileArrayToString(File[] files, int finalPathsSize){
        String[] result = new String[finalPathsSize];
        for (int i = 0; i < finalPathsSize; i++){
            result[i] = files[i].getPath();
        }
        return result;
    }

    /**
     * Orders files by the number after the last underscore in their names. Names without such a
     * number parse as -1, so they come first in ascending order and last in descending order.
     */
    private class FileTimestampComparator implements Comparator<File> {
        private boolean ascending;

        FileTimestampComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compare(File file1, File file2) {
            long timestamp1 = parseTimestamp(file1.getName());
            long timestamp2 = parseTimestamp(file2.getName());
            if (ascending) {
                return NumericUtils.compareLongs(timestamp1, timestamp2);
            }
            return NumericUtils.compareLongs(timestamp2, timestamp1);
        }
    }

    /**
     * Accepts only names made entirely of digits, which is the form of generation folder names.
     */
    private static final ObjectPredicate generationDirFilter = new ObjectPredicate() {
        @Override
        public boolean test(Object file) {
            return isDigitNamed((File) file);
        }

        public boolean isDigitNamed(File file) {
            return NumericUtils.isDigitsOnly(file.getName());
        }
    };

    /**
     * Accepts names that contain a comma and become numeric once the commas are removed, so "1,2"
     * passes through "12" while "12" alone does not.
     */
    private static final ObjectPredicate folderFilter = new ObjectPredicate() {
        @Override
        public boolean test(Object file) {
            return isCommaNumbered((File) file);
        }

        private boolean isCommaNumbered(File file) {
                return NumericUtils.isNumeric(file.getName().replace(",", "")) &&
                        file.getName().contains(",");
        }
    };

    /**
     * Errors from the run, OutOfMemoryError included, are logged rather than passed to the
     * executor.
     */
    private void scheduleGenerationCleanup() {
        if (generationCleanupTask == null || generationCleanupTask.isDone()) {
            generationCleanupTask = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeOldGenerations();
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLog.logError(TAG, "Failed to remove old generations.", e);
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * The boundary is the lower of the current generation and the lowest generation
     * SendBundleManager reports. Folders at or below the boundary minus five are deleted: with
     * current 20 and lowest 9, the boundary is 9 and folders 0 to 4 go. A negative limit returns
     * early, and in that case the comma-numbered folders are not removed either.
     */
    private void removeOldGenerations() {
        Integer minGeneration = SendBundleManager.getInstance().getMinAssociatedGeneration();
        int generationCleanupBoundary = generation.get();
        if (minGeneration != null) {
            generationCleanupBoundary = Math.min(generationCleanupBoundary, minGeneration);
        }

        int oldestAllowedGeneration = generationCleanupBoundary - 5;
        if (oldestAllowedGeneration < 0) { // No generation is old enough to be removed yet
            return;
        }

        ArrayList<File> oldFolders = new ArrayList<>();
        // listSortedFolders does not sort, so the order here is whatever listFiles returns; no
        // step below depends on it.
        oldFolders.addAll(Arrays.asList(listSortedFolders(capturePath, generationDirFilter)));
        for (File oldFile : oldFolders) {
            if (!NumericUtils.isDigitsOnly(oldFile.getName())) {
                continue;
            }

            Integer oldGeneration = Integer.valueOf(oldFile.getName());
            if (oldGeneration <= oldestAllowedGeneration) {
                removeGeneration(oldGeneration);
                JalvibexLog.logInfo(TAG, "From removeOldGenerations() method removed old generation " + oldGeneration);
            }
        }

        removeLegacyFolders();
    }

    /**
     * A failure on one folder is logged and the loop goes on to the others.
     */
    private void removeLegacyFolders() {
        ArrayList<File> oldFolders = new ArrayList<>();
        oldFolders.addAll(Arrays.asList(listSortedFolders(capturePath, folderFilter)));

        for (File file : oldFolders) {
            try {
                FastFileUtils.deleteDirectory(file);
            } catch (IOException e) {
                JalvibexLog.logError(TAG, "Failed to delete folder with path: " + file.getPath(), e);
            }
        }
    }

    /**
     * The folder path is built without a trailing slash; removeExcessFragments and removeFragment
     * use it as given.
     */
    private void removeGenerationFragments(int generation, final String videoFragmentSuffix) {
        String path = capturePath + generation;
        removeExcessFragments(path, videoFragmentSuffix);
    }

    /**
     * Sorts newest first and keeps the newest fragments up to the maximum recording time.
     * Everything from the cutoff index on is deleted along with its event folders, since
     * keepParent is false.
     */
    private void removeExcessFragments(String path, final String videoFragmentSuffix) {
        File[] sortedFragmentFiles = listSortedVideoFragments(path, videoFragmentSuffix, false);
        int firstUnnecessaryIndex = findDurationCutoff(path, sortedFragmentFiles);
        for (int index = firstUnnecessaryIndex; index < sortedFragmentFiles.length; index++) {
            removeFragment(sortedFragmentFiles[index], path, false);
        }
    }

    /**
     * Adds up durations from the core's video info map in the given order and tests the limit
     * before adding each one, so the fragment that crosses the limit is still kept. With a 30 s
     * limit and durations 12000, 12000, 12000 and 5000 ms, the sum reaches 36000 before index 3,
     * so 3 is returned. Fragments with no entry or no duration add 0, and if the sum never reaches
     * the limit the array length is returned and nothing is cut.
     */
    private int findDurationCutoff(String fragmentsPath, File[] sortedFiles) {
        long fragmentDuration = 0;

        for (int index = 0; index < sortedFiles.length; index++) {
            if (fragmentDuration >= JalvibexCore.getInstance().getMaxRecordingTime() * TimeConstants.MILLISECONDS_IN_SECOND) {
                return index;
            }

            VideoInfoItem videoInfo = JalvibexCore.getInstance().getVideoInfoMap().get(joinWithName(fragmentsPath, sortedFiles[index]));
            if (videoInfo != null) {
                Long duration = videoInfo.DurationMs;
                if (duration != null) {
                    fragmentDuration += duration;
                }
            }
        }

        return sortedFiles.length;
    }

    /**
     * Same cutoff rule as findDurationCutoff, but durations come from the request's own bundle
     * info, keyed by its data folder path plus the file name.
     */
    private int findRequestDurationCutoff(IssueReportingRequest request, File[] sortedFiles) {
        long fragmentDuration = 0;

        for (int index = 0; index < sortedFiles.length; index++) {
            if (fragmentDuration >= JalvibexCore.getInstance().getMaxRecordingTime() * TimeConstants.MILLISECONDS_IN_SECOND) {
                return index;
            }

            VideoInfoItem videoInfo = request.SendBundleInfo.VideoInfo.get(
                    joinWithName(request.getDataFolderPath(), sortedFiles[index]));
            if (videoInfo != null) {
                Long duration = videoInfo.DurationMs;
                if (duration != null) {
                    fragmentDuration += duration;
                }
            }
        }

        return sortedFiles.length;
    }

    /**
     * AtomicInteger's toString gives the current number, so the task acts on whatever generation
     * is current when it runs.
     */
    private void removeOldFragments(String videoFragmentSuffix, long timestamp, boolean keepParent) {
        String path = capturePath + generation;
        removeFragmentsUpTo(path, videoFragmentSuffix, timestamp, keepParent);
    }

    /**
     * Walks the fragments oldest first and deletes each whose name timestamp is at or below the
     * given one, stopping at the first later fragment. Names that parse as -1 sort first and are
     * deleted for any timestamp of -1 or more.
     */
    private void removeFragmentsUpTo(String path, final String videoFragmentSuffix, long timestamp, boolean keepParent) {
        File[] sortedFiles = listSortedVideoFragments(path, videoFragmentSuffix, true);
        for (int index = 0; index < sortedFiles.length; index++) {
            long fragmentTimestamp = parseTimestamp(sortedFiles[index].getName());
            if (fragmentTimestamp > timestamp) {
                return;
            }

            removeFragment(sortedFiles[index], path, keepParent);
        }
    }

    /**
     * Deletes the fragment and its ".vmeta" sidecar. Unless keepParent is set, it also deletes the
     * eleven event folders named from the fragment's timestamp. Last, it drops the fragment's
     * entry from the core's video info map, using the same key form that findDurationCutoff reads.
     */
    private void removeFragment(File file, String fragmentsPath, boolean keepParent) {
        synchronized (fileLock) {
            JalvibexLog.logInfo(TAG, "Remove fragment with path [" + file.getPath() + "]");
            FastFileUtils.deleteFile(file);

            try {
                FastFileUtils.deleteFile(new File(file.getAbsolutePath() + ".vmeta"));
            }
            catch (Throwable ignored) {
                // failures to delete the metadata file are ignored
            }

            if (!keepParent) {
                // Remove the event files that belong to this fragment
                ArrayList<String> files = listAllFilePaths(file.getName());

                for (String filePath : files) {
                    // For "videoFragment_42.mp4" the folder names end in "_42", such as
                    // "network_events_42"; each is joined onto the first path segment of the
                    // fragment.
                    String ancestorPath = PathUtils.concat(PathUtils.getFirstSegment(file.getPath()), filePath);
                    FastFileUtils.deletePath(ancestorPath);
                }
            }

            JalvibexCore.getInstance().getVideoInfoMap().remove(joinWithName(fragmentsPath, file));
        }
    }

    /**
     * Key form for both video info maps: the folder path joined with the bare file name.
     */
    private String joinWithName(String fragmentsPath, File file) {
        return PathUtils.concat(fragmentsPath, file.getName());
    }

    /**
     * Picks files starting with "log_", the names that logPath creates. A missing or unreadable
     * folder gives an empty array instead of null.
     */
    private File[] listSortedLogFiles(String rootPath, boolean ascending) {
        File directory = new File(rootPath);
        File[] foundFiles = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith("log_");
            }
        });

        if (foundFiles != null) {
            java.util.Arrays.sort(foundFiles, new FileTimestampComparator(ascending));
        } else {
            foundFiles = new File[0];
        }
        return foundFiles;
    }

    /**
     * Keeps only directories that pass the predicate and applies no sorting. A null listing or an
     * exception gives an empty array.
     */
    private File[] listSortedFolders(String path, final ObjectPredicate folderFilter) {
        try {
            File directory = new File(path);
            File[] foundFiles = directory.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory() && folderFilter.test(file);
                }
            });

            if (null == foundFiles) {
                return new File[0];
            }

            return foundFiles;
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
        }

        return new File[0];
    }

    /**
     * The extension must equal the suffix exactly and the name must start with "videoFragment_",
     * so coldStart and placeholder files are never listed here.
     */
    private File[] listSortedVideoFragments(String fragmentsPath, final String videoFragmentSuffix,
                                            boolean ascending) {
        try {
            File folder = new File(fragmentsPath);
            File[] foundFiles = folder.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return ObjectUtils.objectsEqual(PathUtils.getExtension(file.getName()), videoFragmentSuffix) &&
                            file.getName().startsWith("videoFragment_");
                }
            });

            if (null != foundFiles) {
                java.util.Arrays.sort(foundFiles, new FileTimestampComparator(ascending));
            }else {
                foundFiles = new File[0];
            }

            return foundFiles;
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
        }

        return new File[0];
    }

    /**
     * With timestamp 42 and suffix "mp4" the pattern yields "videoFragment_42.mp4", from which
     * parseTimestamp recovers 42.
     */
    private String videoFragmentName(long timestamp, String videoFragmentSuffix) {
        String timestampString = Long.toString(timestamp);
        return StringUtils.format2("{0}{1}.{2}",
                "videoFragment_", timestampString, videoFragmentSuffix);
    }

    /**
     * Same shape with the "coldStart_" prefix; coldStartPath passes "noVideo" as the suffix.
     */
    private String coldStartName(long timestamp, String videoFragmentSuffix) {
        String timestampString = Long.toString(timestamp);
        return StringUtils.format2("{0}{1}.{2}",
                "coldStart_", timestampString, videoFragmentSuffix);
    }

    /**
     * Strips the extension and returns the digits after the last underscore.
     * "videoFragment_42.mp4" gives 42 and "a_b_7.x" gives 7. A name with no underscore, such as
     * "finalVideo.mp4", gives -1, as does an empty or non-digit tail, and that -1 then shows up in
     * folder names like "logs_-1".
     */
    public static long parseTimestamp(String file) {
        String noExtension = PathUtils.getBaseName(file);
        int separatorIndex = noExtension.lastIndexOf("_");
        if (separatorIndex < 0) {
            return -1;
        }

        String timestampPart = noExtension.substring(separatorIndex+1);
        if (timestampPart.length() == 0 || !NumericUtils.isDigitsOnly(timestampPart)) {
            return -1;
        }

        return Long.parseLong(timestampPart);
    }

    public static String finalVideoFileName(String videoFragmentSuffix) {
        return StringUtils.format2("finalVideo.{0}", videoFragmentSuffix);
    }

    /**
     * These fixed names, down to attachmentsFolderName, are each placed under a report's
     * interm_processing folder by a matching path or save method below.
     */
    public static String initialScreenshotFileName() {
        return "initial.screenshot.webp";
    }

    public static String screenshotFileName() {
        return "screenshot.webp";
    }

    public static String logsFileName() {
        return "logs.json";
    }

    public static String internalLogsFileName() {
        return "internal.logs.json";
    }

    public static String systemEventsFileName() {
        return "events.system.json";
    }

    public static String userEventsFileName() {
        return "events.user.json";
    }

    public static String touchesFileName() {
        return "touches.json";
    }

    public static String systemTracesFileName() {
        return "traces.system.json";
    }

    public static String userTracesFileName() {
        return "traces.user.json";
    }

    public static String createIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String createIssueFileName() {
        return "create_issue.json";
    }

    public static String crashFileName() {
        return "crash.json";
    }

    public static String bundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String networkEventsFileName() {
        return "events.network.json";
    }

    public static String networkSupplementsFileName() {
        return "events.network.supplements.json";
    }

    public static String viewTreeFileName() {
        return "viewtree.json";
    }

    public static String skippedFramesFileName() {
        return "skipped_frames.json";
    }

    public static String attachmentsFolderName() {
        return "attachments";
    }

    /**
     * Returns the future from the most recent scheduleFragmentRemoval call, or null if none has
     * been made.
     */
    public ScheduledFuture getFragmentRemovalTask() {
        return fragmentRemovalTask;
    }

    /**
     * At Integer.MAX_VALUE the counter wraps to 0, and otherwise goes up by one. The new value is
     * persisted before the observer is told, and the time is recorded after both.
     */
    public void increaseBundleGeneration() {
        if (generation.get() == Integer.MAX_VALUE) {
            generation.set(0);
        } else {
            generation.getAndIncrement();
        }

        resourceStore.setCurrentGeneration(generation.get());
        JalvibexCore.getInstance().getGenerationObserver().onGenerationChanged(generation.get());

        lastGenerationTime = System.currentTimeMillis();
        JalvibexLog.logInfoAndReport(TAG, "Increase Bundle Generation to " + generation + " timestamp=" + lastGenerationTime, true);
    }

    public int getGeneration() {
        return generation.get();
    }

    public long getLastGenerationTime() {
        return lastGenerationTime;
    }

    /**
     * Writes encrypted JSON to interm_processing/<keyHash>/bundleInfo.json. loadBundleInfo must
     * get the same key, because both resolve the key name through getName.
     */
    public void saveBundleInfo(String keyHash, SendBundleInfo sendBundleInfo, String encryptionKey) {
        String resourcePath = joinIntermPath(bundleInfoFileName(), keyHash);
        String sendBundleInfoJsonString = JsonUtils.jsonObjectToString(sendBundleInfo.toJsonObject());
        EncryptedFiles.writeEncryptedText(
                new File(resourcePath),
                sendBundleInfoJsonString,
                getName(encryptionKey)
        );
    }

    public SendBundleInfo loadBundleInfo(String keyHash, String encryptionKey) {
        String resourcePath = joinIntermPath(bundleInfoFileName(), keyHash);
        String jsonString = EncryptedFiles.readEncryptedText(
                new File(resourcePath),
                getName(encryptionKey)
        );
        return SendBundleInfo.fromJsonString(jsonString);
    }

    /**
     * Uses the four-argument writeEncryptedText overload with false, unlike saveBundleInfo;
     * loadCreateIssueRequest reads with the same key rule.
     */
    public void saveCreateIssueRequest(String keyHash, CreateIssueRequest createIssueRequest, String encryptionKey) {
        String resourcePath = joinIntermPath(createIssueRequestFileName(), keyHash);
        String createIssueRequestJsonString = JsonUtils.jsonObjectToString(createIssueRequest.toJsonObject());
        EncryptedFiles.writeEncryptedText(
                new File(resourcePath),
                createIssueRequestJsonString,
                false,
                getName(encryptionKey)
        );
    }

    public CreateIssueRequest loadCreateIssueRequest(String keyHash, String encryptionKey) {
        String resourcePath = joinIntermPath(createIssueRequestFileName(), keyHash);
        String jsonString = EncryptedFiles.readEncryptedText(
                new File(resourcePath),
                getName(encryptionKey)
        );
        return CreateIssueRequest.fromJsonString(jsonString);
    }

    /**
     * Joins the first segment of keyHash with a folder name built from its trailing timestamp.
     * createSegmentName(42, 3) gives "3_42", which makes the folder "systemTraces_42". The other
     * *Path and *FolderName pairs follow the same pattern with their own prefixes.
     */
    public String systemTracesPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), systemTracesFolderName(keyHash));
    }

    public String systemTracesFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "systemTraces_" + timestamp;
    }

    public String userTracesPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), userTracesFolderName(keyHash));
    }

    public String userTracesFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "userTraces_" + timestamp;
    }

    public String userGeneralEventsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), userGeneralEventsFolderName(keyHash));
    }

    public String userGeneralEventsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "userGeneralEvents_" + timestamp;
    }

    public String logsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), logsFolderName(keyHash));
    }

    public String logsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "logs_" + timestamp;
    }

    public String skippedFramesPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), skippedFramesFolderName(keyHash));
    }

    /**
     * The prefix itself contains underscores, but parseTimestamp reads only after the last one, so
     * names made here still parse back to the timestamp.
     */
    public String skippedFramesFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "skipped_frames_" + timestamp;
    }

    public String networkSupplementsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), networkSupplementsFolderName(keyHash));
    }

    public String networkSupplementsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "network_events_supplements_" + timestamp;
    }

    public String networkEventsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), networkEventsFolderName(keyHash));
    }

    public String networkEventsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "network_events_" + timestamp;
    }

    public String viewTreePath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), viewTreeFolderName(keyHash));
    }

    public String viewTreeFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "viewtree_events_" + timestamp;
    }

    public String internalLogsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), internalLogsFolderName(keyHash));
    }

    public String internalLogsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "internal_logs_" + timestamp;
    }
    
    /**
     * Log files sit directly under the capture root, outside any generation folder, so generation
     * cleanup does not delete them.
     */
    public String logPath(String fileName) {
        return generationFilePath("log_" + fileName, null);
    }

    public File[] listCaptureLogFiles(boolean ascending) {
        return listSortedLogFiles(getCapturePath(), ascending);
    }

    /**
     * Only the final path component is kept; names already registered are skipped, and duplicates
     * collapse in the set.
     */
    public void addPendingFiles(List<String> pendingFiles) {
        for (String file : pendingFiles) {
            String fileName = PathUtils.getName(file);
            if (JalvibexCore.getInstance().getFileRegistry().isRegistered(fileName)) {
                continue;
            }

            this.pendingFiles.add(fileName);
        }
    }

    /**
     * Adds the key with a count of 0 only when absent and writes the map back. An existing count
     * is never reset here. Holding mapLock keeps two registrations in this class from overwriting
     * each other's update.
     */
    public void registerKey(String keyHash) {
        synchronized (mapLock) {
            Map<String, Integer> generationLogCount = JalvibexCore.getInstance().getPreferences().getInternalLogFileMap();
            if (null == generationLogCount) {
                generationLogCount = new HashMap<>();
            }
            if (!generationLogCount.containsKey(keyHash)) {
                generationLogCount.put(keyHash, 0);
                JalvibexCore.getInstance().getPreferences().setInternalLogFileMap(generationLogCount);
            }
        }
    }

    /**
     * True for a key that registerKey has stored.
     */
    public boolean isRegistered(String keyHash) {
        synchronized (mapLock) {
            Map<String, Integer> generationLogCount = JalvibexCore.getInstance().getPreferences().getInternalLogFileMap();
            return generationLogCount != null && generationLogCount.containsKey(keyHash);
        }
    }

    public String systemGeneralEventsPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), systemGeneralEventsFolderName(keyHash));
    }

    public String systemGeneralEventsFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "systemGeneralEvents_" + timestamp;
    }

    public String touchesPath(String keyHash) {
        return PathUtils.concat(PathUtils.getFirstSegment(keyHash), touchesFolderName(keyHash));
    }

    public String touchesFolderName(String keyHash) {
        long timestamp = parseTimestamp(keyHash);
        return "touches_" + timestamp;
    }

    /**
     * This is the file that deleteOldBundles removes from older report folders.
     */
    public String bundleZipPath(String keyHash) {
        return joinIntermPath("bundle.zip", keyHash);
    }

    /**
     * Keeps the report bundles (bundle.zip under each report's folder in interm_processing) of the
     * newest keepCount reports and deletes the older ones.
     */
    public void deleteOldBundles(int keepCount) {
        // Report folders are sorted newest first by last-modified time, and only their bundle.zip
        // is deleted; the folders and their other files stay. With five folders and keepCount 2,
        // the folders at indices 2 to 4 lose their bundle. A negative keepCount clears every
        // bundle.
        File[] reports = new File(intermProcessingPath()).listFiles(File::isDirectory);
        if (reports == null || reports.length <= keepCount) {
            return;
        }
        java.util.Arrays.sort(reports, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = Math.max(keepCount, 0); i < reports.length; i++) {
            File bundle = new File(reports[i], "bundle.zip");
            if (bundle.exists() && !bundle.delete()) {
                JalvibexLog.logInfo(TAG, "Failed to delete old bundle " + bundle);
            }
        }
    }

    public String manifestPath(String keyHash) {
        return joinIntermPath("manifest.json", keyHash);
    }

    public String feedbackMessagesPath() {
        return generationFilePath("feedbackMessages", null);
    }

    /**
     * Index 0 with "mp4" gives "placeholder_0.mp4" under the capture root; the name lacks the
     * fragment prefix, so fragment listing ignores it.
     */
    public String placeholderPath(String videoFragmentSuffix, int index) {
        return generationFilePath(StringUtils.format2("placeholder_{0}.{1}",
                String.valueOf(index), videoFragmentSuffix), null);
    }

    /**
     * Returns true when the folder is absent or was deleted, and false only when the deletion
     * throws an IOException.
     */
    public boolean removeGeneration(int generation) {
        try {
            synchronized (fileLock) {
                String generationPath = capturePath + generation;
                File generationFolder = new File(generationPath);

                if (!generationFolder.exists() || !generationFolder.isDirectory()) {
                    return true;
                }

                FastFileUtils.deleteDirectory(generationFolder);
            }
        } catch (IOException e) {
            JalvibexLog.logError(TAG, "Failed to remove directory for generation " + generation, e);
            return false;
        }

        return true;
    }

    /**
     * Takes the request's fragments newest first, cuts them at the recording-time limit, and
     * reverses what remains into oldest-first order. Three fragments with a cutoff of 2 keep the
     * two newest, listed older one first.
     */
    public String[] listRequestFragmentPaths(IssueReportingRequest request, String videoFragmentSuffix) {
        File[] sortedFiles = listSortedVideoFragments(request.getDataFolderPath(), videoFragmentSuffix, false);

        int cutoffIndex = findRequestDurationCutoff(request, sortedFiles);
        String[] result = mapFileArrayToString(sortedFiles, cutoffIndex);
        ArrayUtils.reverse(result);
        return result;
    }

    /**
     * encryptionKey selects the report folder, while encryptionSalt is the key passed to
     * writeToFile, where an empty value means a plain file.
     */
    public void writeInitialScreenshot(String encryptionKey, Bitmap bitmap, String encryptionSalt) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File file = new File(initialScreenshotPath(encryptionKey));
        writeToFile(bitmap, file, encryptionSalt);
    }

    public void writeScreenshot(String encryptionKey, Bitmap bitmap, String encryptionSalt) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File file = new File(screenshotPath(encryptionKey));
        writeToFile(bitmap, file, encryptionSalt);
    }

    public Bitmap readInitialScreenshot(String encryptionKey, String encryptionSalt) {
        String initialScreenshotPath = initialScreenshotPath(encryptionKey);
        return readFromFile(initialScreenshotPath, encryptionSalt);
    }

    public Bitmap readScreenshot(String encryptionKey, String encryptionSalt) {
        String screenshotPath = screenshotPath(encryptionKey);
        return readFromFile(screenshotPath, encryptionSalt);
    }

    /**
     * Uses the same exists-and-non-empty test that readFromFile applies before decoding.
     */
    public boolean hasInitialScreenshot(String encryptionKey) {
        String path = initialScreenshotPath(encryptionKey);
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    public boolean hasScreenshot(String encryptionKey) {
        String path = screenshotPath(encryptionKey);
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /**
     * Places the fragment in the folder of the current generation. The method synchronizes on the
     * instance, the same monitor that coldStartPath and clearResourceStorage use.
     */
    public synchronized String nextVideoFragmentPath(long generationTimestamp, String videoFragmentSuffix) {
        return generationFilePath(
                videoFragmentName(generationTimestamp, videoFragmentSuffix),
                generation.get()
        );
    }

    public String finalVideoPath(String resourceHash) {
        return joinIntermPath(
                finalVideoFileName(JalvibexCore.getInstance().getVideoConfig().getFileExtension()),
                resourceHash
        );
    }

    /**
     * Takes the generation explicitly rather than using the current one.
     */
    public synchronized String coldStartPath(long generationStartTime, int generation) {
        return generationFilePath(coldStartName(generationStartTime, "noVideo"),
                generation);
    }

    public String initialScreenshotPath(String resourceHash) {
        return joinIntermPath(initialScreenshotFileName(), resourceHash);
    }

    public String screenshotPath(String resourceHash) {
        return joinIntermPath(screenshotFileName(), resourceHash);
    }

    public String touchesFilePath(String resourceHash) {
        return joinIntermPath(touchesFileName(), resourceHash);
    }

    public String systemTracesFilePath(String resourceHash) {
        return joinIntermPath(systemTracesFileName(), resourceHash);
    }

    public String userTracesFilePath(String resourceHash) {
        return joinIntermPath(userTracesFileName(), resourceHash);
    }

    public String userEventsFilePath(String resourceHash) {
        return joinIntermPath(userEventsFileName(), resourceHash);
    }

    public String systemEventsFilePath(String resourceHash) {
        return joinIntermPath(systemEventsFileName(), resourceHash);
    }

    public String logsFilePath(String resourceHash) {
        return joinIntermPath(logsFileName(), resourceHash);
    }

    public String internalLogsFilePath(String resourceHash) {
        return joinIntermPath(internalLogsFileName(), resourceHash);
    }

    public String networkEventsFilePath(String resourceHash) {
        return joinIntermPath(networkEventsFileName(), resourceHash);
    }

    public String networkSupplementsFilePath(String resourceHash) {
        return joinIntermPath(networkSupplementsFileName(), resourceHash);
    }

    public String viewTreeFilePath(String resourceHash) {
        return joinIntermPath(viewTreeFileName(), resourceHash);
    }

    public String crashFilePath(String resourceHash) {
        return joinIntermPath(crashFileName(), resourceHash);
    }

    public String createIssueFilePath(String resourceHash) {
        return joinIntermPath(createIssueFileName(), resourceHash);
    }

    public String skippedFramesFilePath(String resourceHash) {
        return joinIntermPath(skippedFramesFileName(), resourceHash);
    }

    /**
     * Argument order is key then name, the reverse of joinIntermPath.
     */
    public String joinPath(String keyHash, String value) {
        return joinIntermPath(value, keyHash);
    }

    public String attachmentsFilePath(String resourceHash) {
        return joinIntermPath(attachmentsFolderName(), resourceHash);
    }

    /**
     * Empties the capture root but keeps the directory itself, interm_processing included. It
     * holds the instance monitor, not fileLock, and leaves the generation counter and the crash
     * root alone.
     */
    public synchronized void clearResourceStorage() {
        File file = new File(capturePath);
        if (file.exists()) {
            try {
                FastFileUtils.cleanDirectory(file);
            } catch (IOException e) {
                JalvibexLog.logError(TAG, "Failed to clean resource storage directory on internal storage.", e);
            }
        }
    }

    public String ndkPath() {
        return PathUtils.concat(crashPath, "ndk");
    }

    /**
     * The folder name is neither digits-only nor comma-numbered, so neither cleanup filter ever
     * selects it.
     */
    public String intermProcessingPath() {
        return generationFilePath("interm_processing", null, StorageType.Internal);
    }

    public String contentPath() {
        return generationFilePath("content", null, StorageType.Internal);
    }

    public String intermFilePath(String path) {
        return PathUtils.concat(intermProcessingPath(), path);
    }

    public String getCapturePath() {
        return capturePath;
    }

    /**
     * Runs five seconds later and reads the generation at run time. While a run is pending, later
     * calls are ignored, including any different suffix they pass.
     */
    public void scheduleFragmentCleanup(final String videoFragmentSuffix) {
        if (fragmentCleanupTask == null || fragmentCleanupTask.isDone()) {
            fragmentCleanupTask = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeGenerationFragments(generation.get(), videoFragmentSuffix);
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLog.logError(TAG, "Failed to remove old video fragments.", e);
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Every call queues a new run with no delay and no de-duplication; the field keeps only the
     * latest future.
     */
    public void scheduleFragmentRemoval(final String videoFragmentSuffix, final long timestamp, final boolean keepParent) {
        fragmentRemovalTask = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeOldFragments(videoFragmentSuffix, timestamp, keepParent);
                } catch (Exception | OutOfMemoryError e) {
                    JalvibexLog.logError(TAG, "Failed to remove old video fragments.", e);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * The event dump folders kept beside a video fragment, named after it (see listAllFilePaths).
     */
    public ArrayList<String> getDumpFileNames(String fragmentName) {
        return listAllFilePaths(fragmentName);
    }

    /**
     * Returns eleven folder names, all carrying the timestamp parsed from the given name, for
     * removeFragment to delete.
     */
    public ArrayList<String> listAllFilePaths(String name) {
        ArrayList<String> fileNames = new ArrayList<>();
        fileNames.add(networkEventsFolderName(name));
        fileNames.add(networkSupplementsFolderName(name));
        fileNames.add(skippedFramesFolderName(name));
        fileNames.add(viewTreeFolderName(name));
        fileNames.add(touchesFolderName(name));
        fileNames.add(systemTracesFolderName(name));
        fileNames.add(userTracesFolderName(name));
        fileNames.add(systemGeneralEventsFolderName(name));
        fileNames.add(userGeneralEventsFolderName(name));
        fileNames.add(logsFolderName(name));
        fileNames.add(internalLogsFolderName(name));

        return fileNames;
    }

    // The core (JalvibexCore, JalvibexInternal) calls this storage its Recorder, under these names:
    // a session is a generation of captured data.
    public int getSessionNumber() {
        return getGeneration();
    }

    /**
     * Timestamp 42 in session 3 gives "3_42", so parseTimestamp recovers 42.
     */
    public String createSegmentName(long timestamp, int sessionNumber) {
        return sessionNumber + "_" + timestamp;
    }

    public String getRecordingId() {
        return String.valueOf(getGeneration());
    }

    /** Starts a new generation, so what was recorded so far stays in the previous one. */
    public void reset() {
        increaseBundleGeneration();
    }

    /**
     * Clears only the capture root; the crash root is left as it is.
     */
    public void deleteAll() {
        clearResourceStorage();
    }
}
