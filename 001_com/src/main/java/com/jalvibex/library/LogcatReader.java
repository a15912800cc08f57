/*
 * Runs logcat in long format on its own thread and cuts the output into records. For each record
 * it parses the header's timestamp and level, then passes the record to the LogCallback via onLog.
 * run starts the process, retrying up to three times on IOException, then reads until stopReading
 * clears running or reading throws. After that, onFlush receives the last forwarded timestamp, and
 * the reader, process and calendar are released. Every parse reuses parseResult and calendar
 * instead of allocating per record, so those calls are not reentrant.
 */
package com.jalvibex.library;

import android.text.TextUtils;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Thread that runs logcat and groups its output into records ended by blank lines. Each record is
 * forwarded to the LogCallback as a log event.
 */
final class LogcatReader
extends Thread
{
    /**
     * Volatile so a stopReading call from another thread is seen by the read loop. The flag is
     * checked once per line, so a blocked readLine delays the stop until the next line arrives.
     */
    private volatile boolean running;
    private BufferedReader reader;
    /**
     * Passed to logcat as the -T argument. When null, the argument is left out.
     */
    private final String since;
    private LogCallback listener;
    /**
     * Time of the last record passed to onLog. It is the fallback for records without a header and
     * the value sent to onFlush; 0 means none yet.
     */
    private long lastTimestamp;
    /**
     * Reused across parseNumber calls. This code reads each parsed value from start and resumes
     * scanning at end.
     */
    private final MatchResult parseResult;
    private Process process;
    private Calendar calendar;
    
    public LogcatReader(final String since, final LogCallback listener) {
        super("LogcatThread");
        this.running = true;
        this.lastTimestamp = 0L;
        this.parseResult = new MatchResult();
        this.since = since;
        this.listener = listener;
        this.calendar = Calendar.getInstance();
    }
    
    /**
     * If all three exec attempts throw, the method returns without reading, flushing or closing
     * anything.
     */
    private void startProcess(final String since) {
        for (int i = 0; i < 3; ++i) {
            try {
                this.process = Runtime.getRuntime().exec(buildLogcatArgs(since).toArray(new String[0]));
            }
            catch (IOException ex) {
                Logger.logError("LogcatThread", "run(): IOException executing logcat process, attempt = " + i, ex);
                continue;
            }
            this.readLines();
            break;
        }
    }
    
    /**
     * For example, a non-null since of "100" and a level whose symbol is 'I' give: logcat -v long
     * -T 100 *:I. With no configured minimum level the filter is *:V.
     */
    private static ArrayList<String> buildLogcatArgs(final String since) {
        final JalvibexLogLevel minLevel = JalvibexCore.getInstance().getSettings().getMinLogcatLogLevel();
        final char logcatSymbol = minLevel != null ? minLevel.getLogcatSymbol() : 'V';
        final ArrayList<String> list = new ArrayList<String>();
        list.add("logcat");
        list.add("-v");
        list.add("long");

        if (since != null) {
            list.add("-T");
            list.add(since);
        }
        list.add("*:" + logcatSymbol);
        return list;
    }
    
    private void readLines() {
        final BufferedReader reader = this.getReader();
        final List records = new ArrayList();
        // Field 1 is Calendar.YEAR. Long-format headers carry month and day but no year, so the
        // year at start time is used for every record in this run.
        final int year = Calendar.getInstance().get(1);
        // Lines equal to any entry in LogBufferNames.BUFFER_HEADERS are dropped before grouping.
        final Set headers = new HashSet<String>(Arrays.asList(LogBufferNames.BUFFER_HEADERS));
            try {
                while(running) {
                    String line;
                    // At end of stream readLine returns null, and line.isEmpty() then throws. The
                    // catch below ends the loop in that case.
                    if (headers.contains(line = reader.readLine())) {
                        continue;
                    }
                    // A blank line closes a record, and blank lines before any content are
                    // ignored.
                    if (line.isEmpty()) {
                        if (records.isEmpty()) {
                            continue;
                        }
                        // Until some collected line is a bracketed header, the blank is kept by
                        // inserting it at the front, so a record ends only at a blank line seen
                        // after its header.
                        if (CharSequenceParser.indexOfBracketed(records) == -1) {
                            records.add(0, line);
                            continue;
                        }
                        this.processRecord(records, year);
                        records.clear();
                    }
                    else {
                        records.add(line);
                    }
                }
            }
            catch (Exception | OutOfMemoryError ex) {
                Logger.logError("LogcatThread", "readLogcat(): IOException reading logcat stream", ex);
            }
        // onFlush is sent only if at least one record was forwarded. It must run before
        // closeResources, which nulls the listener.
        if (this.lastTimestamp != 0L) {
            this.listener.onFlush(this.lastTimestamp);
        }
        this.closeResources();
    }
    
    /**
     * Lazily wraps the process stdout, so startProcess must have set process first.
     */
    private BufferedReader getReader() {
        if (this.reader == null) {
            this.reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
        }
        return this.reader;
    }
    
    /**
     * Destroying the process stops logcat. Nulling the listener means no callbacks can follow.
     */
    private void closeResources() {
        if (this.reader != null) {
            try {
				this.reader.close();
			} catch (IOException e) {
			}
            this.reader = null;
        }
        if (this.listener != null) {
            this.listener = null;
        }
        if (this.process != null) {
            this.process.destroy();
            this.process = null;
        }
        if (this.calendar != null) {
            this.calendar.clear();
            this.calendar = null;
        }
    }
    
    /**
     * Reads six numbers in a row from the header: month, day, hour, minute, second and millis. For
     * example, "[ 03-14 15:09:26.535 ..." gives March 14, 15:09:26 plus 535 ms. A missing number
     * yields 0, which callers treat as unparseable.
     */
    private long parseTimestamp(final CharSequence charSequence, final int year) {
        CharSequenceParser.parseNumber(charSequence, 0, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int month = this.parseResult.start;
        CharSequenceParser.parseNumber(charSequence, this.parseResult.end, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int dayOfMonth = this.parseResult.start;
        CharSequenceParser.parseNumber(charSequence, this.parseResult.end, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int hourOfDay = this.parseResult.start;
        CharSequenceParser.parseNumber(charSequence, this.parseResult.end, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int minute = this.parseResult.start;
        CharSequenceParser.parseNumber(charSequence, this.parseResult.end, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int second = this.parseResult.start;
        CharSequenceParser.parseNumber(charSequence, this.parseResult.end, this.parseResult);
        if (!this.parseResult.found) {
            return 0L;
        }
        final int millis = this.parseResult.start;
        // Calendar months are zero-based, so logcat month 3 becomes 2.
        return this.toMillis(year, month - 1, dayOfMonth, hourOfDay, minute, second, millis);
    }
    
    private long toMillis(final int year, final int month, final int dayOfMonth, final int hourOfDay, final int minute, final int second, final int millis) {
        // clear() also zeroes the millisecond field, so set() gives a whole second and millis is
        // added on top. The time is read in the calendar's default time zone.
        this.calendar.clear();
        this.calendar.set(year, month, dayOfMonth, hourOfDay, minute, second);
        return this.calendar.getTimeInMillis() + millis;
    }
    
    @Override
    public void run() {
        super.run();
        this.startProcess(this.since);
    }
    
    /**
     * Only lowers the flag; the read loop and the process stop after the next line.
     */
    public void stopReading() {
        this.running = false;
    }
    
    void processRecord(final List<String> list, final int year) {
        try {
            int logLevel = 0;
            final int headerIndex = CharSequenceParser.indexOfBracketed(list);
            long lastTimestamp;
            // A record without a header takes the previous record's timestamp and level 0. It is
            // dropped if no record has been forwarded yet.
            if (headerIndex == -1) {
                Logger.logInfo("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), list) + "]");
                lastTimestamp = this.lastTimestamp;
                if (this.lastTimestamp == 0L) {
                    return;
                }
            }
            else{
                final String header = list.get(headerIndex);
                lastTimestamp = this.parseTimestamp(header, year);
                if (lastTimestamp == 0L) {
                    Logger.logInfo("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), list) + "]");
                    return;
                }
                // The header line is rewritten in the list using the position just past the
                // millisecond field before the lines are joined.
                list.set(headerIndex, CharSequenceParser.prefixWithFirstChar(header, this.parseResult.end));
                // In the long format, two numbers (pid and tid) follow the timestamp, and the next
                // non-space character is the level letter.
                CharSequenceParser.parseNumber(header, this.parseResult.end, this.parseResult);
                CharSequenceParser.parseNumber(header, this.parseResult.end, this.parseResult);
                final char nextNonSpace = CharSequenceParser.findNextNonSpace(header, this.parseResult.end);
                final JalvibexLogLevel level = JalvibexLogLevel.fromLogcatSymbol(nextNonSpace);
                // A level letter with no known mapping falls back to 3.
                logLevel = ((level != null) ? level.getIntValue() : 3);
            }
            final String message = TextUtils.join(StringUtils.getLineSeparator(), list);
            // Updated only for records that are forwarded, so a failed parse leaves the fallback
            // timestamp as it was.
            this.lastTimestamp = lastTimestamp;
            this.listener.onLog(lastTimestamp, logLevel, message, LogEvent.LogSource.StdOut);
        }
        catch (Throwable t) {
            Logger.logError("LogcatThread", "Failed to parse logcat message: " + String.valueOf(list), t);
            JalvibexInternal.log(TextUtils.join(StringUtils.getLineSeparator(), list));
        }
    }
}
