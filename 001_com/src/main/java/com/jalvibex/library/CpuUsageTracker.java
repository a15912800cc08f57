/*
 * Computes whole-device and per-process CPU usage percentages from Linux /proc stat lines. Callers
 * read lines with readProcStat and readProcessStat and pass them to CpuSample.record, which shifts
 * the current snapshot into the previous one. They then call update, which writes both percentages
 * into a CpuUsage. System usage compares active and idle ticks between two /proc/stat lines.
 * Process usage divides the process's tick growth by the growth of all system ticks, or by an
 * estimate from elapsed time and core count when system lines are missing. Every tick read goes
 * through the whitespace-field parsers countFields and parseField, and failures surface as -1
 * rather than as exceptions.
 */
package com.jalvibex.library;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class CpuUsageTracker {
    /**
     * Processor count from the runtime; it is used only to scale the elapsed-time tick estimate in
     * calculateProcessTicks.
     */
    private final int cpuCount;
    /**
     * Kernel clock ticks per millisecond for one core; with the fallback of 100 ticks per second
     * this is 0.1.
     */
    private final float ticksPerMilli;

    /**
     * Returns the tick growth across all cores between the two system snapshots, which update uses
     * as the divisor for process usage. Total plus idle covers every numeric field, because
     * getTotalTicks skips only the idle field.
     */
    private long calculateProcessTicks(final CpuSample sample) {
        // System lines are absent when readProcStat returned null on API 26 and above or a read
        // failed. Example estimate: 8 cores at 0.1 ticks per millisecond over 1000 ms gives 8 ×
        // 0.1 × 1000 = 800 ticks.
        if (sample.previousSystemStat == null || sample.currentSystemStat == null) {
            // estimate from elapsed time when system stats are missing
            return Math.round(this.cpuCount * this.ticksPerMilli * (sample.currentTime - sample.previousTime));
        }

        // Example: previous total 1000 and idle 3000, current total 1200 and idle 3600, give 4800
        // − 4000 = 800 ticks.
        final long systemTicksDiff =
                getTotalTicks(sample.currentSystemStat) + getIdleTicks(sample.currentSystemStat) -
                        getTotalTicks(sample.previousSystemStat) - getIdleTicks(sample.previousSystemStat);

        return systemTicksDiff;
    }

    private int getCpuCount() {
        int cpuCount = Runtime.getRuntime().availableProcessors();

        return cpuCount;
    }

    /**
     * Asks the native helper for the clock tick rate unless native code is disabled, and swallows
     * any Throwable from it. If no value was obtained either way, it logs a warning and falls back
     * to 100 ticks per second, so the constructor always gets a rate.
     */
    private long readTicksPerSecond() {
        Long clockTicksPerSecond = null;
        try {
            if (FeatureFlags.isNativeDisabled()) {
                // skip the native call and fall back to the default value
            } else {
                clockTicksPerSecond = RuntimeUtils.getClockTicksPerSecond();
            }
        } catch (final Throwable e) {
        }

        if (clockTicksPerSecond == null) {
            clockTicksPerSecond = 100L;
            Logger.logWarning(TAG, "Failed to get ticks per second from native library.");
        }

        return clockTicksPerSecond;
    }

    public CpuUsageTracker() {
        super();

        this.cpuCount = getCpuCount();

        final long clockTicksPerSecond = readTicksPerSecond();
        // Converts to ticks per millisecond to match the millisecond timestamps in CpuSample, e.g.
        // 100 / 1000 = 0.1.
        this.ticksPerMilli = (float)clockTicksPerSecond / 1000;
    }

    private static final String TAG = "b0";

    /**
     * Reads the first line of the /proc/stat file.
     * @return the line, or null if it could not be read
     */
    public String readProcStat() {
        // A null return makes update leave systemUsage untouched and estimate process ticks from
        // elapsed time instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // not read on API 26 and above
            return null;
        }

        RandomAccessFile requestedFile = null;
        try {
            requestedFile = new RandomAccessFile("/proc/stat", "r");

            // Only the first line is read, which in /proc/stat is the aggregate cpu line that
            // calculateCpuUsage expects.
            return requestedFile.readLine();
        } catch (final IOException e) {
            Logger.logError(TAG, "", e);
            return null;
        }
        finally {
            StreamUtils.closeQuietly(requestedFile);
        }
    }

    /**
     * Total ticks is the sum of the /proc/stat fields from index 1 on, without the idle field at index 4.
     * Usage is the active ticks diff over the total ticks diff.
     * @param previousCpuStatString previous /proc/stat line
     * @param currentCpuStatString current /proc/stat line
     * @return usage in percent, or -1
     */
    public float calculateCpuUsage(final String previousCpuStatString, final String currentCpuStatString) {
        // Field 4, counted from zero with the cpu label as field 0, is the idle column. A
        // non-numeric value throws NumberFormatException here, which update catches.
        final long previousIdleTicks = parseField(previousCpuStatString, 4);
        final long previousTotalTicks = getTotalTicks(previousCpuStatString);

        final long currentIdleTicks = parseField(currentCpuStatString, 4);
        final long currentTotalTicks = getTotalTicks(currentCpuStatString);

        float cpuUsage = -1;

        // Requires all four counts to parse and the combined count to grow strictly, so the
        // divisor is never zero, and requires active ticks not to fall; otherwise -1 is returned.
        if (previousIdleTicks >= 0 && previousTotalTicks >= 0 && currentIdleTicks >= 0 && currentTotalTicks >= 0 &&
                (currentTotalTicks + currentIdleTicks) > (previousTotalTicks + previousIdleTicks) &&
                currentTotalTicks >= previousTotalTicks) {
            // Example: active 1000→1200 and idle 3000→3600 give 200 / 800 × 100 = 25 percent.
            cpuUsage = (float)((currentTotalTicks - previousTotalTicks)) /
                    ((currentTotalTicks + currentIdleTicks) - (previousTotalTicks + previousIdleTicks)) * 100;
        }

        return cpuUsage;
    }

    /**
     * Sums every numeric field except idle, i.e. the active ticks. countFields yields the number
     * of values after the label, so the loop covers fields 1 to that count; any unparsable field
     * makes the whole result -1.
     */
    public long getTotalTicks(final String cpuStatString) {
        try {
            final int totalFields = countFields(cpuStatString);

            long totalTicks = 0;
            for (int i = 1; i <= totalFields; ++i) {
                if (i != 4) {
                    totalTicks += parseField(cpuStatString, i);
                }
            }

            return totalTicks;
        } catch (final NumberFormatException e) {
            Logger.logError(TAG, "", e);
            return -1;
        }
    }

    public long getIdleTicks(final String cpuStatString) {
        try {
            return parseField(cpuStatString, 4);
        } catch (final NumberFormatException e) {
            Logger.logError(TAG, "", e);
            return -1;
        }
    }

    /**
     * Reads the single stat line for the given process id, and returns null after logging if the
     * file can't be opened or read.
     */
    public String readProcessStat(final int pid) {
        RandomAccessFile requestedFile = null;
        try {
            requestedFile = new RandomAccessFile("/proc/" + String.valueOf(pid) + "/stat", "r");

            return requestedFile.readLine();
        } catch (final IOException e) {
            Logger.logError(TAG, "", e);
            return null;
        }
        finally {
            StreamUtils.closeQuietly(requestedFile);
        }
    }

    /**
     * Returns the process's tick growth as a percentage of deltaTime, which update fills with the
     * system tick growth from calculateProcessTicks.
     */
    public float calculateProcessUsage(final String previousCpuStatString, final String currentCpuStatString, final long deltaTime) {
        try
        {
            // Fields 13 and 14, counted from zero, are the user and kernel tick counts in the
            // standard /proc/[pid]/stat layout. A missing field parses as -1, so a short line
            // makes the sums negative or smaller, and the result becomes -1.
            final long previousTicks = parseField(previousCpuStatString, 13) + parseField(previousCpuStatString, 14);

            final long currentTicks = parseField(currentCpuStatString, 13) + parseField(currentCpuStatString, 14);

            float cpuUsage = -1;

            if (previousTicks >= 0 && currentTicks >= previousTicks && deltaTime > 0) {
                // Example: 50 process ticks over 800 system ticks gives 50 × 100 / 800 = 6.25
                // percent.
                cpuUsage = (currentTicks - previousTicks) * 100.0F / (deltaTime);
            }

            return cpuUsage;
        } catch (final Throwable e) {
            Logger.logError(TAG, "", e);
            return -1;
        }
    }

    /**
     * Counts whitespace runs followed by a non-whitespace character, which equals the number of
     * values after the first token; e.g. "cpu 1 2 3" gives 3. A null line gives 0.
     */
    int countFields(final String s) {
        if (s == null) {
            return 0;
        }

        int fields = 0;
        int length = s.length();
        for(int i = 0; i < length; i++) {

            final char c = s.charAt(i);
            final char nextChar = (i < length - 1) ? s.charAt(i + 1) : 0;
            if (c == ' ' || c == '\t') { // whitespace
                if (nextChar != ' ' && nextChar != '\t') {
                    if (nextChar == 0) {
                        return fields; // all trailing characters are whitespace
                    }

                    fields++;
                }
            }
        }
        return fields;
    }

    /**
     * Returns the given field, counting from zero, where fields are separated by runs of spaces or
     * tabs. It returns -1 for a null line or a line with too few fields. Example: for "cpu 10 20",
     * field 1 parses "10" and field 3 gives -1.
     */
    long parseField(final String s, final int field) {
        if (s == null) {
            return -1;
        }

        int fieldsEncountered = 0;
        int fieldStart = 0, fieldEnd = 0;
        int length = s.length();

        for(int i = 0; i < length; i++) {

            final char c = s.charAt(i);
            final char nextChar = (i < length - 1) ? s.charAt(i + 1) : 0;
            if (c == ' ' || c == '\t') { // whitespace
                if (nextChar != ' ' && nextChar != '\t') {
                    fieldsEncountered++;
                    // Stops at the separator after the wanted field, so fieldStart and fieldEnd
                    // still bracket it.
                    if (fieldsEncountered > field) {
                        break;
                    }
                    fieldStart = i + 1;
                }
            } else {
                fieldEnd = i + 1;
                // The last character closes the final field and counts it here, so the check below
                // sees one more field than there are separators.
                if (i == length - 1) {
                    fieldsEncountered++;
                }
            }
        }

        if (fieldsEncountered - 1 < field) {
            return -1;
        }
        // Parses only the bracketed characters without building a substring.
        return Long.parseLong(s, fieldStart, fieldEnd, 10);
    }

    /**
     * Output of update: percentages, or -1 when a value couldn't be computed.
     */
    public static class CpuUsage {
        public float systemUsage;
        public float processUsage;
    }

    /**
     * Rolling pair of snapshots. Each record call moves the current readings into the previous
     * slots, so two calls are needed before both sides hold data.
     */
    public static class CpuSample {

        public String previousSystemStat;
        public String currentSystemStat;
        public String previousProcessStat;
        public String currentProcessStat;
        public long previousTime;
        public long currentTime;

        public void record(final String cpuSystemStats, final String cpuProcessStats) {
            this.previousProcessStat = this.currentProcessStat;
            this.currentProcessStat = cpuProcessStats;

            this.previousSystemStat = this.currentSystemStat;
            this.currentSystemStat = cpuSystemStats;

            this.previousTime = this.currentTime;
            // Used with ticksPerMilli in calculateProcessTicks, so it is taken as milliseconds.
            this.currentTime = TimeUtils.wallClockMillis();
        }

        /**
         * Checks only the process lines; system lines may be absent because update then falls back
         * to the time estimate.
         */
        public boolean isValid() {
            return !StringUtils.isNullOrEmpty(this.previousProcessStat) && !StringUtils.isNullOrEmpty(this.currentProcessStat);
        }
    }

    /**
     * systemUsage is written only when both system lines exist, so otherwise it keeps whatever the
     * caller's CpuUsage already held. processUsage is always written, with -1 on any Throwable.
     */
    public void update(final CpuSample cpuSample, final CpuUsage result) {
        if (cpuSample.currentSystemStat != null && cpuSample.previousSystemStat != null) {
            try {
                result.systemUsage = this.calculateCpuUsage(cpuSample.previousSystemStat, cpuSample.currentSystemStat);
            } catch (Throwable e) {
                result.systemUsage = -1;
            }
        }

        try {
            final long systemTicksDiff = calculateProcessTicks(cpuSample);

            result.processUsage = this.calculateProcessUsage(cpuSample.previousProcessStat, cpuSample.currentProcessStat, systemTicksDiff);
        } catch (Throwable e) {
            result.processUsage = -1;
        }
    }
}
