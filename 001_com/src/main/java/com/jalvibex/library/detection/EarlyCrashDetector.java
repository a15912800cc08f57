/*
 * Counts crashes that happen shortly after launch and keeps that count in a four-byte marker file
 * in the root data folder, so it survives the process. startWindow opens a window of WINDOW_MS
 * unless the app is already in the foreground. The window closes on a FOREGROUND state change, on
 * an explicit closeWindow, or lazily when isWindowOpen finds the time used up. Closing deletes the
 * marker on the storage thread, which resets the count. While the count is positive,
 * reportIfEarlyCrash forces synchronous report processing on the next start.
 */
package com.jalvibex.library.detection;

import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.NumberUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class EarlyCrashDetector {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully built instance.
     */
    private static volatile EarlyCrashDetector instance;

    /**
     * Written before windowOpen is set to true, so a reader that sees the open flag also sees this
     * start time.
     */
    private volatile long windowStartMillis;
    /**
     * Only the caller whose compareAndSet flips this from true to false removes the listener and
     * deletes the marker.
     */
    private final AtomicBoolean windowOpen = new AtomicBoolean(false);

    /**
     * Kept in a field so that removeListener receives the same reference that addListener
     * registered.
     */
    private final JalvibexTrackerApplication.ApplicationStateChangeListener foregroundListener = this::onAppStateChanged;

    static EarlyCrashDetector getInstance() {
        if (instance == null) {
            synchronized (EarlyCrashDetector.class) {
                if (instance == null) {
                    instance = new EarlyCrashDetector();
                }
            }
        }
        return instance;
    }

    private EarlyCrashDetector() {}

    private void onAppStateChanged(JalvibexTrackerApplication.ApplicationState newState) {
        if (newState == JalvibexTrackerApplication.ApplicationState.FOREGROUND) {
            closeWindow();
        }
    }

    /**
     * Resolved on each call from the current root data folder rather than cached.
     */
    private File markerFile() {
        return new File(JalvibexFileStorageInfo.getInstance().getRootDataFolderPath(), MARKER_NAME);
    }

    /**
     * Queued on the storage thread; a marker that does not exist is fine, and only a failed delete
     * of an existing file is logged.
     */
    private void deleteMarkerAsync() {
        JalvibexHandlerWrapper.runOnStorageThread(() -> {
            File file = markerFile();
            if (file.exists() && !file.delete()) {
                JalvibexLogger.w(TAG, "Failed to delete early crash marker file");
            }
        });
    }

    /**
     * Does not reset the count; only closeWindow does that by deleting the marker. Example: a
     * marker holding 2 logs, calls synchronizeNow and returns true, while no marker returns false.
     */
    boolean reportIfEarlyCrash() {
        int count = readConsecutiveCount();
        if (count <= 0) {
            return false;
        }
        JalvibexLogger.w(TAG, "Early crash detected (consecutive count: " + count + "). Running synchronous report processing.");
        JalvibexIssueReportingCoordinator.getInstance().synchronizeNow();
        return true;
    }

    /**
     * If the app is already in the foreground, the launch is treated as finished: the marker is
     * deleted and no window opens.
     */
    void startWindow() {
        if (JalvibexTrackerApplication.getInstance().isForeground()) {
            deleteMarkerAsync();
            return;
        }
        this.windowStartMillis = TimeUtils.monotonicWallTimeMillis();
        this.windowOpen.set(true);
        JalvibexTrackerApplication.getInstance().addListener(foregroundListener);
    }

    /**
     * Synchronized so that concurrent calls on this instance do not lose an increment in the
     * read-then-write. Example: no marker reads 0 and writes 1, and a marker holding 1 becomes 2.
     */
    synchronized void recordEarlyCrash() {
        int count = readConsecutiveCount();
        writeConsecutiveCount(count + 1);
    }

    /**
     * Calls made before startWindow, or after another close, fail the compareAndSet and do
     * nothing.
     */
    void closeWindow() {
        if (!this.windowOpen.compareAndSet(true, false)) {
            return;
        }
        JalvibexTrackerApplication.getInstance().removeListener(foregroundListener);
        deleteMarkerAsync();
        JalvibexLogger.i(TAG, "Early window closed — app launched successfully.");
    }

    /**
     * There is no timer, so expiry is noticed only here. Example: a start at 1000 ms reads as open
     * at 5999 ms, but at 6000 ms the elapsed 5000 is not below WINDOW_MS, so the window closes and
     * false is returned.
     */
    boolean isWindowOpen() {
        if (!this.windowOpen.get()) {
            return false;
        }
        long elapsed = TimeUtils.monotonicWallTimeMillis() - this.windowStartMillis;
        if (elapsed >= WINDOW_MS) {
            closeWindow();
            return false;
        }
        // Read again because a concurrent closeWindow may have cleared the flag after the first
        // check.
        return this.windowOpen.get();
    }

    int readConsecutiveCount() {
        File file = markerFile();
        try (FileInputStream fin = FileUtils.openInputStreamIfExists(file)) {
            if (fin == null) return NO_RECORDED_EARLY_CRASHES_COUNT;
            byte[] buf = new byte[4];
            // A missing file, a short read or an IOException all give
            // NO_RECORDED_EARLY_CRASHES_COUNT, which reportIfEarlyCrash treats as no early crash.
            if (fin.read(buf) < 4) return NO_RECORDED_EARLY_CRASHES_COUNT;
            return NumberUtils.bytesToInt(buf);
        } catch (IOException e) {
            JalvibexLogger.e(TAG, "Failed to read early crash marker", e);
            return NO_RECORDED_EARLY_CRASHES_COUNT;
        }
    }

    void writeConsecutiveCount(int count) {
        File file = markerFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // Overwrites the whole file. sync forces the bytes to the device so that the count
        // survives if the process dies right after, which can happen when this runs during
        // synchronous crash reporting.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(NumberUtils.intToBytes(count));
            fos.getFD().sync();
        } catch (IOException e) {
            JalvibexLogger.e(TAG, "Failed to write early crash marker", e);
        }
    }

    private static final String TAG = "EarlyCrashDetector";
    /**
     * Package-visible because the coordinator compares launch times against it.
     */
    static final long WINDOW_MS = 5000L;
    private static final String MARKER_NAME = "early_crash.marker";
    private static final int NO_RECORDED_EARLY_CRASHES_COUNT = 0;
}
