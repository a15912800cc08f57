/*
 * Watches the logcat output file and, on each change, reads it backwards from the end. It groups
 * lines into blank-line-separated records and parses each record's bracketed header into a
 * timestamped LogEvent. It stops at the first record that is older than the start timestamp or
 * equal to the newest event of the previous pass. The new events are reversed into file order and
 * handed to the trace logger. A fresh future is created at the start of each pass and completed at
 * its end, so callers can wait for that pass.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;
import android.text.TextUtils;

import com.jalvibex.library.CharSequenceParser;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.MatchResult;
import com.jalvibex.library.StreamUtils;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.SettableFuture;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class LogcatFileObserver extends FileObserver {
    private static final String sLogTag = LogcatFileObserver.class.getSimpleName();
    /**
     * Records timestamped before this are dropped; LogsCollector passes the time of the resume
     * that queued the start.
     */
    private final long mStartTimestamp;
    private final MatchResult mParseResult = new MatchResult();
    private final String mPath;
    /**
     * Newest event found by the last completed pass; the next pass stops when it meets an equal
     * event, so records read again after each file change are not re-sent.
     */
    private LogEvent mPreviousLastEvent;
    private SettableFuture<Void> mHandleEventFuture;
    private boolean mRemoveTimestampFromMessage;
    /**
     * Last event that parse produced, kept across passes; a record without a header borrows its
     * timestamp.
     */
    private LogEvent mPreviousEvent;

    public LogcatFileObserver(String path, int mask, long startTimestamp) throws IOException {
        super(path, mask);

        mPath = path;
        mStartTimestamp = startTimestamp;
    }

    /**
     * When set, parse rewrites the header line from the position just past the milliseconds before
     * it builds the message; LogsCollector turns this on.
     */
    public void setRemoveTimestampFromMessage(boolean removeTimestampFromMessage) {
        this.mRemoveTimestampFromMessage = removeTimestampFromMessage;
    }

    @Override
    public void onEvent(int event, String path) {
        // Created before any work, so a caller that takes it through getHandleEventFuture blocks
        // until this pass sets it, on success or on a read failure.
        mHandleEventFuture = new SettableFuture<>();

        List<String> currentRecordStrings = new ArrayList<>();
        LogEvent newLastEvent = null;
        List<LogEvent> newEvents = new ArrayList<>();
        // Logcat headers carry no year, so every record in this pass is dated in the current year.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        ReversedLinesFileReader reversedLinesFileReader = null;

        try {
            // Reading from the end visits the newest records first, which lets the loop stop as
            // soon as it reaches records already handled.
            reversedLinesFileReader = new ReversedLinesFileReader(new File(mPath), 4096, Charset.forName("UTF-8"));

            String currentLine;
            while ((currentLine = reversedLinesFileReader.readLine()) != null) {
                if (!currentLine.isEmpty()) {
                    // Prepending keeps the record's lines in file order while the file is read
                    // backwards.
                    currentRecordStrings.add(0, currentLine);
                    continue;
                }

                // A blank line ends a record only once the collected lines hold a bracketed
                // header; otherwise the blank line is kept inside a multi-line message and reading
                // continues upward.
                if (currentRecordStrings.size() > 0) {
                    int metadataIndex = CharSequenceParser.indexOfBracketed(currentRecordStrings);
                    if (metadataIndex == -1) {
                        currentRecordStrings.add(0, currentLine);
                        continue;
                    }

                    LogEvent currentEvent = parse(currentRecordStrings, currentYear);
                    if (currentEvent != null) {
                        // The first event parsed is the newest in the file, so it becomes the
                        // marker for the next pass even if it is rejected below.
                        if (newLastEvent == null)
                            newLastEvent = currentEvent;

                        // Records arrive newest first, so the first one that is too old or equal
                        // to the previous marker means every record above it was already handled
                        // or predates the start.
                        if (!isActual(currentEvent)) {
                            currentRecordStrings.clear();
                            break;
                        }
                        newEvents.add(currentEvent);
                    }

                    currentRecordStrings.clear();
                }
            }
        } catch (Exception ex) {
            logWarningInDebugMode("Failed to read log file: " + ex);
            mHandleEventFuture.set(null);
            return;
        } finally {
            StreamUtils.closeQuietly(reversedLinesFileReader);
        }

        // Lines above the topmost blank line form the oldest record; addEvent parses it, and it
        // becomes the marker only when no other record parsed.
        if (currentRecordStrings.size() > 0) {
            LogEvent currentEvent = addEvent(currentRecordStrings, newEvents, currentYear);
            if (currentEvent != null && newLastEvent == null)
                newLastEvent = currentEvent;
        }

        // Skipped on the exception path, so after a failed read the old marker stays in place.
        mPreviousLastEvent = newLastEvent;

        // Events were collected newest first; reversing sends them in chronological order.
        Collections.reverse(newEvents);
        for (LogEvent newEvent : newEvents) {
            JalvibexCore.getInstance().getTraceLogger().addLogEvent(newEvent);
        }
        mHandleEventFuture.set(null);
    }

    public Future<?> getHandleEventFuture() {
        return mHandleEventFuture;
    }

    private LogEvent addEvent(List<String> recordStrings, List<LogEvent> newEvents, int currentYear) {
        LogEvent currentEvent = parse(recordStrings, currentYear);
        if (currentEvent != null) {
            if (isActual(currentEvent))
                newEvents.add(currentEvent);
        }

        return currentEvent;
    }

    /**
     * Reads the header's numbers in the order month, day, hour, minute, second, millisecond. For a
     * header such as [ 03-14 09:05:07.250 ... ] this gives 3, 14, 9, 5, 7 and 250, and month is
     * passed on as 2. The whole record, header line included, becomes the message.
     */
    private LogEvent parse(List<String> recordStrings, int currentYear) {
        LogEvent result;

        int metadataIndex = CharSequenceParser.indexOfBracketed(recordStrings);
        if (metadataIndex == -1) {
            logWarningInDebugMode("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), recordStrings) + "]");

            // A record with no header and no earlier event is dropped; otherwise it reuses that
            // event's timestamp and keeps the default level.
            if (mPreviousEvent == null)
                return null;

            result = new LogEvent(mPreviousEvent.timestamp);
        } else {
            String metadataString = recordStrings.get(metadataIndex);

            String metadataStringChars = metadataString.toLowerCase(Locale.ENGLISH);

            // mParseResult is reused. Each parseNumber call overwrites start (the number) and moves
            // end past it.
            CharSequenceParser.parseNumber(metadataStringChars, 0, mParseResult);
            Integer month = mParseResult.found ? mParseResult.start : null;

            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            Integer day = mParseResult.found ? mParseResult.start : null;

            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            Integer hour = mParseResult.found ? mParseResult.start : null;

            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            Integer minute = mParseResult.found ? mParseResult.start : null;

            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            Integer second = mParseResult.found ? mParseResult.start : null;

            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            Integer millisecond = mParseResult.found ? mParseResult.start : null;

            // Any missing number rejects the record by returning null, leaving mPreviousEvent
            // unchanged.
            if (month == null || day == null || hour == null || minute == null || second == null || millisecond == null) {
                logWarningInDebugMode("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), recordStrings) + "]");
                return null;
            }

            long timestamp = TimeUtils.getTimeMs(currentYear, month - 1, day, hour, minute, second, millisecond);
            result = new LogEvent(timestamp);

            // This must run while end still points just past the milliseconds, before the
            // level scan below moves it.
            if (mRemoveTimestampFromMessage) {
                String updatedMetadataString = CharSequenceParser.prefixWithFirstChar(metadataString, mParseResult.end);
                recordStrings.set(metadataIndex, updatedMetadataString);
            }

            // The two numbers after the milliseconds are skipped, and the first non-space
            // character after them is read as the logcat level symbol.
            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            CharSequenceParser.parseNumber(metadataStringChars, mParseResult.end, mParseResult);
            JalvibexLogLevel level = JalvibexLogLevel.fromLogcatSymbol(CharSequenceParser.findNextNonSpace(metadataString, mParseResult.end));

            result.level = level.getIntValue();
        }

        result.message = TextUtils.join(StringUtils.getLineSeparator(), recordStrings);
        mPreviousEvent = result;
        return result;
    }

    /**
     * Relies on LogEvent.equals to recognise the newest event of the previous pass.
     */
    private boolean isActual(LogEvent event) {
        return event.timestamp >= mStartTimestamp && (mPreviousLastEvent == null || !mPreviousLastEvent.equals(event));
    }

    private void logWarningInDebugMode(String message) {
    }
}
