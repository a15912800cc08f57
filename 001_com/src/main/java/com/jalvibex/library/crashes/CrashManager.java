package com.jalvibex.library.crashes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.data.CrashInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Catches the app's uncaught exceptions and hands each, as a crash record, to the listeners on the
 * crashing thread before the previous default handler ends the process. Also holds the crash
 * reports that the native crash handler left from an earlier process.
 */
public final class CrashManager {

    public interface CrashListener {
        void onCrash(CrashInfo crashInfo);
    }

    private final CopyOnWriteArrayList<CrashListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CrashInfo> pendingReports = new ArrayList<>();

    @Nullable
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean handlerInstalled;
    private boolean sendPendingOnLaunch;
    private boolean nativeHandlerEnabled;
    @Nullable
    private String recordingId;
    @Nullable
    private String buildUuid;

    private final Thread.UncaughtExceptionHandler handler = (thread, throwable) -> reportUncaught(thread, throwable, true);

    /**
     * Adds a listener; the first one installs the default uncaught exception handler.
     */
    public synchronized void addListener(@NonNull CrashListener listener) {
        listeners.addIfAbsent(listener);
        if (!handlerInstalled) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
            handlerInstalled = true;
        }
    }

    public void removeListener(@NonNull CrashListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param sendPendingOnLaunch whether reports of earlier processes are sent at this launch
     * @param nativeHandlerEnabled whether the native crash handler writes reports
     */
    public synchronized void configure(boolean sendPendingOnLaunch, boolean nativeHandlerEnabled) {
        this.sendPendingOnLaunch = sendPendingOnLaunch;
        this.nativeHandlerEnabled = nativeHandlerEnabled;
    }

    public synchronized void setRecordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
    }

    public synchronized void setBuildUuid(@Nullable String buildUuid) {
        this.buildUuid = buildUuid;
    }

    public synchronized boolean hasPendingReports() {
        return !pendingReports.isEmpty();
    }

    @NonNull
    public synchronized List<CrashInfo> getPendingReports() {
        return new ArrayList<>(pendingReports);
    }

    public synchronized void clearPendingReports() {
        pendingReports.clear();
    }

    /**
     * Reports an uncaught exception to the listeners. From the installed handler the exception then
     * goes on to the previous default handler, which normally ends the process.
     *
     * @param fromHandler whether the call comes from the installed default handler
     */
    public void reportUncaught(@NonNull Thread thread, @NonNull Throwable throwable, boolean fromHandler) {
        try {
            final CrashInfo crashInfo = CrashInfo.create(thread, throwable, false, null);
            for (CrashListener listener : listeners) {
                listener.onCrash(crashInfo);
            }
        } catch (Throwable ex) {
            // A failing report must not hide the app's own crash.
        } finally {
            final Thread.UncaughtExceptionHandler previous = previousHandler;
            if (fromHandler && previous != null && previous != handler) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
