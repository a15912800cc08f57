/*
 * Captures native crashes by loading one of two native crash libraries, arming its handler to
 * write into a per-process folder under the data root's "ndk" folder, and on later runs turning
 * the crash records it left behind into crash reports. Each process holds an exclusive file lock
 * on a ".live" file in its own subtree for its lifetime, so any process can tell a dead owner's
 * subtree from a live one by trying that lock. Pending subtrees are found through a marker file of
 * pipe-separated lines; each line becomes an NdkCrashReportInfo that is matched to the system's
 * exit records, then packed with a decoded tombstone or the raw minidump. Capture generations
 * announced by the capture coordinator are forwarded to the native side through a listener
 * registered in start and removed in stop.
 */
package com.jalvibex.library.ndk.detection;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.capture.JalvibexCaptureCoordinator;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderControllingOption;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderName;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionCoordinator;
import com.jalvibex.library.detection.JalvibexDetectionProviderBase;
import com.jalvibex.library.ndk.tombstone.TombstoneConverter;
import com.jalvibex.library.ndk.tombstone.core.Tombstone;
import com.jalvibex.library.ndk.tombstone.wire.TombstoneDecoder;
import com.jalvibex.library.reporting.exceptions.JalvibexExceptionProcessor;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.ndk.JalvibexNativeLoader;
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Native crash detector; its subtree drain, live-lock handling and orphan cleanup all share the
 * static process id and live-lock state below.
 */
@JalvibexDetectionProviderName("crash_ndk")
@JalvibexDetectionProviderControllingOption("com.jalvibex.option.detect.crash-ndk")
public final class JalvibexDetectionCrashNdk extends JalvibexDetectionProviderBase {

    private static final String TAG = "JalvibexDetectionCrashNdk";

    private static final String CRASH_LIB_BREAKPAD = "jalvibex-crashbp";
    private static final String CRASH_LIB_CRASHPAD = "jalvibex-crashcp";

    private static final String BGS_MARKER_FILE_NAME = "bgscrash.marker";
    /**
     * Regex form of the pipe separator, because String.split takes a pattern and a bare "|" would
     * split between every character.
     */
    private static final String BGS_MARKER_FILE_ENTRY_SEP_CHAR = "\\|";

    /**
     * Largest gap in milliseconds allowed between a marker timestamp and an exit record timestamp
     * for them to be paired; a gap of 30,001 ms never matches.
     */
    @VisibleForTesting
    static final long EXIT_INFO_MATCH_TOLERANCE_MS = 30_000L;

    /**
     * One parsed marker line; the crashed process's record, later enriched with the exit record
     * matched by assignExitInfos.
     */
    static final class NdkCrashReportInfo {
        /**
         * Crash time in milliseconds, compared with exit record timestamps and used as the report
         * time.
         */
        public final long timestamp;
        /**
         * Names the numeric folder inside the subtree that NdkCrashInfoParser reads for this
         * crash.
         */
        public final long ndkGeneration;
        /**
         * Capture generation active at crash time; 0 means none was known and the report goes out
         * without capture data.
         */
        public final long captureGeneration;
        public final String uuid;
        public final String minidumpFile;
        /**
         * Uptime at crash time used for the early-crash check; -1 when the marker line lacks the
         * fifth field.
         */
        public final long uptimeMs;
        /**
         * Pid of the crashed process; 0 when absent, which makes assignExitInfos skip the pid pass
         * for this report.
         */
        public final int pid;

        /**
         * Set only by assignExitInfos; stays null below API level R or when no exit record fits
         * the tolerance.
         */
        @Nullable
        public ApplicationExitInfo exitInfo;
        /**
         * True only when the pid pass matched; decodeTombstone reads a tombstone only in that
         * case.
         */
        public boolean exitInfoPidMatched;

        /**
         * Older four-to-six field lines carry no pid, so pid defaults to 0.
         */
        NdkCrashReportInfo(long timestamp, long ndkGeneration, long captureGeneration, String uuid, String minidumpFile, long uptimeMs) {
            this(timestamp, ndkGeneration, captureGeneration, uuid, minidumpFile, uptimeMs, 0);
        }

        NdkCrashReportInfo(long timestamp, long ndkGeneration, long captureGeneration, String uuid, String minidumpFile, long uptimeMs, int pid) {
            this.timestamp = timestamp;
            this.ndkGeneration = ndkGeneration;
            this.captureGeneration = captureGeneration;
            this.uuid = uuid;
            this.minidumpFile = minidumpFile;
            this.uptimeMs = uptimeMs;
            this.pid = pid;
        }
    }

    /**
     * Lazily built process identifier that also names this process's subtree; volatile so the
     * unsynchronized first read in processId sees a fully published value.
     */
    private static volatile String sProcessId;

    /**
     * Loads the crashpad library first and the breakpad library only when that load fails, so at
     * most one of them is loaded by this method.
     */
    private static void loadCrashLibrary() {
        // NOTE: Stop if at least one is already loaded
        if (isCrashLibraryLoaded()) {
            return;
        }

        boolean isLoaded = JalvibexNativeLoader.loadCustomNativeLib(CRASH_LIB_CRASHPAD);

        if (!isLoaded) {
            JalvibexNativeLoader.loadCustomNativeLib(CRASH_LIB_BREAKPAD);
        }
    }

    /**
     * Every native call in this class is guarded by this check because the native entry points
     * exist only once one of the libraries is loaded.
     */
    private static boolean isCrashLibraryLoaded() {
        return JalvibexNativeLoader.isLibraryLoaded(CRASH_LIB_CRASHPAD) ||
                JalvibexNativeLoader.isLibraryLoaded(CRASH_LIB_BREAKPAD);
    }

    private static final String BGS_MARKER_PROCESSING_SUFFIX = ".processing";

    /**
     * File locked for the process lifetime; its presence plus a lock another process can take
     * marks the subtree as orphaned.
     */
    private static final String PROCESS_LIVE_LOCK_NAME = ".live";
    /**
     * Lock that lets only one process or thread drain a given subtree at a time.
     */
    private static final String PROCESS_PROC_LOCK_NAME = ".proc.lock";
    /**
     * Empty flag file whose existence records the tombstone-logs option of the process that owns
     * the subtree, so a later run processing that subtree uses the crashed process's setting.
     */
    private static final String PROCESS_TOMBSTONE_LOGS_FLAG_NAME = ".tombstone-logs";

    /**
     * Kept open for the whole process; closing the file or releasing sLiveLock would let other
     * processes treat this subtree as orphaned and delete it.
     */
    private static RandomAccessFile sLiveLockFile;
    private static FileLock sLiveLock;

    /**
     * Set from the options in start; written to disk by writeTombstoneLogsFlag and used by the
     * test overloads that process this process's own folder.
     */
    private static volatile boolean sIncludeTombstoneLogs = false;

    private static final String CRASHPAD_HANDLER_LIB_NAME = "libbugsee-crashpad-handler.so";

