/*
 * Writes internal log events into event files through the AsyncEventWriter base. addLogs writes
 * one batch with a SizeLimiter, which stops passing events once about 1 MiB of message text has
 * gone through. addInternalLog caps how many events are accepted, and process resets that count
 * before delegating, so the cap applies between process calls.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

import java.util.List;
import java.util.Locale;

class InternalLogFragmentCollector extends AsyncEventWriter{
    private static final String TAG4 = "T0";

    private volatile int logCount;

    public InternalLogFragmentCollector(Function onEvent) {
        super(TAG4, onEvent);
    }

    public void addLogs(List logs, long start, String eventsDir, ValueListener callback, String accessKey) {
        writeEventFile(logs, start, eventsDir, "logs", 1, new SizeLimiter(1024 * 1024), callback, accessKey);
    }

    @Override
    public boolean process(String eventsDir, Long end, boolean isLastSegmentFlush, boolean isPartialFragmentFlush) {
        logCount = 0;

        return super.process(eventsDir, end, isLastSegmentFlush, isPartialFragmentFlush);
    }

    protected boolean addInternalLog(InternalLogEvent internalLogEvent, boolean clearEvents) {
        if (internalLogEvent == null) {
            return false;
        }

        // When 1000 events are counted, the next one is swapped for a copy carrying a notice that
        // the limit was hit. If that copy is added the count becomes 1001, and every later event
        // is refused until process resets it.
        if (logCount == 1000) {
            // The notice is set on a new event built from the original, not on the event the
            // caller passed.
            internalLogEvent = new InternalLogEvent(internalLogEvent);
            internalLogEvent.withMessage("Too many internal logs for the fragment.");
        } else if (logCount > 1000) {
            return false;
        }

        boolean added = super.addEvent(internalLogEvent, clearEvents);
        if (added) {
            logCount += 1;
        }

        return added;
    }

    @Override
    protected boolean addEvent(Event event, boolean lastSegment) {
        return addInternalLog((InternalLogEvent) event, lastSegment);
    }

    /**
     * Passes events through until the total length of their messages reaches maxSize, then returns
     * null for each later event. The event that crosses the limit is still passed: with maxSize
     * 10, messages of length 6, 6 and 3 give pass, pass, null. Null messages add nothing to the
     * total.
     */
    static class SizeLimiter implements Transformer<InternalLogEvent, InternalLogEvent> {
        private final int maxSize;
        private int currentSize;

        public SizeLimiter(int maxSize) {
            this.maxSize = maxSize;
        }

        public InternalLogEvent limit(InternalLogEvent value) {
            if (currentSize >= maxSize) {
                return null;
            }

            if (((value != null) && (value.message != null))) {
                currentSize += value.message.length();
            }

            return value;
        }

        @Override
        public boolean isReady() {
            return currentSize >= maxSize;
        }

        @Override
        public InternalLogEvent transform(InternalLogEvent value) {
            return limit(value);
        }
    }

    /**
     * Sets hasError once any scanned message contains "exception" or "error" in any letter case,
     * and nothing ever clears the flag.
     */
    static class ErrorDetector implements ValueListener<InternalLogEvent> {
        private boolean hasError;

        public boolean getHasError() {
            return hasError;
        }

        public void scan(InternalLogEvent event) {
            if (((event != null) && (event.message != null))) {
                String msg = event.message.toLowerCase(Locale.ENGLISH);
                hasError |= msg.contains("exception") || msg.contains("error");
            }
        }

        @Override
        public void accept(InternalLogEvent event) {
            scan(event);
        }
    }
}
