/*
 * Measures CPU usage from Linux stat counters by comparing two snapshots of the first line of
 * /proc/stat and of /proc/<pid>/stat, each split into tokens. System usage is the change in busy
 * ticks over the change in busy plus idle ticks. Process usage is the change in the process's
 * utime plus stime over a total tick change. Results are percentages, and -1 marks unreadable or
 * inconsistent data. Snapshots either rotate through CpuUsageRawData into fillCpuUsageInfo, or are
 * taken by syncGetProcessCpuUsage, which blocks for the sampling period.
 */
package com.jalvibex.library.util;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public final class CpuInfoHelper {

    private static final String sLogTag = CpuInfoHelper.class.getSimpleName();

    public static class CpuUsageRawData {

        public String TotalStart;

        public String TotalEnd;

        public String ProcessStart;

        public String ProcessEnd;

        /**
         * Shifts the previous end snapshots into the start slots before storing the new ones, so
         * after two calls the pair spans one sampling interval.
         */
        public void update(String newTotal, String newProcess) {
            ProcessStart = ProcessEnd;
            ProcessEnd = newProcess;
            TotalStart = TotalEnd;
            TotalEnd = newTotal;
        }

        /**
         * True only when all four strings hold text, which takes at least two update calls;
         * fillCpuUsageInfo needs all four.
         */
        public boolean isFilled() {
            return !StringUtils.isNullOrEmpty(TotalStart) && !StringUtils.isNullOrEmpty(TotalEnd)
                    && !StringUtils.isNullOrEmpty(ProcessStart) && !StringUtils.isNullOrEmpty(ProcessEnd);
        }
    }

    public static class CpuUsageInfo {

        public float TotalCpuUsage;

        public float ProcessCpuUsage;
    }

    public String readSystemStat() {
        RandomAccessFile procStatFile = null;
        String cpuStatLine = null;

        try {
            procStatFile = new RandomAccessFile("/proc/stat", "r");
            // Only the first line is read, the aggregate cpu line summing all cores; null is
            // returned when the file can't be read.
            cpuStatLine = procStatFile.readLine();
        } catch (IOException err) {
            LogWrapper.logException(sLogTag, "", err);
        } finally {
            IOUtils.closeQuietly(procStatFile);
        }

        return cpuStatLine;
    }

    public float getSystemCpuUsage(String statline1, String statline2) {
        String[] toks = splitStatLine(statline1);
        long idle1 = getSystemIdleTime(toks);
        long cpu1 = getSystemUptime(toks);

        toks = splitStatLine(statline2);

        long idle2 = getSystemIdleTime(toks);
        long cpu2 = getSystemUptime(toks);

        if (idle1 < 0 || cpu1 < 0 || idle2 < 0 || cpu2 < 0) {
            return -1;
        }

        // Total ticks must have grown and busy ticks must not have dropped, otherwise -1, e.g. for
        // two identical snapshots that would divide by zero. Example: busy 200→260 and idle
        // 800→940 give 60 / 200 × 100 = 30.
        if ((cpu2 + idle2) > (cpu1 + idle1) && cpu2 >= cpu1) {
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100;
        }

        return -1;
    }

    /**
     * See /proc/stat format
     * @return System uptime which is sum of metrics for all cpus that are defined as
     * user/nice/system/idle/iowait/irq/softirq/steal. Where idle time is not included
     */
    public long getSystemUptime(String[] toks) {
        long uptime = 0;

        // Token 0 is the cpu label, so summing starts at 1 and skips only the idle column; a
        // non-numeric token yields -1.
        for (int i = 1; i < toks.length; ++i) {
            if (i != IDLE_SYS_CPU_COLUMN_INDEX) {
                try {
                    uptime += Long.parseLong(toks[i]);
                } catch (NumberFormatException exp) {
                    LogWrapper.logException(sLogTag, "", exp);
                    return -1;
                }
            }
        }
        return uptime;
    }

    /**
     * See /proc/stat format, idle system time is always stored in 4th column
     * @return System idle uptime
     */
    public long getSystemIdleTime(String[] toks) {
        try {
            return Long.parseLong(toks[IDLE_SYS_CPU_COLUMN_INDEX]);
        } catch (NumberFormatException exp) {
            LogWrapper.logException(sLogTag, "", exp);
            return -1;
        }
    }

    public String readProcessStat(int pid) {
        RandomAccessFile procStatFile = null;
        String pidStatLine = null;

        try {
            procStatFile = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            pidStatLine = procStatFile.readLine();
        } catch (IOException err) {
            LogWrapper.logException(sLogTag, "", err);
        } finally {
            IOUtils.closeQuietly(procStatFile);
        }

        return pidStatLine;
    }

    public float getProcessCpuUsage(String statLine1, String statLine2, long cpuTotalDiff) {
        String[] toks = splitStatLine(statLine1);

        long processUptime1 = getProcessUptime(toks);
        toks = splitStatLine(statLine2);
        long processUptime2 = getProcessUptime(toks);

        float cpuUsage = -1;

        // Example: utime+stime 50→80 over a total diff of 200 ticks gives 100 × 30 / 200 = 15; a
        // non-positive diff or a shrinking count yields -1.
        if (processUptime1 >= 0 && processUptime2 >= processUptime1 && cpuTotalDiff > 0) {
            cpuUsage = (100f * (processUptime2 - processUptime1) / cpuTotalDiff);
        }

        return cpuUsage;
    }

    public long getProcessUptime(String[] toks) {
        // Tokens 13 and 14 are utime and stime in /proc/<pid>/stat; a non-numeric token throws
        // NumberFormatException to the caller.
        return Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
    }

    public long getProcessIdleTime(String[] toks) {
        // Sums tokens 15 and 16, the waited-for children's user and system times.
        return Long.parseLong(toks[15]) + Long.parseLong(toks[16]);
    }

    public float syncGetProcessCpuUsage(int pid, long elapsePeriod) {
        String pidStat1 = readProcessStat(pid);
        String totalStat1 = readSystemStat();

        if (pidStat1 == null || totalStat1 == null) {
            return -1f;
        }

        try {
            // Blocks the calling thread for elapsePeriod ms between the two snapshot pairs; an
            // interrupt returns -1.
            Thread.sleep(elapsePeriod);
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "", e);
            return -1;
        }

        String pidStat2 = readProcessStat(pid);
        String totalStat2 = readSystemStat();

        if (pidStat2 == null || totalStat2 == null) {
            return -1f;
        }

        String[] toks = splitStatLine(totalStat1);
        long cpu1 = getSystemUptime(toks);

        toks = splitStatLine(totalStat2);
        long cpu2 = getSystemUptime(toks);

        // The denominator here is the change in busy ticks only, since getSystemUptime leaves idle
        // out; fillCpuUsageInfo uses busy plus idle instead.
        return getProcessCpuUsage(pidStat1, pidStat2, cpu2 - cpu1);
    }

    public String[] splitStatLine(String line) {
        // Runs of whitespace are collapsed first so the double space after the cpu label gives no
        // empty token: "cpu  10 2" splits into cpu, 10, 2.
        String normalizedLine = line.replaceAll("\\s{2,}", " ");
        return normalizedLine.split("\\s");
    }

    public void fillCpuUsageInfo(CpuUsageRawData cpuUsageRawData, CpuUsageInfo resultInfo) {
        resultInfo.TotalCpuUsage = getSystemCpuUsage(cpuUsageRawData.TotalStart, cpuUsageRawData.TotalEnd);

        long fullPeriodTime = getFullTimeForPeriod(cpuUsageRawData.TotalStart, cpuUsageRawData.TotalEnd);
        resultInfo.ProcessCpuUsage = getProcessCpuUsage(cpuUsageRawData.ProcessStart, cpuUsageRawData.ProcessEnd, fullPeriodTime);
    }

    /**
     * Column of idle ticks in the aggregate line: cpu, user, nice, system, idle.
     */
    private static final int IDLE_SYS_CPU_COLUMN_INDEX = 4;

    private static final int FIRST_SYS_CPU_COLUMN_INDEX = 1;

    private long getFullTimeForPeriod(String totalStart, String totalEnd) {
        String[] toks = splitStatLine(totalStart);
        long cpuUptimeStart = getSystemUptime(toks);
        long cpuIdleStart = getSystemIdleTime(toks);

        toks = splitStatLine(totalEnd);
        long cpuUptimeEnd = getSystemUptime(toks);
        long cpuIdleEnd = getSystemIdleTime(toks);

        // Busy plus idle ticks elapsed between the snapshots, the full period the process share is
        // measured against.
        return cpuUptimeEnd + cpuIdleEnd - cpuUptimeStart - cpuIdleStart;
    }
}
