/*
 * Samples device state (storage, memory, network, display density and CPU usage) into trace
 * events, once a second on a background thread and also on demand. Scheduled polls send each trace
 * straight to the events manager. getEventsState instead runs a manual poll that writes into a
 * kept map, adds the current orientation and returns that map. resume and pause start and cancel
 * the repeating task. Orientation changes are reported separately through updateRotationAngle.
 */
package com.jalvibex.library.events;

import android.content.Context;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CpuInfoHelper;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Generates system traces.
 */
public class SystemTracesGenerator implements EventsCollector {
    private final CpuInfoHelper mCpuInfoHelper;
    private final Object mPollSystemInfoSyncObject = new Object();
    /**
     * Raw CPU counters kept across polls; usage is only computed once this reports itself filled,
     * so it is updated on every poll, scheduled or manual.
     */
    private final CpuInfoHelper.CpuUsageRawData mCpuUsageRawData;
    private final int mProcessPid;
    private static final String sLogTag = SystemTracesGenerator.class.getSimpleName();
    private static final int POLL_SYSTEM_INFO_INTERVAL_SEC = 1;
    /**
     * Filled only by manual polls and addOrientationTrace; the same instance is returned on every
     * getEventsState call, so each call overwrites entries under fixed keys.
     */
    private final HashMap<String, TraceEvent> mTracesState = new HashMap<>();
    private Context mContext;
    /**
     * Null until the first updateRotationAngle call, which is how that call knows to emit a trace
     * but no change event.
     */
    private Orientations mPreviousOrientation;
    private ScheduledFuture mCurrentFuture;
    private ScheduledThreadPoolExecutor mExecutor;

    public SystemTracesGenerator(Context appContext) {
        // One thread means scheduled polls never overlap each other, but a manual poll from
        // getEventsState can run alongside one, hence the lock around CPU sampling.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mCpuInfoHelper = new CpuInfoHelper();
        mCpuUsageRawData = new CpuInfoHelper.CpuUsageRawData();
        mProcessPid = android.os.Process.myPid();
        mContext = appContext;
    }