    /**
     * Upper bound of bytes read from one tombstone stream, 4 × 1024 × 1024 = 4,194,304; anything
     * beyond is cut off.
     */
    @VisibleForTesting
    static final int TOMBSTONE_READ_CAP_BYTES = 4 * 1024 * 1024;

    /**
     * Builds "p" + pid + "-" + hex of the wall time, for example pid 321 at time 255 gives
     * "p321-ff"; the time part keeps a reused pid from mapping to an old subtree.
     */
    private static String processId() {
        String id = sProcessId;

        // Double-checked initialization: the lock is taken only on the first call, and the inner
        // check stops two racing threads from building different ids.
        if (id == null) {
            synchronized (JalvibexDetectionCrashNdk.class) {
                if (sProcessId == null) {
                    sProcessId = "p" + android.os.Process.myPid()
                            + "-" + Long.toHexString(TimeUtils.monotonicWallTimeMillis());
                }

                id = sProcessId;
            }
        }

        return id;
    }

    /**
     * Releases the live lock and clears all static state so the next instance builds a fresh id
     * and can lock again.
     */
    @VisibleForTesting
    static void resetProcessStateForTest() {
        synchronized (JalvibexDetectionCrashNdk.class) {
            if (sLiveLock != null) {
                try {
                    sLiveLock.release();
                } catch (Throwable ignored) {}
            }

            if (sLiveLockFile != null) {
                try {
                    sLiveLockFile.close();
                } catch (Throwable ignored) {}
            }

            sLiveLock = null;
            sLiveLockFile = null;
            sProcessId = null;
            sIncludeTombstoneLogs = false;
        }
    }

    private final String mRootNdkFolder;
    private final String mProcessCrashesFolder;

    /**
     * Both folders are fixed at construction: the root collects every process subtree and the
     * process folder is root plus processId().
     */
    public JalvibexDetectionCrashNdk(@NonNull JalvibexDetectionDataHandler reportingRequestHandler) {
        super(reportingRequestHandler);

        mRootNdkFolder = FilenameUtils.concat(
            JalvibexFileStorageInfo.getInstance().getRootDataFolderPath(),
            "ndk"
        );

        mProcessCrashesFolder = FilenameUtils.concat(mRootNdkFolder, processId());
    }

    /**
     * The tombstone-logs option is read before the enabled check, so it is updated even when the
     * detector stays unarmed.
     */
    @Override
    public void start(@NonNull OptionsContainer options, long timestamp) {
        super.start(options, timestamp);

        sIncludeTombstoneLogs = (Boolean) options.getOption("com.jalvibex.option.crash-ndk.tombstone-logs", Boolean.FALSE);

        // Arming order matters: the library must be loaded before the listener can forward
        // generations and before switchNativeCrashReporting makes native calls.
        if (isStarted() && isEnabled()) {
            loadCrashLibrary();

            JalvibexCaptureCoordinator.getInstance().addGenerationListener(mCaptureGenerationListener);
            switchNativeCrashReporting(true);
        }
    }

    /**
     * Drains the subtrees left by other processes and then deletes dead subtrees, except those
     * still being processed, which are passed along as the retained set.
     */
    public void recoverPendingNativeReportsAndCleanup() {
        cleanupOrphanProcessSubtrees(processAllPendingNativeReports());
    }

    /**
     * Tells the native side a Java exception has already been handled; skipped when no crash
     * library is loaded because the native method would not exist.
     */
    public void onJavaCrashHandled() {
        if (isCrashLibraryLoaded()) {
            JalvibexDetectionCrashNdkNative.jalvibexCrashSetJavaExceptionHandled(true);
        }
    }

    /**
     * Disarming still drains other subtrees and runs orphan cleanup through
     * switchNativeCrashReporting.
     */
    @Override
    public void stop(long timestamp, boolean releaseAllResources) {
        super.stop(timestamp, releaseAllResources);

        JalvibexCaptureCoordinator.getInstance().removeGenerationListener(mCaptureGenerationListener);

        switchNativeCrashReporting(false);
    }

    /**
     * Listener target for capture generation changes; 0 is ignored, so the native side keeps its
     * last valid generation.
     */
    private static void updateCaptureGeneration(long newGeneration) {
        if (newGeneration == 0) {
            return; // invalid generation was sent
        }

        if (!isCrashLibraryLoaded()) {
            return;
        }

        JalvibexDetectionCrashNdkNative.jalvibexCrashSetNativeCaptureGeneration(newGeneration);
    }

    /**
     * Turns the native handler on or off, and in both cases drains other processes' pending
     * crashes and removes orphaned subtrees afterwards.
     */
    private void switchNativeCrashReporting(boolean enabled) {
        if (!isCrashLibraryLoaded()) {
            // Nothing to arm without the crash library, but records of earlier sessions are still
            // drained (pure Java), as launch does when DetectAndReport is off.
            recoverPendingNativeReportsAndCleanup();
            return;
        }

        // The native enabled state is switched before any draining, so the handler is disarmed
        // first when disabling.
        JalvibexDetectionCrashNdkNative.jalvibexCrashSetNativeEnabled(enabled, false);

        // Drained before arming so that reports of earlier sessions are handed off before this
        // session's own state is set up.
        Set<String> drainedSubtrees = processAllPendingNativeReports();

        if (enabled) {
            FileUtils.createFolders(mProcessCrashesFolder, false);

            // The handler is armed only while this process holds its live lock; without it another
            // process could delete the folder the native side writes into.
            if (ensureProcessLiveLock()) {
                // The flag is persisted next to the crash data so a later run that processes this
                // subtree knows whether to include tombstone logs.
                writeTombstoneLogsFlag(sIncludeTombstoneLogs);

                JalvibexDetectionCrashNdkNative.jalvibexCrashSetNativeCrashesFolder(mProcessCrashesFolder);
                JalvibexDetectionCrashNdkNative.jalvibexCrashSetNativeCurrentBuildUuid(JalvibexEnvironment.getInstance().getApplicationBuildId());

                // The arming time doubles as this session's generation and names the generation
                // folder that cleanupOwnStaleGenerations keeps.
                long now = TimeUtils.monotonicWallTimeMillis();
                JalvibexDetectionCrashNdkNative.jalvibexCrashSetNativeCurrentGeneration(now);

                // NOTE: Tell the native side where the Crashpad handler library and the app classpath are
                Context context = JalvibexContextProvider.getContext();

                if (context != null) {
                    JalvibexDetectionCrashNdkNative.jalvibexCrashSetCrashpadHandlerLibraryPath(
                            resolveCrashpadHandlerLibraryPath(context));
                    JalvibexDetectionCrashNdkNative.jalvibexCrashSetCrashpadClasspath(
                            resolveCrashpadClasspath(context));
                }

                // Installed synchronously before the background extraction, so crashes during
                // extraction are still caught by the fallback handler.
                JalvibexDetectionCrashNdkNative.jalvibexCrashInitializeNativeHandler();

                // NOTE: Extract the Crashpad helpers on the pool, then try to re-arm with the linker handler
                scheduleHandlerExtractionAndRearm(context);

                // Runs after the handler is armed with generation now, so only older generation
                // folders of this process are removed.
                cleanupOwnStaleGenerations(now);
            } else {
                JalvibexLogger.w(TAG, "Could not acquire NDK live-lock; skipping native crash handler arming this session");
            }
        }

        // The retained set keeps subtrees handed to background processing from being deleted while
        // they are still being read.
        cleanupOrphanProcessSubtrees(drainedSubtrees);
    }

