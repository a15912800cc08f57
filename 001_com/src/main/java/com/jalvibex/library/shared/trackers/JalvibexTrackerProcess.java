package com.jalvibex.library.shared.trackers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.shared.util.RuntimeUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public final class JalvibexTrackerProcess extends JalvibexTrackerBase<JalvibexTrackerProcess.ProcessStatsListener> {
    private static final String TAG = "JalvibexTrackerProcess";

    /**
     * Single-element array because getProcessMemoryInfo takes an int[]; index 0 is always this
     * process.
     */
    private final int[] pids = new int[] { android.os.Process.myPid() };
    private final CpuInfoHelper cpuInfo = new CpuInfoHelper();
    private final CpuInfoHelper.CpuUsageRawData rawCpuUsage = new CpuInfoHelper.CpuUsageRawData();
    private final CpuInfoHelper.CpuUsageInfo cpuUsageInfo = new CpuInfoHelper.CpuUsageInfo();
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * One shared instance, updated in place each tick and handed to every listener. A listener
     * that keeps values across ticks must copy them.
     */
    private final ProcessStats processStats = new ProcessStats(pids[0]);

    private Boolean lowRamDevice = null;
    private volatile ActivityManager activityManager;

    private JalvibexHandlerWrapper.ScheduledTask scheduledTask;

    private static volatile JalvibexTrackerProcess instance;

    /**
     *  Management counter that increments with each tick
     */
    private int tickCount = -1;

    /**
     * A unit of information about process memory and CPU stats
     */
    public static final class ProcessStats {
        final int pid;

        int cpuCount;
        float totalCpuUsage;
        float[] cpuUsagePerCore;
        float processCpuUsage;
        boolean lowMemory;
        long totalMem;
        long availMem;
        long advertisedMem; // Android 14+
        long heapSize;
        long heapFree;
        long nativeHeapSize;
        long nativeHeapFree;
        long procTotal;
        long procDalvik;
        long procNative;
        long procOther;

        ProcessStats(int pid) {
            this.pid = pid;

            int coresCount = Runtime.getRuntime().availableProcessors();
            this.cpuCount = coresCount;
            this.cpuUsagePerCore = new float[coresCount];
            Arrays.fill(this.cpuUsagePerCore, -1.0F);
        }

        public int getPid() {
            return pid;
        }

        public int getCpuCount() {
            return cpuCount;
        }

        /**
         * Total CPU usage in percent (0-100).
         * <br>
         * Returns -1.0 if the value could not be computed.
         *
         * @return CPU usage in percent (0-100), or -1.0 if unavailable
         */
        public float getTotalCpuUsage() {
            return totalCpuUsage;
        }

        /**
         * Per-core CPU usage.
         * Array length equals {@code Runtime.getRuntime().availableProcessors()}.
         * Entries are {@code -1.0f} when the value is unknown.
         *
         * @return per-core usage values
         */
        public float[] getCpuUsagePerCore() {
            return cpuUsagePerCore;
        }

        /**
         * Current process CPU usage in percent (0-100).
         * <br>
         * Returns -1.0 if the value could not be computed.
         *
         * @return CPU usage in percent (0-100), or -1.0 if unavailable
         */
        public float getProcessCpuUsage() {
            return processCpuUsage;
        }

        /**
         * Whether the system is running low on memory.
         * Reads {@code ActivityManager.MemoryInfo.lowMemory}
         *
         * @return true if low memory mode is active
         */
        public boolean isLowMemory() {
            return lowMemory;
        }

        /**
         * Advertised system RAM visible to this app.
         * On Android 14+ (SDK 34), reads {@code ActivityManager.MemoryInfo.advertisedMem},
         * otherwise falls back to {@code totalMem}.
         *
         * @return advertised system memory in bytes
         */
        public long getSystemAdvertisedMemory() {
            return advertisedMem;
        }

        /**
         * Total physical system RAM.
         * Reads {@code ActivityManager.MemoryInfo.totalMem}.
         *
         * @return total system memory in bytes
         */
        public long getSystemTotalMemory() {
            return totalMem;
        }

        /**
         * Currently available system RAM.
         * Reads {@code ActivityManager.MemoryInfo.availMem}.
         *
         * @return available system memory in bytes
         */
        public long getSystemAvailableMemory() {
            return availMem;
        }

        /**
         * Currently used system RAM. Derived as {@code totalMem - availMem}.
         *
         * @return used system memory in bytes
         */
        public long getUsedMemory() {
            return totalMem - availMem;
        }

        /**
         * Maximum Dalvik/ART heap size for this process.
         * Reads {@code Runtime.maxMemory()}.
         *
         * @return Dalvik heap size in bytes
         */
        public long getHeapSize() {
            return heapSize;
        }

        /**
         * Space still available in the Dalvik/ART heap before reaching its maximum.
         * Derived as {@code Runtime.maxMemory() - (Runtime.totalMemory() - Runtime.freeMemory())}.
         *
         * @return free Dalvik heap memory in bytes
         */
        public long getHeapFree() {
            return heapFree;
        }

        /**
         * Currently used Dalvik/ART heap memory.
         * Derived as {@code heapSize - heapFree}.
         *
         * @return used Dalvik heap memory in bytes
         */
        public long getHeapUsed() {
            return heapSize - heapFree;
        }

        /**
         * Total native heap size for this process.
         * Reads {@code Debug.getNativeHeapSize()}.
         *
         * @return native heap size in bytes
         */
        public long getNativeHeapSize() {
            return nativeHeapSize;
        }

        /**
         * Free space in the native heap.
         * Reads {@code Debug.getNativeHeapFreeSize()}.
         *
         * @return free native heap memory in bytes
         */
        public long getNativeHeapFree() {
            return nativeHeapFree;
        }

        /**
         * Currently used native heap memory.
         * Derived as {@code nativeHeapSize - nativeHeapFree}.
         *
         * @return used native heap memory in bytes
         */
        public long getNativeHeapUsed() {
            return nativeHeapSize - nativeHeapFree;
        }

        /**
         * Native (PSS) memory used by this process.
         * Sourced from {@code Debug.MemoryInfo.nativePss}.
         *
         * @return PSS native memory in bytes
         */
        public long getProcNative() {
            return procNative;
        }

        /**
         * Dalvik/ART PSS memory used by this process.
         * Sourced from {@code Debug.MemoryInfo.dalvikPss}.
         *
         * @return PSS Dalvik memory in bytes
         */
        public long getProcDalvik() {
            return procDalvik;
        }

        /**
         * Other PSS memory consumed by this process
         * Reads {@code Debug.MemoryInfo.otherPss}.
         *
         * @return PSS other memory in bytes
         */
        public long getProcOther() {
            return procOther;
        }

        /**
         * Total PSS memory used by this process.
         * Reads {@code Debug.MemoryInfo.getTotalPss()}.
         *
         * @return total PSS memory in bytes
         */
        public long getProcTotal() {
            return procTotal;
        }
    }

    /**
     * CPU usage information provider
     */
    private final static class CpuInfoHelper {
        private static final String TAG = "CpuInfoHelper";

        /**
         * OS ticks per second divided by 1000, stored as float to avoid integer division.
         * Calculated only once.
         */
        private final float ticksPerMillisecond;

        /**
         * Number of cpu cores
         */
        private final int cpuCount;

        private final String[] cpuFreqPaths;

        // Per-core values, all start as -1
        private final long[] currentCoreStats;
        private final long[] previousCoreStats;
        private final long[] minCoreStats;
        private final long[] maxCoreStats;
        private final ArrayList history = new ArrayList();

        public CpuInfoHelper() {
            this.cpuCount = this.cpuCount();
            // For example, 100 ticks/s gives 0.1 ticks per millisecond,
            // which computeTotalTicks multiplies by elapsed milliseconds.
            this.ticksPerMillisecond = (float)this.ticksPerSecond() / TimeUtils.MILLISECONDS_IN_SECOND;
            this.cpuFreqPaths = new String[this.cpuCount];

            int i;
            for(i = 0; i < this.cpuCount; ++i) {
                this.cpuFreqPaths[i] = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/stats/time_in_state";
            }

            this.currentCoreStats = new long[this.cpuCount];
            this.previousCoreStats = new long[this.cpuCount];
            this.minCoreStats = new long[this.cpuCount];
            this.maxCoreStats = new long[this.cpuCount];

            for(i = 0; i < this.cpuCount; ++i) {
                this.currentCoreStats[i] = -1L;
                this.previousCoreStats[i] = -1L;
                this.minCoreStats[i] = -1L;
                this.maxCoreStats[i] = -1L;
            }
        }

        private int cpuCount() {
            int count = 1;
            try {
                return Runtime.getRuntime().availableProcessors();
            } catch (Throwable ignore) {
                return count;
            }
        }

        private long ticksPerSecond() {
            Long result = null;
            try {
                // Instant apps skip the native lookup and fall through to the 100 ticks/s default.
                if (!JalvibexTrackerApplication.getInstance().isInstantApp()) {
                    result = RuntimeUtils.getTicksPerSecondSafe();
                }
            } catch (Throwable ignore) { }

            if (result != null) {
                return result;
            } else {
                JalvibexLogger.w(TAG, "Failed to get ticks per second from native library.");
                return 100L;
            }
        }

        // Returns the first line of /proc/stat
        public String readTotalStat() {
            // Not read on API 26 and above
            if (Build.VERSION.SDK_INT >= 26) {
                return null;
            }

            String result = null;
            RandomAccessFile in = null;

            try {
                in = new RandomAccessFile("/proc/stat", "r");

                result = in.readLine();
            } catch (IOException ex) {
                JalvibexLogger.e(TAG, "", ex);
                result = null;
            } finally {
                IOUtils.closeSilently(in);
            }

            return result;
        }

        // Calculates the total CPU usage between two samples of readTotalStat() results
        public float totalCpuUsage(String st1, String st2) {
            // idle1/idle2 hold field 4 (the idle column), while active1/active2 hold the non-idle
            // sum from activeTicks. The ratio below is therefore busy ticks over all ticks. For
            // example, busy +30 and idle +70 gives 30%.
            long idle1 = this.parseField(st1, 4);
            long active1 = this.activeTicks(st1);
            long idle2 = this.parseField(st2, 4);
            long active2 = this.activeTicks(st2);
            float usage = -1.0F;
            // Any -1 means a sample was missing or unparseable, so the whole result is -1.
            if (idle1 >= 0L && active1 >= 0L && idle2 >= 0L && active2 >= 0L) {
                long total1 = active1 + idle1;
                long total2 = active2 + idle2;
                // Requires the counters to move forward. Equal or reversed samples (reboot,
                // counter reset) give -1 instead of dividing by zero.
                if (total2 > total1 && active2 >= active1) {
                    usage = (float)(active2 - active1) / (float)(total2 - total1) * 100.0F;
                }

                return usage;
            } else {
                return -1.0F;
            }
        }

        public long activeTicks(String st) {
            int field = 1;
            long ticks = 0L;

            try {
                // Field 0 is the "cpu" label, so counting starts at 1. Field 4 is skipped because
                // it is the idle column.
                for(int fields = this.countFields(st); field <= fields; ++field) {
                    if (field != 4) {
                        ticks += this.parseField(st, field);
                    }
                }

                return ticks;
            } catch (NumberFormatException ex) {
                JalvibexLogger.e(TAG, "", ex);
                return -1L;
            }
        }

        public long idleTicks(String st) {
            try {
                return this.parseField(st, 4);
            } catch (NumberFormatException ex) {
                JalvibexLogger.e(TAG, "", ex);
                return -1L;
            }
        }

        public String readProcessStat(int pid) {
            try (RandomAccessFile in = new RandomAccessFile("/proc/" + pid + "/stat", "r")) {
                return in.readLine();
            } catch (Throwable ex) {
                JalvibexLogger.e(TAG, "", ex);
                return null;
            }
        }

        public float processCpuUsage(String st1, String st2, long ticks) {
            try {
                // Zero-based fields 13 and 14 of /proc/<pid>/stat are utime and stime, in clock
                // ticks.
                long ticks1 = this.parseField(st1, 13) + this.parseField(st1, 14);
                long ticks2 = this.parseField(st2, 13) + this.parseField(st2, 14);
                float usage = -1.0F;
                // The divisor is the tick budget across all cores, so 100% means every core busy.
                // For example, 50 process ticks over an 800-tick budget gives 6.25%.
                if (ticks1 >= 0L && ticks2 >= ticks1 && ticks > 0L) {
                    usage = (float)(ticks2 - ticks1) * 100.0F / (float)ticks;
                }

                return usage;
            } catch (Throwable ex) {
                JalvibexLogger.e(TAG, "", ex);
                return -1.0F;
            }
        }

        /**
         * Counts whitespace-to-non-whitespace transitions and ignores trailing whitespace, so the
         * leading label is not counted. For example, "cpu  10 20" gives 2. Null gives 0.
         */
        int countFields(String str) {
            if (str == null) {
                return 0;
            } else {
                int fieldCount = 0;
                int i = 0;

                for(int length = str.length(); i < length; ++i) {
                    char first = str.charAt(i);
                    char second;
                    if (i < length - 1) {
                        second = str.charAt(i + 1);
                    } else {
                        second = 0;
                    }

                    if ((first == ' ' || first == '\t') && second != ' ' && second != '\t') {
                        if (second == 0) {
                            break;
                        }
                        ++fieldCount;
                    }
                }

                return fieldCount;
            }
        }

        /**
         * Zero-based field index, where runs of spaces or tabs separate fields. Returns -1 for
         * null input or a too-short line. Throws NumberFormatException if the field is not
         * numeric, including field 0 on /proc/stat.
         */
        long parseField(String st, int field) {
            if (st == null) {
                return -1L;
            } else {
                int fieldCount = 0;
                int fieldStart = 0;
                int fieldEnd = 0;

                for(int i = 0; i < st.length(); ++i) {
                    char ch = st.charAt(i);
                    char next = 0;
                    if (i < st.length() - 1) {
                        next = st.charAt(i + 1);
                    }

                    if (ch != ' ' && ch != '\t') {
                        fieldEnd = i + 1;
                        if (i == st.length() - 1) {
                            // Counts the final field when the line does not end in whitespace, so
                            // the last field can still be found.
                            ++fieldCount;
                        }
                    } else if (next != ' ' && next != '\t') {
                        ++fieldCount;
                        // Stops on reaching the start of the field after the requested one,
                        // leaving fieldStart and fieldEnd on the requested field.
                        if (fieldCount > field) {
                            break;
                        }

                        fieldStart = i + 1;
                    }
                }

                if (fieldCount - 1 < field) {
                    return -1L;
                } else {
                    return Long.parseLong(st.substring(fieldStart, fieldEnd));
                }
            }
        }

        private long computeTotalTicks(CpuUsageRawData rawData) {
            if ((rawData.totalStart != null) && (rawData.totalEnd != null)) {
                long active1 = this.activeTicks(rawData.totalStart);
                long idle1 = this.idleTicks(rawData.totalStart);
                long active2 = this.activeTicks(rawData.totalEnd);
                long idle2 = this.idleTicks(rawData.totalEnd);

                // The elapsed ticks between the two /proc/stat samples, summed over all cores.
                return idle2 + active2 - active1 - idle1;
            } else {
                // Wall-time estimate of the all-core tick budget. For example, 8 cores × 0.1
                // ticks/ms × 1000 ms = 800 ticks.
                return Math.round(cpuCount * this.ticksPerMillisecond * (rawData.endTimestamp - rawData.startTimestamp));
            }
        }

        public void computeUsage(CpuUsageRawData cpuUsageRawData, CpuUsageInfo resultInfo) {
            if ((cpuUsageRawData.totalEnd != null) && (cpuUsageRawData.totalStart != null)) {
                try {
                    resultInfo.totalCpuUsage = totalCpuUsage(cpuUsageRawData.totalStart, cpuUsageRawData.totalEnd);
                } catch (Throwable ex) {
                    resultInfo.totalCpuUsage = -1;
                }
            } else {
                resultInfo.totalCpuUsage = cpuUsageRawData.totalCpuUsage;
            }

            try {
                long totalTicks = computeTotalTicks(cpuUsageRawData);
                resultInfo.processCpuUsage = processCpuUsage(cpuUsageRawData.processStart, cpuUsageRawData.processEnd, totalTicks);
            } catch (Throwable ex) {
                resultInfo.processCpuUsage = -1;
            }
        }

        public static class CpuUsageInfo {
            public float totalCpuUsage;
            public float processCpuUsage;
        }

        /**
         * Contains strings of raw CPU info data for calculation usage values along with system timestamps
         */
        public static class CpuUsageRawData {
            public long startTimestamp;
            public long endTimestamp;
            public String totalStart;
            public String totalEnd;
            public String processStart;
            public String processEnd;

            // Used when totalStart/totalEnd are not available
            public float totalCpuUsage = -1.0F;

            public void update(@Nullable String totalRaw, @Nullable String processRaw) {
                // Shifts the previous end sample into start. After the first call only the end
                // values are set, so isFilled stays false until the second tick.
                processStart = processEnd;
                processEnd = processRaw;

                totalStart = totalEnd;
                totalEnd = totalRaw;

                startTimestamp = endTimestamp;
                endTimestamp = TimeUtils.monotonicWallTimeMillis();
            }

            public void update(float totalUsage) {
                totalCpuUsage = totalUsage;
            }

            /**
             * Only the process samples are required, because the /proc/stat ones are always null
             * on API 26+.
             */
            public boolean isFilled() {
                return !StringUtils.isNullOrEmpty(processStart) && !StringUtils.isNullOrEmpty(processEnd);
            }
        }
    }

    private JalvibexTrackerProcess() {
        initialize();
    }
    @NonNull
    public static JalvibexTrackerProcess getInstance() {
        // Double-checked locking; it relies on instance being volatile so the constructed tracker,
        // which starts ticking in its constructor, is published once.
        if (instance == null) {
            synchronized (JalvibexTrackerProcess.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerProcess();
                }
            }
        }
        return instance;
    }

    private ActivityManager ensureActivityManager() {
        if (activityManager != null) {
            return activityManager;
        }

        synchronized (this) {
            if (activityManager != null) {
                return activityManager;
            }

            Context context = getContext();
            // A null context or a failed lookup is not cached, so the next call tries again.
            if (context == null) {
                JalvibexLogger.w(TAG, "Context is null in getActivityManager()");
                return null;
            }

            try {
                activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            } catch (Throwable ex) {
                JalvibexLogger.e(TAG, "Failed to obtain ActivityManager", ex);
            }
        }

        return activityManager;
    }

    private void notifyListeners() {
        // Skips the loops when nobody listens. The shared processStats object is still updated
        // every tick.
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (ProcessStatsListener listener : getListeners()) {
            listener.onProcessStatsChanged(processStats);
        }

        for (ProcessStatsListener listener : getBoundListeners()) {
            listener.onProcessStatsChanged(processStats);
        }
    }

    private void onTick() {
        tickCount++;
        // Wraps well before overflow so tickCount % 5 never goes negative. The every-fifth-tick
        // pattern restarts at the wrap.
        if (tickCount >= Integer.MAX_VALUE - 5) {
            tickCount = 0;
        }

        ActivityManager manager = ensureActivityManager();
        if (manager != null) {
            updateMemoryStats(manager, this.processStats);
        }
        updateCpuUsage();

        notifyListeners();
    }

    private void updateCpuUsage() {
        rawCpuUsage.update(cpuInfo.readTotalStat(), cpuInfo.readProcessStat(pids[0]));

        // Until two process samples exist, the CPU fields keep their previous values (0 before the
        // second sample).
        if (rawCpuUsage.isFilled()) {
            cpuInfo.computeUsage(rawCpuUsage, cpuUsageInfo);
            processStats.processCpuUsage = cpuUsageInfo.processCpuUsage;
            processStats.totalCpuUsage = cpuUsageInfo.totalCpuUsage;
        }
    }

    private void updateMemoryStats(@NonNull ActivityManager manager, @NonNull ProcessStats fillStats) {
        Runtime rt = Runtime.getRuntime();
        if (rt != null) {
            long heapSize = rt.totalMemory();
            long heapFree = rt.freeMemory();
            long heapMax = rt.maxMemory();
            long heapUsed = heapSize - heapFree;
            // Headroom is measured against the maximum heap, not the current one. For example, max
            // 256 MB, total 64 MB and free 16 MB gives used 48 MB and 208 MB available.
            long heapActualAvail = heapMax - heapUsed;
            fillStats.nativeHeapSize = Debug.getNativeHeapSize();
            fillStats.nativeHeapFree = Debug.getNativeHeapFreeSize();
            fillStats.heapSize = heapMax;
            fillStats.heapFree = heapActualAvail;
        }
        // If this query fails, the system memory fields keep their values from the last successful
        // tick.
        try {
            manager.getMemoryInfo(memoryInfo);
            fillStats.totalMem = memoryInfo.totalMem;
            fillStats.availMem = memoryInfo.availMem;
            if (Build.VERSION.SDK_INT >= 34) {
                fillStats.advertisedMem = memoryInfo.advertisedMem;
            } else {
                // Below API 34 advertisedMem does not exist, so total memory is reported in its
                // place.
                fillStats.advertisedMem = fillStats.totalMem;
            }
            fillStats.lowMemory = memoryInfo.lowMemory;
        } catch (Throwable ex) {
            JalvibexLogger.e(TAG, "Failed to get memory info from ActivityManager", ex);
        }
        // Process memory info is only queried on every fifth tick
        if ((this.tickCount % 5) == 0) {
            try {
                // The PSS values below are in kilobytes, hence the × 1024 to report bytes.
                Debug.MemoryInfo[] memInfos = manager.getProcessMemoryInfo(pids);
                if (memInfos != null && memInfos.length > 0) {
                    fillStats.procNative = memInfos[0].nativePss * 1024L;
                    fillStats.procDalvik = memInfos[0].dalvikPss * 1024L;
                    fillStats.procOther = memInfos[0].otherPss * 1024L;
                    fillStats.procTotal = memInfos[0].getTotalPss() * 1024L;
                }
            } catch (Throwable ex) {
                JalvibexLogger.e(TAG, "Failed to get memory info from ActivityManager", ex);
            }
        }
    }

    @Override
    public void initialize() {
        if (initialized) {
            return;
        }

        super.initialize();

        // The tick runs on workHandler with 0 and 1000 passed as its timing arguments. All
        // tick-updated state (tickCount, raw samples, processStats) is written from that task.
        scheduledTask = JalvibexHandlerWrapper.scheduleOn(
                workHandler,
                this::onTick,
                0,
                1000);
    }

    @Override
    public synchronized void reset(boolean clearListeners) {
        if (!initialized) {
            return;
        }

        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }

        super.reset(clearListeners);
    }

    public int getPid() {
        return pids[0];
    }

    public boolean isLowRamDevice() {
        // Cached only after a successful query. When the ActivityManager is unavailable or the
        // call throws, false is returned and the next call retries.
        if (lowRamDevice == null) {
            ActivityManager activityManager = ensureActivityManager();
            if (activityManager != null) {
                try {
                    lowRamDevice = activityManager.isLowRamDevice();
                } catch (Throwable ex) {
                    JalvibexLogger.e(TAG, "Failed to obtain isLowRamDevice()", ex);
                }
            }
        }

        if (lowRamDevice != null) {
            return lowRamDevice;
        }

        return false;
    }

    @NonNull
    public ProcessStats getProcessStats() {
        return processStats;
    }

    public interface ProcessStatsListener {
        void onProcessStatsChanged(ProcessStats processStats);
    }
}
