/*
 * Collects device and process readings, among them orientation, network and carrier, storage,
 * memory, CPU, charging, multi-window and thermal state, in two ways. onStart schedules
 * pollSystemInfo(false) at a fixed rate on a one-thread executor, and each live pass sends changed
 * or periodic readings to JalvibexCore's event recorder as system traces; onStop cancels that
 * schedule. getExtras instead runs pollSystemInfo(true) on the caller's thread, which routes each
 * reading into pendingEvents, adds an orientation computed from the screen size, and returns a
 * copy. Orientation also arrives through a WindowTracker listener, and recordOrientation, shared
 * by all paths, records only when the value changes.
 */
package com.jalvibex.library;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Size;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SystemInfoCollector implements ExtrasHolder {
    private final static String TAG = "M2";

    /**
     * One worker thread, so scheduled passes never overlap each other; getExtras still runs on its
     * caller's thread alongside them.
     */
    private ScheduledThreadPoolExecutor executor         = new ScheduledThreadPoolExecutor(1);
    /**
     * Non-null while a fixed-rate poll is scheduled; onStart checks it to avoid scheduling twice.
     */
    private ScheduledFuture             pollTask;
    /**
     * Filled only when pollSystemInfo runs with forSnapshot true; getExtras clears it before each
     * snapshot.
     */
    private final HashMap                      pendingEvents = new HashMap<>();
    private       Context                      context;
    /**
     * Guards cpuTracker and cpuWindow, which both the poll thread and a getExtras caller update.
     */
    private final Object                       lock      = new Object();
    /**
     * Counts live ticks; when not recording, only every tenth tick goes past the orientation
     * check.
     */
    private       int                          pollCounter;
    /**
     * Counts passes that reach the full readings, live or snapshot, and decides when sensors and
     * carrier info are refreshed.
     */
    private       int                          slowPollCounter;
    private final CpuUsageTracker              cpuTracker  = new CpuUsageTracker();
    /**
     * Accumulates the readings passed to record; usage is computed only once isValid accepts them.
     */
    private final CpuUsageTracker.CpuSample cpuWindow   = new CpuUsageTracker.CpuSample();
    private final int                          pid;
    /**
     * Status from the previous live pass; between carrier passes the network is recorded only when
     * the status differs from it.
     */
    private       NetworkStatus                lastNetworkStatus;

    public SystemInfoCollector(Context context) {
        pid = android.os.Process.myPid();
        this.context = context;

        // Registers a listener under this collector, so WindowTracker orientation changes pass the
        // same change check as the poll.
        WindowTracker.getInstance().putValue(this, new WindowTracker.TrackerListener() {
            @Override
            public void onOrientationChanged(DeviceOrientation orientation) {
                recordOrientation(orientation);
            }
        });
    }

    /**
     * Last orientation recorded; volatile because the listener, the poll thread and getExtras read
     * or write it. null means nothing is recorded yet, so the next orientation counts as a change.
     */
    private volatile DeviceOrientation orientation;

    private void recordOrientation(DeviceOrientation newOrientation) {
        final JalvibexCore sdkContext = JalvibexCore.getInstance();
        if (orientation != newOrientation) {
            TraceEvent orientationEvent = new TraceEvent().withValue(newOrientation.getValue());
            sdkContext.getEventRecorder().addSystemTrace("orientation", orientationEvent);

            // A transition event needs both ends, so the first orientation after start or after a
            // snapshot reset gets only the trace, and the transition reuses the trace's timestamp.
            if (orientation != null) {
                GeneralEvent event = SystemEvent.UIApplicationStatusBarOrientationUserInfoKey.createTransitionEvent(orientation, newOrientation, orientationEvent.timestamp);
                sdkContext.getEventRecorder().addSystemGeneralEvent(event, false);
            }

            orientation = newOrientation;
        }
    }

    /** The orientation of a screen of the given size at the current rotation. */
    public void updateRotationAngle(int width, int height) {
        // Records only if the computed orientation differs from the last one.
        recordOrientation(DeviceOrientation.fromSizeAndAngle(width, height, DeviceInfoProvider.getInstance().getRotation()));
    }

    /**
     * Uses the provider's screen size, not DisplayMetrics as the live poll does; a snapshot pass
     * never records orientation itself, so this is its only source.
     */
    private void putOrientationSnapshot(HashMap events) {
        final int angle = DeviceInfoProvider.getInstance().getRotation();
        final Size screenSize = DeviceInfoProvider.getInstance().getScreenSize();
        final DeviceOrientation currentOrientation = DeviceOrientation.fromSizeAndAngle(screenSize.getWidth(), screenSize.getHeight(), angle);

        events.put("orientation", new TraceEvent().withValue(currentOrientation.getValue()));
        // Reset so the next poll records the orientation again
        orientation = null;
    }

    /**
     * One pass stamps its readings with a shared timestamp; forSnapshot sends them to
     * pendingEvents instead of the recorder and skips the live-only tick counter, orientation
     * check and network change tracking.
     */
    private void pollSystemInfo(boolean forSnapshot) {
        try {
            long timestamp = System.currentTimeMillis();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final DeviceInfoProvider infoProvider = DeviceInfoProvider.getInstance();
            AppContextProvider.getApplication();
            TraceEvent traceEvent;

            if (!forSnapshot) {
                // Example: started while not recording, the period is 100 ms, so orientation is
                // checked every 100 ms but the rest runs on ticks 10, 20, 30, about once a second;
                // while recording every tick continues.
                pollCounter = nextCounter(pollCounter);
                final int angle = infoProvider.getRotation();
                final DeviceOrientation currentOrientation = DeviceOrientation.fromSizeAndAngle(metrics.widthPixels, metrics.heightPixels, angle);
                recordOrientation(currentOrientation);

                if (pollCounter % 10 != 0 && !JalvibexCore.getInstance().isRecording()) {
                    return;
                }
            }

            // Snapshots advance this counter too, so a getExtras call shifts when the next live
            // sensor refresh or carrier pass falls.
            slowPollCounter = nextCounter(slowPollCounter);

            boolean isRecording = JalvibexCore.getInstance().isRecording();

            // Sensor refresh cadence in full passes: every 60th while recording, every 20th
            // otherwise, e.g. passes 20, 40 and 60 when not recording.
            if (isRecording && slowPollCounter % 60 == 0) {
                infoProvider.refreshSensors();
            } else if (!isRecording && slowPollCounter % 20 == 0) {
                infoProvider.refreshSensors();
            }

            NetworkStatus status = infoProvider.getNetworkStatus();

            // Network plus carrier is recorded on every 30th pass or on a snapshot. Otherwise only
            // network is recorded, and only when the status changed since the last live pass.
            if (slowPollCounter % 30 == 0 || forSnapshot) {
                recordNetwork(infoProvider, forSnapshot, true);
            } else if (status != lastNetworkStatus) {
                recordNetwork(infoProvider, forSnapshot, false);
            }

            // Snapshots leave it unchanged, so a change first seen by a snapshot is still recorded
            // by the next live pass.
            if (!forSnapshot) {
                lastNetworkStatus = status;
            }

            boolean mediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            boolean mediaRemovable = Environment.isExternalStorageRemovable();

            // When FeatureFlags.isEnabled() returns true, the SD card, charging and bluetooth
            // readings are all skipped.
            if (!FeatureFlags.isEnabled()) {
                // SD card figures need external storage that is both mounted and removable.
                if (mediaMounted && mediaRemovable) {
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = infoProvider.getSdCardFree();
                    addEvent("sd_card_free", traceEvent, forSnapshot);
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = infoProvider.getSdCardTotal();
                    addEvent("sd_card_total", traceEvent, forSnapshot);
                }

                DeviceInfoProvider.BatteryStatus chargingState = infoProvider.getChargingState();
                traceEvent = new TraceEvent(timestamp);
                traceEvent.value = chargingState.getValue();
                addEvent("charging", traceEvent, forSnapshot);

                DeviceInfoProvider.BluetoothState bluetoothState = infoProvider.getBluetoothState();
                if (bluetoothState != null) {
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = bluetoothState.toString();
                    addEvent("bluetooth", traceEvent, forSnapshot);
                }
            }

            traceEvent = new TraceEvent(timestamp);
            traceEvent.value = infoProvider.getDiskFree();
            addEvent("disk_mem_free", traceEvent, forSnapshot);
            traceEvent = new TraceEvent(timestamp);
            traceEvent.value = infoProvider.getDiskTotal();
            addEvent("disk_mem_total", traceEvent, forSnapshot);

            ActivityManager.MemoryInfo memoryInfo = infoProvider.getMemoryInfo();
            if (memoryInfo != null) {
                // totalMem is in bytes; dividing twice by 1024 gives MiB before the int cast, e.g.
                // 4294967296 bytes becomes 4096. A total of 0 skips both RAM readings.
                int totalMem = (int) (memoryInfo.totalMem / 1024 / 1024);
                if (totalMem != 0) {
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = totalMem;
                    addEvent("ram_mem_total", traceEvent, forSnapshot);

                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = (int) (memoryInfo.availMem / 1024 / 1024);
                    addEvent("ram_mem_system_free", traceEvent, forSnapshot);
                }
            }

            traceEvent = new TraceEvent(timestamp);
            traceEvent.value = metrics.scaledDensity;
            addEvent("scaled_density", traceEvent, forSnapshot);

            CpuUsageTracker.CpuUsage result = null;
            // record and update stay under one lock because getExtras can run this method on
            // another thread during a live pass.
            synchronized (lock) {
                cpuWindow.record(cpuTracker.readProcStat(), cpuTracker.readProcessStat(pid));
                // Nothing is reported until cpuWindow.isValid() accepts the readings; negative
                // usage values below are dropped as well.
                if (cpuWindow.isValid()) {
                    result = new CpuUsageTracker.CpuUsage();
                    cpuTracker.update(cpuWindow, result);
                }
            }

            if (result != null) {
                if (result.systemUsage >= 0) {
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = result.systemUsage;
                    addEvent("cpu", traceEvent, forSnapshot);
                }

                if (result.processUsage >= 0) {
                    traceEvent = new TraceEvent(timestamp);
                    traceEvent.value = result.processUsage;
                    addEvent("app_cpu", traceEvent, forSnapshot);
                }
            }

            int sdkLevel = Build.VERSION.SDK_INT;

            // Multi-window mode needs API 24 (N) and thermal status needs API 29 (Q).
            if (sdkLevel >= Build.VERSION_CODES.N) {
                traceEvent = new TraceEvent(timestamp);
                traceEvent.value = WindowTracker.getInstance().getCurrentMultiWindowMode().toString();
                addEvent("multi_window_mode", traceEvent, forSnapshot);
            }

            if (sdkLevel >= Build.VERSION_CODES.Q) {
                traceEvent = new TraceEvent(timestamp);
                traceEvent.value = DeviceInfoProvider.getInstance().getThermalStatus().toIntValue();
                addEvent("thermal_state", traceEvent, forSnapshot);
            }

            // Battery level is reported only in snapshots.
            if (forSnapshot) {
                traceEvent = new TraceEvent(timestamp);
                traceEvent.value = infoProvider.getBatteryLevel();
                addEvent("battery", traceEvent, forSnapshot);
            }
        } catch (Exception e) {
            Logger.logError(TAG, "pollSystemInfo() failed", e);
        } catch (OutOfMemoryError error) {
            Logger.logError(TAG, "pollSystemInfo() failed", error);
        }
    }

    /**
     * Records the current network, redacted unless sensitive data is allowed; with recordCarrier
     * it also records cellular info, under a new timestamp taken here rather than the pass's.
     */
    private void recordNetwork(DeviceInfoProvider infoProvider, boolean forSnapshot, boolean recordCarrier) {
        final long timestamp = System.currentTimeMillis();
        TraceEvent traceEvent;
        traceEvent = new TraceEvent(timestamp);
        boolean sensitiveDataAllowed = JalvibexCore.getInstance().getSettings().isSensitiveDataAllowed();
        GeneralNetworkInfo networkInfo = infoProvider.getNetworkInfo();
        if (!sensitiveDataAllowed) {
            NetworkInfoRedactor.redact(networkInfo);
        }
        traceEvent.value = networkInfo;
        // valueForListener carries only the network type text, while value holds the full,
        // possibly redacted, info.
        traceEvent.valueForListener = networkInfo.Type.toString();
        addEvent("network", traceEvent, forSnapshot);

        if (!recordCarrier) {
            return;
        }

        // Refresh carrier info as well.
        traceEvent = new TraceEvent(timestamp);
        List<CellularNetworkInfo> cellularInfo = ArrayUtils.nullIfEmpty(infoProvider.getCellularInfo());
        if (!sensitiveDataAllowed && cellularInfo != null) {
            for (CellularNetworkInfo info : cellularInfo) {
                NetworkInfoRedactor.redactCellular(info);
            }
        }
        // A single entry is stored unwrapped and several as the list; a null or empty list becomes
        // the placeholder below.
        traceEvent.value = cellularInfo != null && cellularInfo.size() == 1 ? cellularInfo.get(0) : cellularInfo;
        if (traceEvent.value == null) {
            // Placeholder entry when no carrier info is available
            traceEvent.value = new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
        }
        addEvent("carrier", traceEvent, forSnapshot);
    }

    /**
     * Snapshot mode collects into pendingEvents; live mode sends each reading straight to the
     * event recorder as a system trace.
     */
    private void addEvent(String eventName, TraceEvent event2, boolean forSnapshot) {
        if (forSnapshot) {
            // A later value under the same name replaces the earlier one. getExtras returns
            // a copy of this map.
            pendingEvents.put(eventName, event2);
        } else {
            JalvibexCore.getInstance().getEventRecorder().addSystemTrace(eventName, event2);
        }
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative value, which would
     * give negative remainders in the % checks; 0 is a multiple of every divisor, so the wrap pass
     * counts as a full, sensor and carrier pass.
     */
    private static int nextCounter(int value) {
        if (value == Integer.MAX_VALUE) {
            return 0;
        }

        return value+1;
    }

    @Override
    public void onStart() {
        // A second onStart while a poll is scheduled does nothing.
        if (pollTask != null) {
            return;
        }

        // The period is fixed when scheduled: 1000 ms if recording at that moment, 100 ms
        // otherwise; a later change in recording state keeps the old period until onStop and
        // onStart. The first pass runs at once.
        pollTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollSystemInfo(false);
            }
        }, 0, JalvibexCore.getInstance().isRecording() ? 1000 : 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onStop() {
        final Future task = pollTask;

        if (task == null) {
            return;
        }

        // cancel(false) lets a pass already running finish; clearing pollTask lets a later onStart
        // schedule again on the same executor.
        task.cancel(false);
        pollTask = null;
    }

    @Override
    public HashMap getExtras() {
        // Cleared first so entries from an earlier snapshot don't carry over, e.g. SD card values
        // after storage is unmounted.
        pendingEvents.clear();
        pollSystemInfo(true);
        putOrientationSnapshot(pendingEvents);
        return new HashMap<>(pendingEvents);
    }
}