    /**
     * Takes the process-wide live lock once and returns true on every later call while it is held.
     */
    private synchronized boolean ensureProcessLiveLock() {
        if (sLiveLock != null) {
            return true;
        }

        File targetLockFile = new File(mProcessCrashesFolder, PROCESS_LIVE_LOCK_NAME);
        // The temporary name carries the pid so two processes arming at once never share a
        // temporary file.
        File tempLockFile = new File(mProcessCrashesFolder, PROCESS_LIVE_LOCK_NAME + ".arming-" + android.os.Process.myPid());

        boolean lockedAndPublished = false;
        RandomAccessFile tempStream = null;

        // NOTE: Lock a temporary file first and publish it by renaming; lock the target directly if that fails
        try {
            // Locking the temporary file before renaming it to ".live" means the target never
            // exists unlocked, so isProcessSubtreeOrphaned in another process cannot mistake a
            // just-created subtree for a dead one.
            tempStream = new RandomAccessFile(tempLockFile, "rw");
            FileLock lock = tempStream.getChannel().lock();

            // After a successful rename the open stream and lock stay valid and now refer to
            // ".live", so both are kept in the statics.
            if (tempLockFile.renameTo(targetLockFile)) {
                sLiveLockFile = tempStream;
                sLiveLock = lock;

                lockedAndPublished = true;
            } else {
                JalvibexLogger.w(TAG, "Failed to publish NDK live-lock; falling back to direct lock");

                try {
                    lock.release();
                } catch (Throwable ignored) {

                }
            }
        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Failed to acquire NDK process live-lock", error);
        } finally {
            // On any failure the temporary stream is closed and the temporary file removed so no
            // stray ".arming-" file remains.
            if (!lockedAndPublished) {
                if (tempStream != null) {
                    try {
                        tempStream.close();
                    } catch (Throwable ignored) {

                    } finally {
                        tempLockFile.delete();
                    }
                }
            }
        }

        // Fallback: lock ".live" directly, accepting a short window in which it exists without a
        // lock.
        if (!lockedAndPublished) {
            tempStream = null;

            try {
                tempStream = new RandomAccessFile(targetLockFile, "rw");
                sLiveLock = tempStream.getChannel().lock();
                sLiveLockFile = tempStream;

                lockedAndPublished = true;
            } catch (Throwable error) {
                JalvibexLogger.e(TAG, "Failed to acquire NDK live-lock (fallback)", error);
            } finally {
                // If even the direct lock fails, the stream is closed and ".live" deleted, so the
                // subtree has no live lock and isProcessSubtreeOrphaned returns false for it.
                if (!lockedAndPublished) {
                    if (tempStream != null) {
                        try {
                            tempStream.close();
                        } catch (Throwable ignored) {

                        } finally {
                            targetLockFile.delete();
                        }
                    }
                }
            }
        }

        // True when either path stored a lock; callers skip arming otherwise.
        return sLiveLock != null;
    }

    /**
     * Extraction runs on a pool thread; if it yields paths the native handler is re-armed with
     * them, otherwise the handler installed synchronously stays in place and only a warning is
     * logged.
     */
    private static void scheduleHandlerExtractionAndRearm(@NonNull Context context) {
        JalvibexHandlerWrapper.runOnPoolThread(() -> {
            try {
                JalvibexCrashpadHandlerExtractor.ExtractedPaths paths = JalvibexCrashpadHandlerExtractor.ensureExtracted(context);

                if (paths == null) {
                    // Extraction failed: stay on the Java-handler fallback installed synchronously
                    JalvibexLogger.w(TAG, "Crashpad helper extraction failed; staying on Java handler fallback");
                } else if (!JalvibexDetectionCrashNdkNative.jalvibexCrashRearmWithLinker(paths.trampolinePath, paths.handlerPath)) {
                    JalvibexLogger.w(TAG, "Crashpad re-arm with linker handler failed; staying on Java handler fallback");
                }
            } catch (Throwable error) {
                JalvibexLogger.e(TAG, "Unexpected error during Crashpad helper extraction/re-arm", error);
            }
        });
    }

    /**
     * Returns an extracted library path when the file exists in nativeLibraryDir, otherwise a path
     * into the first APK holding it for the primary ABI, otherwise null.
     */
    @Nullable
    @VisibleForTesting
    static String resolveCrashpadHandlerLibraryPath(@NonNull Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();

        String nativeLibraryDir = appInfo.nativeLibraryDir;
        if (!StringUtils.isNullOrEmpty(nativeLibraryDir)) {
            // Checked first because a plain file path in the extracted native library folder needs
            // no APK lookup.
            String sameProcessPath = nativeLibraryDir + "/" + CRASHPAD_HANDLER_LIB_NAME;
            if (new File(sameProcessPath).isFile()) {
                return sameProcessPath;
            }
        }

        // Only the first, most preferred ABI is searched; a library packaged solely for another
        // ABI is not found.
        String abi = null;
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (supportedAbis != null && supportedAbis.length > 0) {
            abi = supportedAbis[0];
        }

        if (StringUtils.isNullOrEmpty(abi)) {
            return null;
        }

        // Split APKs are listed before the base APK, so a split holding the library wins over the
        // base.
        List<String> searchDirs = new ArrayList<>();

        if (appInfo.splitSourceDirs != null) {
            Collections.addAll(searchDirs, appInfo.splitSourceDirs);
        }

        if (!StringUtils.isNullOrEmpty(appInfo.sourceDir)) {
            searchDirs.add(appInfo.sourceDir);
        }

        // Example: base APK "base.apk" containing lib/arm64-v8a/ with the handler library and
        // primary ABI arm64-v8a yields "base.apk!/lib/arm64-v8a/" followed by the library name.
        for (String sourceDir : searchDirs) {
            if (StringUtils.isNullOrEmpty(sourceDir)) {
                continue;
            }

            if (!apkContainsEntry(sourceDir, "lib/" + abi + "/" + CRASHPAD_HANDLER_LIB_NAME)) {
                continue;
            }

            // Path of the library stored inside the APK
            return sourceDir + "!/lib/" + abi + "/" + CRASHPAD_HANDLER_LIB_NAME;
        }

        return null;
    }