    @Override
    public synchronized void resume() {
        // Makes a repeated resume a no-op instead of scheduling a second repeating task.
        if (mCurrentFuture != null) {
            return;
        }
        // Poll system info immediately and then in a predefined interval
        mCurrentFuture = mExecutor.scheduleAtFixedRate(
            new Runnable() {
                @Override
                public void run() {
                    pollSystemInfo(false);
                }
            }, 0, POLL_SYSTEM_INFO_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void pause() {
        if (mCurrentFuture == null) {
            return;
        }
        // cancel(false) lets a poll already running finish; clearing the field lets a later resume
        // schedule again.
        mCurrentFuture.cancel(false);
        mCurrentFuture = null;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        pollSystemInfo(true);
        // Orientation here comes from the display metrics, not from sizes passed in, so it
        // reflects the current screen even without any updateRotationAngle call.
        addOrientationTrace(mTracesState);
        return mTracesState;
    }

    /**
     * Update orientation angle.
     *
     * @param width  Width of a screen.
     * @param height Height of a screen.
     */
    public void updateRotationAngle(int width, int height) {
        int newRotationAngle = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getRotationAngle(JalvibexEnvironment.getInstance().getApplication());
        SizeCompat newSize = new SizeCompat(width, height);
        Orientations newOrientation = Orientations.fromAngle(newSize, newRotationAngle);
        // Example: the first call sees a null previous value and adds only the trace. A later call
        // whose orientation differs adds the trace plus an event carrying old and new
        // orientations. A call with the same orientation adds nothing.
        if (mPreviousOrientation != newOrientation) {
            TraceEvent trace = new TraceEvent().withValue(newOrientation.getIntValue());
            JalvibexEnvironment.getInstance().getEventsManager().addSystemTrace("orientation", trace);

            if (mPreviousOrientation != null) {
                // The event reuses the trace's timestamp so the two records line up.
                GeneralEvent e = SystemEvents.UIApplicationStatusBarOrientationUserInfoKey.createOrientationEvent(mPreviousOrientation, newOrientation, trace.timestamp);
                JalvibexEnvironment.getInstance().getEventsManager().addSystemEvent(e, false);
            }

            mPreviousOrientation = newOrientation;
        }
    }

    /**
     * Add orientation trace.
     *
     * @param traces Hash map of traces.
     */
    private void addOrientationTrace(HashMap<String, TraceEvent> traces) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        int newRotationAngle = env.getDeviceInfoProvider().getRotationAngle(env.getApplication());
        DisplayMetrics metrics = env.getDeviceInfoProvider().getDisplayMetrics(env.getApplication());
        Orientations newOrientation = Orientations.fromAngle(new SizeCompat(metrics.widthPixels, metrics.heightPixels), newRotationAngle);
        TraceEvent trace = new TraceEvent().withValue(newOrientation.getIntValue());
        traces.put("orientation", trace);
    }

    /**
     * Poll system info.
     *
     * @param isManualPolling Is manual polling.
     */
    private void pollSystemInfo(boolean isManualPolling) {
        try {
            long currentTimestamp = System.currentTimeMillis();
            DisplayMetrics displayMetrics = this.mContext.getResources().getDisplayMetrics();
            DeviceInfoProvider deviceInfoProvider = JalvibexEnvironment.getInstance().getDeviceInfoProvider();
            // Every trace from one poll shares currentTimestamp, so they read as a single sample.
            TraceEvent traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = deviceInfoProvider.getExternalStorageFreeSizeMb();
            save("sd_card_free", traceWriter, isManualPolling);
            traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = deviceInfoProvider.getExternalStorageSizeMb();
            save("sd_card_total", traceWriter, isManualPolling);
            traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = deviceInfoProvider.getInternalStorageFreeSizeMb();
            save("disk_mem_free", traceWriter, isManualPolling);
            traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = deviceInfoProvider.getFreeMemoryMb(this.mContext);
            save("ram_mem_system_free", traceWriter, isManualPolling);
            traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = deviceInfoProvider.getNetworkStatus(this.mContext).toString();
            save("network", traceWriter, isManualPolling);
            traceWriter = new TraceEvent(currentTimestamp);
            traceWriter.value = displayMetrics.scaledDensity;
            save("scaled_density", traceWriter, isManualPolling);
            CpuInfoHelper.CpuUsageInfo cpuUsageInfo = null;
            // Update and fill are one locked step, so a scheduled and a manual poll cannot
            // interleave reads of the shared raw data.
            synchronized (this.mPollSystemInfoSyncObject) {
                this.mCpuUsageRawData.update(this.mCpuInfoHelper.readSystemStat(), this.mCpuInfoHelper.readProcessStat(this.mProcessPid));
                if (this.mCpuUsageRawData.isFilled()) {
                    cpuUsageInfo = new CpuInfoHelper.CpuUsageInfo();
                    this.mCpuInfoHelper.fillCpuUsageInfo(this.mCpuUsageRawData, cpuUsageInfo);
                }
            }
            if (cpuUsageInfo != null) {
                // Negative usage is skipped, so a poll can emit neither, one or both CPU traces.
                if (cpuUsageInfo.TotalCpuUsage >= 0.0f) {
                    traceWriter = new TraceEvent(currentTimestamp);
                    traceWriter.value = cpuUsageInfo.TotalCpuUsage;
                    save("cpu", traceWriter, isManualPolling);
                }
                if (cpuUsageInfo.ProcessCpuUsage >= 0.0f) {
                    traceWriter = new TraceEvent(currentTimestamp);
                    traceWriter.value = cpuUsageInfo.ProcessCpuUsage;
                    save("app_cpu", traceWriter, isManualPolling);
                }
            }

        } catch (Exception e) {
            // An exception ends the poll at that point; traces already saved stay saved. Catching
            // it keeps scheduleAtFixedRate running, since a task that throws gets no further runs.
            LogWrapper.logException(sLogTag, "pollSystemInfo() failed", e);
        }
    }

    /**
     * Save trace event.
     *
     * @param traceEventKey  Key of trace.
     * @param traceEvent     Value of trace.
     * @param isManualPulling Is track event save manually.
     */
    private void save(String traceEventKey, TraceEvent traceEvent, boolean isManualPulling) {
        // Manual polls only refresh the state map returned by getEventsState; scheduled polls go
        // to the events manager instead.
        if (isManualPulling) {
            this.mTracesState.put(traceEventKey, traceEvent);
        } else {
            JalvibexEnvironment.getInstance().getEventsManager().addSystemTrace(traceEventKey, traceEvent);
        }
    }

}