    /**
     * Any failure opening or reading the archive, including a missing file, is reported as no
     * entry.
     */
    private static boolean apkContainsEntry(@NonNull String apkPath, @NonNull String entryName) {
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            return zipFile.getEntry(entryName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Joins the base APK and then each non-empty split with ':', for example
     * "base.apk:split_a.apk"; returns null when no path is known.
     */
    @Nullable
    @VisibleForTesting
    static String resolveCrashpadClasspath(@NonNull Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        StringBuilder classpath = new StringBuilder();

        if (!StringUtils.isNullOrEmpty(appInfo.sourceDir)) {
            classpath.append(appInfo.sourceDir);
        }

        if (appInfo.splitSourceDirs != null) {
            for (String splitSourceDir : appInfo.splitSourceDirs) {
                if (!StringUtils.isNullOrEmpty(splitSourceDir)) {
                    if (classpath.length() > 0) {
                        classpath.append(':');
                    }

                    classpath.append(splitSourceDir);
                }
            }
        }

        if (classpath.length() > 0) {
            return classpath.toString();
        }

        return null;
    }

    /**
     * Pairs reports with native-crash or crash exit records, each record used at most once: pid
     * matches first, then nearest timestamp for the rest.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @VisibleForTesting
    static void assignExitInfos(@NonNull List<NdkCrashReportInfo> reports,
                                @Nullable List<ApplicationExitInfo> exitInfos) {
        // Null or empty exit lists leave every report's exitInfo null.
        if (exitInfos == null || exitInfos.isEmpty()) {
            return;
        }

        // Marks records already paired so two reports never share one exit record.
        boolean[] consumed = new boolean[exitInfos.size()];

        // NOTE: First pass matches by the crashed process's pid
        for (NdkCrashReportInfo report : reports) {
            if (report.pid == 0) {
                continue;
            }

            int bestIndex = -1;
            long bestDelta = Long.MAX_VALUE;

            for (int i = 0; i < exitInfos.size(); i++) {
                if (consumed[i] || !isNativeCrashExitInfo(exitInfos.get(i))) {
                    continue;
                }

                ApplicationExitInfo info = exitInfos.get(i);

                if (info.getPid() != report.pid) {
                    continue;
                }

                long delta = Math.abs(info.getTimestamp() - report.timestamp);

                // Strict less-than keeps the earliest record in list order when two have the same
                // delta.
                if (delta <= EXIT_INFO_MATCH_TOLERANCE_MS && delta < bestDelta) {
                    bestDelta = delta;
                    bestIndex = i;
                }
            }

            if (bestIndex >= 0) {
                ApplicationExitInfo matched = exitInfos.get(bestIndex);

                report.exitInfo = matched;
                report.exitInfoPidMatched = true;

                consumed[bestIndex] = true;
            }
        }

        // NOTE: Second pass is timestamp-proximity fallback for reports without pid match
        for (NdkCrashReportInfo report : reports) {
            if (report.exitInfo != null) {
                continue;
            }

            int bestIndex = -1;
            long bestDelta = Long.MAX_VALUE;

            for (int i = 0; i < exitInfos.size(); i++) {
                if (consumed[i] || !isNativeCrashExitInfo(exitInfos.get(i))) {
                    continue;
                }

                ApplicationExitInfo info = exitInfos.get(i);
                long delta = Math.abs(info.getTimestamp() - report.timestamp);

                if (delta <= EXIT_INFO_MATCH_TOLERANCE_MS && delta < bestDelta) {
                    bestDelta = delta;
                    bestIndex = i;
                }
            }

            if (bestIndex >= 0) {
                report.exitInfo = exitInfos.get(bestIndex);

                consumed[bestIndex] = true;
            }
        }
    }

    /**
     * Plain Java crash records are accepted along with native ones.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static boolean isNativeCrashExitInfo(@Nullable ApplicationExitInfo exitInfo) {
        if (exitInfo == null) {
            return false;
        }

        int reason = exitInfo.getReason();

        return reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_CRASH;
    }

    /**
     * Drains every subtree except this process's own and returns the absolute paths of those whose
     * processing was started, so cleanup leaves them alone.
     */
    @NonNull
    private Set<String> processAllPendingNativeReports() {
        File rootFolder = new File(mRootNdkFolder);

        if (!rootFolder.isDirectory()) {
            return Collections.emptySet();
        }

        File[] subtrees = rootFolder.listFiles(File::isDirectory);

        if (subtrees == null) {
            return Collections.emptySet();
        }

        String ownProcess = new File(mProcessCrashesFolder).getAbsolutePath();

        Set<String> retained = new HashSet<>();

        for (File subtree : subtrees) {
            if (subtree.getAbsolutePath().equals(ownProcess)) {
                continue; // NOTE: Never drain the live process's own subtree
            }

            // A failure in one subtree is logged and does not stop the others from being drained.
            try {
                if (processPendingNativeReports(subtree)) {
                    retained.add(subtree.getAbsolutePath());
                }
            } catch (Throwable error) {
                JalvibexLogger.e(TAG, "Failed to process NDK subtree " + subtree.getName(), error);
            }
        }

        return retained;
    }

    /**
     * Returns true only when reports were found and a processing task took over the subtree's
     * processing lock; false when there is no marker, the lock is busy, or the marker holds no
     * usable line.
     */
    private boolean processPendingNativeReports(@NonNull File subtreeFolder) {
        // A ".processing" marker means an earlier run started but did not finish, so the subtree
        // is still drained.
        if (!new File(subtreeFolder, BGS_MARKER_FILE_NAME).exists() &&
                !new File(subtreeFolder, BGS_MARKER_FILE_NAME + BGS_MARKER_PROCESSING_SUFFIX).exists()) {
            return false;
        }

        RandomAccessFile lockFile = null;
        FileLock lock = null;

        try {
            lockFile = new RandomAccessFile(new File(subtreeFolder, PROCESS_PROC_LOCK_NAME), "rw");
            // tryLock does not wait, so a subtree already held by another process is skipped
            // rather than blocking this caller.
            lock = lockFile.getChannel().tryLock();
        } catch (Throwable error) {
            JalvibexLogger.w(TAG, "Could not open NDK processing lock for " + subtreeFolder.getName() + ": " + error);
        }

        if (lock == null) {
            // NOTE: The subtree is being processed elsewhere or the lock could not be opened
            if (lockFile != null) {
                try {
                    lockFile.close();
                } catch (Throwable ignored) {

                }
            }

            return false;
        }

        boolean ranInline = false;

        try {
            List<NdkCrashReportInfo> nativeCrashReports = getNativePendingCrashReports(subtreeFolder);

            if (nativeCrashReports != null && !nativeCrashReports.isEmpty()) {
                JalvibexLogger.i(TAG, "Found " + nativeCrashReports.size() + " pending native crash reports in " + subtreeFolder.getName());

                boolean isEarlyCrash = false;
                JalvibexDetectionCoordinator detectionCoordinator = JalvibexDetectionCoordinator.getInstance();

                // Every report inside the early-crash window triggers a notification, and any one
                // of them makes the whole subtree run inline.
                for (NdkCrashReportInfo nativeCrashReport : nativeCrashReports) {
                    if (detectionCoordinator.isWithinEarlyCrashWindow(nativeCrashReport.uptimeMs)) {
                        isEarlyCrash = true;
                        detectionCoordinator.notifyEarlyCrash();
                    }
                }

                // Generations are acquired before the task starts and released by the task on
                // every path.
                Map<Long, String> dataFolders = acquireGenerations(nativeCrashReports);

                // Renaming the marker keeps it findable by later runs through the ".processing"
                // fallback if this run dies before finishing.
                new File(subtreeFolder, BGS_MARKER_FILE_NAME)
                        .renameTo(new File(subtreeFolder, BGS_MARKER_FILE_NAME + BGS_MARKER_PROCESSING_SUFFIX));

                boolean includeTombstoneLogs = new File(subtreeFolder, PROCESS_TOMBSTONE_LOGS_FLAG_NAME).exists();

                // Ownership of the lock moves to the task from here; the task releases it when it
                // ends, both on success and when it throws.
                final FileLock processingLock = lock;
                final RandomAccessFile processingLockFile = lockFile;

                Runnable processTask = () -> {
                    boolean allProcessed;

                    try {
                        // On failure the generations and the lock are released before rethrowing,
                        // and the subtree with its marker is left for a later launch.
                        allProcessed = processNativeReports(nativeCrashReports, dataFolders, subtreeFolder, includeTombstoneLogs);
                    } catch (Throwable error) {
                        releaseGenerations(dataFolders);
                        JalvibexLogger.w(TAG, "Not all NDK reports in " + subtreeFolder.getName() + " could be created; keeping the subtree for retry on a later launch");
                        releaseProcessingLock(processingLock, processingLockFile);

                        throw error;
                    }

                    releaseGenerations(dataFolders);

                    // The subtree is deleted only when every report was created; otherwise
                    // processNativeReports has already cut the marker down to the failed lines.
                    if (allProcessed) {
                        try {
                            FileUtils.deleteDirectory(subtreeFolder);
                        } catch (Throwable error) {
                            JalvibexLogger.e(TAG, "Failed to clean up processed NDK subtree " + subtreeFolder.getName(), error);
                        }
                    } else {
                        JalvibexLogger.w(TAG, "Not all NDK reports in " + subtreeFolder.getName() + " could be created; keeping the subtree for retry on a later launch");
                    }

                    releaseProcessingLock(processingLock, processingLockFile);
                };

                // NOTE: Early crashes are processed right away instead of on the pool
                if (isEarlyCrash) {
                    ranInline = true;
                    processTask.run();

                    return true;
                }

                JalvibexHandlerWrapper.runOnPoolThread(processTask);

                return true;
            }
        } catch (Throwable error) {
            // When the task ran inline it already released the lock before throwing, so the lock
            // is released here only when the task never started.
            if (!ranInline) {
                releaseProcessingLock(lock, lockFile);
            }

            throw error;
        }

        // Reached when the marker yielded no reports; the lock is released and the subtree is not
        // retained, so cleanup may delete it if its owner is dead.
        releaseProcessingLock(lock, lockFile);

        return false;
    }

    /**
     * Both steps are attempted independently and their errors ignored, so a failed release still
     * closes the file.
     */
    private static void releaseProcessingLock(@Nullable FileLock lock, @Nullable RandomAccessFile lockFile) {
        if (lock != null) {
            try {
                lock.release();
            } catch (Throwable ignored) {

            }
        }

        if (lockFile != null) {
            try {
                lockFile.close();
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Releases each generation acquired by acquireGenerations; only the map keys are used.
     */
    private static void releaseGenerations(@NonNull Map<Long, String> dataFolders) {
        JalvibexCaptureCoordinator captureCoordinator = JalvibexCaptureCoordinator.getInstance();

        for (Long generation : dataFolders.keySet()) {
            captureCoordinator.releaseGeneration(generation);
        }
    }

    @VisibleForTesting
    List<NdkCrashReportInfo> getNativePendingCrashReports() {
        return getNativePendingCrashReports(new File(mProcessCrashesFolder));
    }

    @VisibleForTesting
    String getProcessCrashesFolder() {
        return mProcessCrashesFolder;
    }

    @VisibleForTesting
    String getRootNdkFolder() {
        return mRootNdkFolder;
    }

    /**
     * Parses the marker, or the ".processing" marker if the plain one is gone, into one record per
     * usable line; returns null when neither exists.
     */
    @Nullable
    @VisibleForTesting
    List<NdkCrashReportInfo> getNativePendingCrashReports(@NonNull File subtreeFolder) {
        File markerFile = new File(subtreeFolder, BGS_MARKER_FILE_NAME);

        if (!markerFile.exists()) {
            // NOTE: Fall back to a marker that was already renamed for processing
            markerFile = new File(subtreeFolder, BGS_MARKER_FILE_NAME + BGS_MARKER_PROCESSING_SUFFIX);

            if (!markerFile.exists()) {
                return null;
            }
        }

        List<NdkCrashReportInfo> nativeCrashReports = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(markerFile))) {
            String line;

            // Expected line layout is
            // timestamp|ndkGeneration|uuid|minidump|uptimeMs|captureGeneration|pid, for example
            // "5000|7|u1|m.dmp|1200|9|321".
            while ((line = br.readLine()) != null) {
                if (StringUtils.isNullOrEmpty(line = line.trim())) {
                    continue;
                }

                String[] parts = line.split(BGS_MARKER_FILE_ENTRY_SEP_CHAR);

                // Lines with fewer than four fields are dropped; "5000|7|u1|m.dmp" is kept with
                // uptime -1, capture generation 0 and pid 0.
                if (parts.length < 4) {
                    continue;
                }

                String timestampField = parts[0].trim();
                String generationField = parts[1].trim();
                String uuidField = parts[2].trim();
                String minidumpField = parts[3].trim();

                long timestamp = 0;
                long generation = 0;

                long captureGeneration = 0;

                long uptimeMs = -1;
                int pid = 0;

                // An unparsable number is logged and its default kept, so the line is still
                // reported rather than lost.
                try {
                    timestamp = Long.parseLong(timestampField);
                } catch (NumberFormatException e) {
                    JalvibexLogger.e(TAG, "Failed to parse timestamp in crash marker", e);
                }

                try {
                    generation = Long.parseLong(generationField);
                } catch (NumberFormatException e) {
                    JalvibexLogger.e(TAG, "Failed to parse NDK generation in crash marker", e);
                }

                // NOTE: uptimeMs (5th field, optional)
                if (parts.length >= 5) {
                    try {
                        uptimeMs = Long.parseLong(parts[4].trim());
                    } catch (NumberFormatException e) {
                        JalvibexLogger.e(TAG, "Failed to parse uptimeMs in crash marker", e);
                    }
                }

                // NOTE: capture generation (6th field, optional)
                if (parts.length >= 6) {
                    try {
                        captureGeneration = Long.parseLong(parts[5].trim());
                    } catch (NumberFormatException e) {
                        JalvibexLogger.e(TAG, "Failed to parse capture generation in crash marker", e);
                    }
                }

                // NOTE: pid (7th field, optional)
                if (parts.length >= 7) {
                    try {
                        pid = Integer.parseInt(parts[6].trim());
                    } catch (NumberFormatException e) {
                        JalvibexLogger.e(TAG, "Failed to parse pid in crash marker", e);
                    }
                }

                nativeCrashReports.add(new NdkCrashReportInfo(timestamp, generation, captureGeneration,
                        uuidField, minidumpField, uptimeMs, pid));
            }

        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Failed to read crash marker file", error);
        }

        // Exit records exist only from API level R; on older devices every report keeps a null
        // exitInfo.
        if (!nativeCrashReports.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            assignExitInfos(nativeCrashReports, getRecentExitInfos());
        }

        return nativeCrashReports;
    }

    /**
     * Returns null when the service is missing or the query fails, which assignExitInfos treats as
     * no records.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.R)
    private List<ApplicationExitInfo> getRecentExitInfos() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return null;
        }

        try {
            // A null package, pid 0 and limit 0 ask for every recorded exit of the calling
            // package.
            return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Failed to get historical process exit reasons", error);

            return null;
        }
    }

    /**
     * Test overload that processes this process's own folder with the current static
     * tombstone-logs setting.
     */
    @VisibleForTesting
    void processNativeReports(@NonNull List<NdkCrashReportInfo> nativeCrashReports, @NonNull Map<Long, String> dataFolders) {
        processNativeReports(nativeCrashReports, dataFolders, new File(mProcessCrashesFolder), sIncludeTombstoneLogs);
    }

    /**
     * Processes each report and returns true only if all succeeded; an empty list returns true
     * because 0 equals 0.
     */
    @VisibleForTesting
    boolean processNativeReports(@NonNull List<NdkCrashReportInfo> nativeCrashReports,
                                 @NonNull Map<Long, String> dataFolders,
                                 @NonNull File subtreeFolder,
                                 boolean includeTombstoneLogs) {
        int reportsProcessed = 0;
        List<NdkCrashReportInfo> failedReports = new ArrayList<>();

        for (NdkCrashReportInfo nativeCrashReport : nativeCrashReports) {
            if (processSingleNativeReport(nativeCrashReport, dataFolders, subtreeFolder, includeTombstoneLogs)) {
                ++reportsProcessed;
            } else {
                failedReports.add(nativeCrashReport);
            }
        }

        JalvibexLogger.i(TAG, "Processed " + reportsProcessed + " of " + nativeCrashReports.size() + " native crash reports");

        // Example: three reports with two created leaves a marker holding only the failed line and
        // returns false; if none succeeded the marker is left untouched.
        if (reportsProcessed > 0 && !failedReports.isEmpty()) {
            rewriteMarkerWithReports(subtreeFolder, failedReports);
        }

        return reportsProcessed == nativeCrashReports.size();
    }

    /**
     * Rewrites the marker with only the given reports, in the same seven-field order the parser
     * reads.
     */
    private static void rewriteMarkerWithReports(@NonNull File subtreeFolder, @NonNull List<NdkCrashReportInfo> reports) {
        File markerFile = new File(subtreeFolder, BGS_MARKER_FILE_NAME);

        if (!markerFile.exists()) {
            markerFile = new File(subtreeFolder, BGS_MARKER_FILE_NAME + BGS_MARKER_PROCESSING_SUFFIX);

            if (!markerFile.exists()) {
                return;
            }
        }

        // Writing a temporary file and renaming it over the marker means a failed write leaves the
        // old marker intact.
        File tempFile = new File(markerFile.getPath() + ".tmp");

        try (FileWriter writer = new FileWriter(tempFile, false)) {
            for (NdkCrashReportInfo report : reports) {
                writer.write(report.timestamp + "|" + report.ndkGeneration + "|" + report.uuid + "|" + report.minidumpFile
                        + "|" + report.uptimeMs + "|" + report.captureGeneration + "|" + report.pid + "\n");
            }
        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Failed to rewrite crash marker file", error);
            tempFile.delete();

            return;
        }

        if (!tempFile.renameTo(markerFile)) {
            tempFile.delete();
        }
    }

    /**
     * Acquires each distinct nonzero capture generation once; generations the coordinator cannot
     * supply are left out, which makes their reports go without capture data.
     */
    @NonNull
    @VisibleForTesting
    Map<Long, String> acquireGenerations(@NonNull List<NdkCrashReportInfo> nativeCrashReports) {
        Map<Long, String> dataFolders = new HashMap<>();

        JalvibexCaptureCoordinator captureCoordinator = JalvibexCaptureCoordinator.getInstance();

        for (NdkCrashReportInfo nativeCrashReport : nativeCrashReports) {
            if (nativeCrashReport.captureGeneration == 0) {
                continue; // NOTE: No capture generation was known at crash time
            }

            if (dataFolders.containsKey(nativeCrashReport.captureGeneration)) {
                continue; // NOTE: Acquired already by another report
            }

            String dataFolder = captureCoordinator.acquireGeneration(nativeCrashReport.captureGeneration);

            if (dataFolder != null) {
                dataFolders.put(nativeCrashReport.captureGeneration, dataFolder);
            }
        }

        return dataFolders;
    }

    @VisibleForTesting
    boolean processSingleNativeReport(@NonNull NdkCrashReportInfo nativeCrashReport, @NonNull Map<Long, String> dataFolders) {
        return processSingleNativeReport(nativeCrashReport, dataFolders, new File(mProcessCrashesFolder), sIncludeTombstoneLogs);
    }

    /**
     * Builds and hands off one report; returns false when the request cannot be prepared or the
     * crash payload cannot be attached, so the subtree stays for retry.
     */
    @VisibleForTesting
    boolean processSingleNativeReport(@NonNull NdkCrashReportInfo nativeCrashReport,
                                      @NonNull Map<Long, String> dataFolders,
                                      @NonNull File subtreeFolder,
                                      boolean includeTombstoneLogs) {
        // The crash info is read from the numeric folder named by the report's ndk generation
        // inside the given subtree.
        NdkCrashInfoParser.NdkCrashInfo parsedCrashInfo = NdkCrashInfoParser.parse(new File(subtreeFolder, String.valueOf(nativeCrashReport.ndkGeneration)));

        ReportingRequest reportingRequest = createCrashReport();

        if (!reportingRequest.prepare()) {
            JalvibexLogger.w(TAG, "Failed to prepare IRR for NDK crash report");

            return false;
        }

        // A folder is present in the map only for generations acquired earlier; otherwise the
        // request is opened with the crash time as both start and end.
        String captureDataFolder = dataFolders.get(nativeCrashReport.captureGeneration);

        if (captureDataFolder != null) {
            if (!reportingRequest.openForGeneration(nativeCrashReport.captureGeneration)) {
                JalvibexLogger.w(TAG, "Failed to open IRR for NDK crash from generation, continuing without capture data");
            }
        } else {
            JalvibexLogger.d(TAG, "Capture generation " + nativeCrashReport.captureGeneration + " unavailable for NDK crash; reporting without capture data");

            long crashTime = nativeCrashReport.timestamp;

            if (!reportingRequest.openWithoutCapture(crashTime, crashTime)) {
                JalvibexLogger.w(TAG, "Failed to open IRR for NDK crash, continuing without capture data");
            }
        }

        // Failure to open the request is only logged, but a failed payload completes the request
        // with true and returns false.
        if (!packNativeCrashData(reportingRequest, nativeCrashReport, parsedCrashInfo, includeTombstoneLogs)) {
            JalvibexLogger.w(TAG, "Failed to attach NDK crash payload; discarding report and keeping subtree for retry");

            reportingRequest.complete(true);

            return false;
        }

        handleReportingRequest(false, reportingRequest);

        return true;
    }

    /**
     * Attaches either a tombstone JSON entry or the raw minidump, sets the summary and coarse
     * signature, and passes the fine signature and signal info to the exception processor.
     */
    private static boolean packNativeCrashData(
            @NonNull ReportingRequest reportingRequest,
            @NonNull NdkCrashReportInfo nativeCrashReport,
            @Nullable NdkCrashInfoParser.NdkCrashInfo parsedCrashInfo,
            boolean includeTombstoneLogs) {

        boolean hasTombstone = false;

        Tombstone tombstone = decodeTombstone(nativeCrashReport);

        if (tombstone != null &&
                writeTombstoneJson(reportingRequest, tombstone, nativeCrashReport, includeTombstoneLogs)) {
            hasTombstone = true;
        }

        // Summary is "Native crash" alone, or "Native crash: " followed by the first non-empty of
        // abort message, first cause, or signal name.
        StringBuilder summarySb = new StringBuilder("Native crash");
        String summaryExtras = (tombstone != null) ? buildSummaryExtras(tombstone) : null;

        if (summaryExtras != null) {
            summarySb.append(": ").append(summaryExtras);
        }

        reportingRequest.getReport().setSummary(summarySb.toString());

        String fineSignature = null;
        String coarseSignature = null;

        // Signatures computed from a tombstone take precedence over those parsed from the crash
        // folder; only the coarse one is added to the request directly.
        if (tombstone != null) {
            TombstoneConverter.Signatures signatures = TombstoneConverter.computeSignatures(tombstone);

            fineSignature = signatures.fine;
            coarseSignature = signatures.coarse;
        } else if (parsedCrashInfo != null) {
            fineSignature = parsedCrashInfo.fineSignature;
            coarseSignature = parsedCrashInfo.coarseSignature;
        }

        if (coarseSignature != null) {
            reportingRequest.addSignature(coarseSignature);
        }

        Map<String, Serializable> signalInfo = buildSignalInfo(parsedCrashInfo, tombstone);

        if (nativeCrashReport.exitInfo != null) {
            JalvibexLogger.d(TAG, "Exit info present: " + nativeCrashReport.exitInfo);
        }

        JalvibexLogger.i(TAG, hasTombstone ?
                "Tombstone attached; uploading symbolication-ready frames, skipping raw minidump" :
                "No tombstone attached; uploading minidump for server-side unwinding");

        // NOTE: The raw minidump is only attached when no tombstone was written
        return JalvibexExceptionProcessor.addToReportingRequest(
                reportingRequest,
                nativeCrashReport.minidumpFile,
                !hasTombstone,
                nativeCrashReport.minidumpFile + ".jtd",
                signalInfo,
                fineSignature,
                nativeCrashReport.uuid,
                nativeCrashReport.timestamp,
                false,
                null
        );
    }

    /**
     * Returns null below API level S, without a pid-matched exit record, with an empty or missing
     * stream, or when decoding throws; callers then fall back to the minidump.
     */
    @Nullable
    private static Tombstone decodeTombstone(@NonNull NdkCrashReportInfo nativeCrashReport) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }

        ApplicationExitInfo exitInfo = nativeCrashReport.exitInfo;

        // NOTE: Only a pid-verified match is trusted; a timestamp-only match may belong to another crash
        if (exitInfo == null || !nativeCrashReport.exitInfoPidMatched) {
            return null;
        }

        byte[] tombstoneBytes = readTombstoneBytes(exitInfo);

        if (tombstoneBytes == null || tombstoneBytes.length == 0) {
            return null;
        }

        try {
            return TombstoneDecoder.decode(tombstoneBytes);
        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Failed to decode tombstone proto", error);

            return null;
        }
    }

    /**
     * Reads the exit record's trace stream up to TOMBSTONE_READ_CAP_BYTES and returns the bytes,
     * which may be truncated; null when there is no stream or the read fails.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static byte[] readTombstoneBytes(@NonNull ApplicationExitInfo exitInfo) {
        JalvibexLogger.i(TAG, "Reading tombstone");
        try (InputStream inputStream = exitInfo.getTraceInputStream()) {
            if (inputStream == null) {
                JalvibexLogger.i(TAG, "No tombstone data");
                return null;
            }

            // The starting capacity is min(4,194,304, 16,384) = 16,384 bytes, so small tombstones
            // do not allocate the full cap.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(TOMBSTONE_READ_CAP_BYTES, 16 * 1024));

            byte[] chunk = new byte[8192];
            int total = 0;
            int read;

            while ((read = inputStream.read(chunk)) != -1) {
                // Example: with 4,190,000 bytes already read, an 8,192-byte chunk would pass the
                // cap, so only 4,304 bytes of it are kept and reading stops.
                if (total + read > TOMBSTONE_READ_CAP_BYTES) {
                    int allowed = TOMBSTONE_READ_CAP_BYTES - total;

                    if (allowed > 0) {
                        buffer.write(chunk, 0, allowed);
                    }

                    JalvibexLogger.w(TAG, "Tombstone stream exceeded " + TOMBSTONE_READ_CAP_BYTES + " bytes; truncated");
                    break;
                }

                buffer.write(chunk, 0, read);
                total += read;
            }

            return buffer.toByteArray();
        } catch (IOException error) {
            JalvibexLogger.e(TAG, "Failed to read tombstone stream", error);

            return null;
        }
    }

    /**
     * Returns true only when the entry opened and the conversion finished without throwing; any
     * failure returns false so the minidump is attached instead.
     */
    private static boolean writeTombstoneJson(@NonNull ReportingRequest reportingRequest,
                                              @NonNull Tombstone tombstone,
                                              @NonNull NdkCrashReportInfo nativeCrashReport,
                                              boolean includeTombstoneLogs) {
        // NOTE: Stream the converted tombstone straight into the report entry; on failure
        // the minidump is kept as the stack-data fallback.
        try (OutputStream stream = reportingRequest.addAndOpenFile("tombstone.json", "crash.tombstone")) {

            if (stream == null) {
                JalvibexLogger.w(TAG, "Could not open tombstone.json entry; minidump will be kept as the stack-data fallback");
                return false;
            }

            TombstoneConverter.write(
                    tombstone,
                    nativeCrashReport.timestamp,
                    nativeCrashReport.uuid,
                    false,
                    includeTombstoneLogs,
                    stream
            );

            return true;
        } catch (IOException error) {
            JalvibexLogger.e(TAG, "Failed to write tombstone.json", error);

            return false;
        } catch (Throwable error) {
            JalvibexLogger.e(TAG, "Unexpected error writing tombstone.json", error);

            return false;
        }
    }

    /**
     * Picks the abort message, then the first cause's readable text, then the signal name; null
     * when all are empty or absent.
     */
    @Nullable
    private static String buildSummaryExtras(@NonNull Tombstone tombstone) {
        if (!tombstone.abortMessage.isEmpty()) {
            return tombstone.abortMessage;
        } else if (!tombstone.causes.isEmpty() && !tombstone.causes.get(0).humanReadable.isEmpty()) {
            return tombstone.causes.get(0).humanReadable;
        } else if (tombstone.signal != null && !tombstone.signal.name.isEmpty()) {
            return tombstone.signal.name;
        }

        return null;
    }

    /**
     * Starts from a copy of the parsed signal info, so the parser's map is never modified, then
     * merges tombstone data into it.
     */
    @NonNull
    private static Map<String, Serializable> buildSignalInfo(@Nullable NdkCrashInfoParser.NdkCrashInfo parsedCrashInfo,
                                                             @Nullable Tombstone tombstone) {
        Map<String, Serializable> signalInfo = parsedCrashInfo != null ? new HashMap<>(parsedCrashInfo.getSignalInfo()) : new HashMap<String, Serializable>(4);

        if (tombstone == null) {
            return signalInfo;
        }

        if (tombstone.signal != null) {
            // NOTE: Parsed number/code/addr are kept; tombstone names always override
            if (!signalInfo.containsKey("number")) {
                signalInfo.put("number", tombstone.signal.number);
            }

            if (!signalInfo.containsKey("code")) {
                signalInfo.put("code", tombstone.signal.code);
            }

            if (!signalInfo.containsKey("addr") && tombstone.signal.hasFaultAddress) {
                signalInfo.put("addr", TombstoneConverter.formatHex(tombstone.signal.faultAddress));
            }

            if (!tombstone.signal.name.isEmpty()) {
                signalInfo.put("name", tombstone.signal.name);
            }

            if (!tombstone.signal.codeName.isEmpty()) {
                signalInfo.put("code_name", tombstone.signal.codeName);
            }
        }

        if (!tombstone.abortMessage.isEmpty()) {
            signalInfo.put("abort_message", tombstone.abortMessage);
        }

        if (!tombstone.causes.isEmpty() && !tombstone.causes.get(0).humanReadable.isEmpty()) {
            signalInfo.put("cause", tombstone.causes.get(0).humanReadable);
        }

        return signalInfo;
    }

    /**
     * Deletes each generation folder under the base folder; a failure on one is logged and the
     * rest are still tried.
     */
    @VisibleForTesting
    static void cleanupCrashDataGenerations(@NonNull Set<Long> generations, @NonNull String baseCrashesFolder) {
        for (long generation : generations) {
            try {
                File generationFolder = new File(baseCrashesFolder, String.valueOf(generation));

                if (generationFolder.isDirectory()) {
                    FileUtils.deleteDirectory(generationFolder);
                }
            } catch (Throwable error) {
                JalvibexLogger.e(TAG, "Failed to clean up crash data for generation " + generation, error);
            }
        }
    }

    /**
     * Creates the flag file when logs are wanted and deletes it otherwise, so the file always
     * matches the latest setting; errors are only logged.
     */
    @VisibleForTesting
    void writeTombstoneLogsFlag(boolean includeTombstoneLogs) {
        File flagFile = new File(mProcessCrashesFolder, PROCESS_TOMBSTONE_LOGS_FLAG_NAME);

        try {
            if (includeTombstoneLogs) {
                if (!flagFile.exists()) {
                    flagFile.createNewFile();
                }
            } else if (flagFile.exists()) {
                flagFile.delete();
            }
        } catch (Throwable error) {
            JalvibexLogger.w(TAG, "Failed to persist tombstone-logs opt-in flag: " + error);
        }
    }

    /**
     * Deletes numerically named generation folders of this process other than the current one;
     * folders with other names are left alone.
     */
    @VisibleForTesting
    void cleanupOwnStaleGenerations(long currentGeneration) {
        File ownProcessFolder = new File(mProcessCrashesFolder);

        if (!ownProcessFolder.isDirectory()) {
            return;
        }

        File[] generationFolders = ownProcessFolder.listFiles(File::isDirectory);

        if (generationFolders == null) {
            return;
        }

        for (File generationFolder : generationFolders) {
            long generation;

            try {
                generation = Long.parseLong(generationFolder.getName());
            } catch (NumberFormatException ignored) {
                continue;
            }

            if (generation == currentGeneration) {
                continue;
            }

            try {
                FileUtils.deleteDirectory(generationFolder);
            } catch (Throwable error) {
                JalvibexLogger.e(TAG, "Failed to clean up stale NDK generation " + generation, error);
            }
        }
    }

    /**
     * Deletes subtrees of dead processes, skipping this process's own, retained ones, and any
     * still holding a marker so unprocessed crashes are not lost.
     */
    @VisibleForTesting
    void cleanupOrphanProcessSubtrees(@NonNull Set<String> retained) {
        File rootFolder = new File(mRootNdkFolder);

        if (!rootFolder.isDirectory()) {
            return;
        }

        File[] subtrees = rootFolder.listFiles(File::isDirectory);

        if (subtrees == null) {
            return;
        }

        String ownProcess = new File(mProcessCrashesFolder).getAbsolutePath();

        for (File subtree : subtrees) {
            String absolutePath = subtree.getAbsolutePath();

            if (absolutePath.equals(ownProcess) || retained.contains(absolutePath)) {
                continue;
            }

            if (new File(subtree, BGS_MARKER_FILE_NAME).exists() ||
                    new File(subtree, BGS_MARKER_FILE_NAME + BGS_MARKER_PROCESSING_SUFFIX).exists()) {
                continue;
            }

            if (isProcessSubtreeOrphaned(subtree)) {
                try {
                    FileUtils.deleteDirectory(subtree);
                } catch (Throwable error) {
                    JalvibexLogger.e(TAG, "Failed to clean up orphan NDK subtree " + subtree.getName(), error);
                }
            }
        }
    }

    /**
     * A subtree is orphaned only when its ".live" file exists and a lock on it can be taken,
     * meaning no live process holds it; any error counts as not orphaned.
     */
    private boolean isProcessSubtreeOrphaned(@NonNull File subtree) {
        File lockFile = new File(subtree, PROCESS_LIVE_LOCK_NAME);

        if (!lockFile.exists()) {
            // NOTE: A subtree without a live-lock is not treated as orphaned
            return false;
        }

        RandomAccessFile stream = null;

        try {
            stream = new RandomAccessFile(lockFile, "rw");
            FileLock lock = stream.getChannel().tryLock();

            // The probe lock is released right away, since only its success matters.
            boolean orphaned = lock != null;

            if (lock != null) {
                try {
                    lock.release();
                } catch (Throwable ignored) {

                }
            }

            return orphaned;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {

                }
            }
        }
    }

    /**
     * Method reference to the static updater; start registers it and stop removes the same
     * instance, so it must stay a single field rather than a new reference per call.
     */
    private final Callback1<Long> mCaptureGenerationListener = JalvibexDetectionCrashNdk::updateCaptureGeneration;
}
