package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates touch events if they collide with any skipped frames.
 */
public class SkippedFramesUpdater implements EventUpdater<TouchEvent> {

    /**
     * A touch is dropped only when it lies more than this far inside a skipped interval. For
     * example, with Start at 1000 and End at 2000, touches with 1050 < t < 1950 are dropped.
     */
    public static final int ASYNC_TOLERANCE_MS = 50;
    private List<SkipFrameEvent> mSkipFrameEvents;

    public SkippedFramesUpdater(List<SkipFrameEvent> skipFrameEvents) {
        mSkipFrameEvents = skipFrameEvents;

        // Order matters: collapsing runs first leaves Start and End alternating, so zero-length
        // pairs become adjacent.
        if (mSkipFrameEvents != null) {
            removeRepetitiveTypes();
            removeZeroDurationIntervals();
        }
    }

    @Override
    public TouchEvent update(TouchEvent event) {
        if (CollectionUtils.isNullOrEmpty(mSkipFrameEvents) || event == null) {
            return event;
        }

        for (int i = 0; i < mSkipFrameEvents.size(); i++) {
            SkipFrameEvent currentSkipEvent = mSkipFrameEvents.get(i);

            // A leading End means skipping began before the list. Touches earlier than End - 50
            // are dropped.
            if (i == 0 && currentSkipEvent.type == SkipFrameEvent.Type.End
                    && event.timestamp < (currentSkipEvent.timestamp - ASYNC_TOLERANCE_MS)) {
                // First event in the skipped intervals cannot start with END.
                return null;
            }

            // A trailing Start is an open interval. Touches after Start + 50 are dropped.
            if (i == mSkipFrameEvents.size() - 1 && currentSkipEvent.type == SkipFrameEvent.Type.Start
                    && event.timestamp > (currentSkipEvent.timestamp + ASYNC_TOLERANCE_MS)) {
                // Last event in the skipped intervals cannot end with START.
                return null;
            }

            if (i + 1 < mSkipFrameEvents.size() && currentSkipEvent.type == SkipFrameEvent.Type.Start) {
                SkipFrameEvent nextSkipEvent = mSkipFrameEvents.get(i + 1);
                if (event.timestamp > (currentSkipEvent.timestamp + ASYNC_TOLERANCE_MS) && event.timestamp < (nextSkipEvent.timestamp - ASYNC_TOLERANCE_MS)) {
                    return null;
                }

                // Also skips the End that closes this pair, so the next iteration starts at the
                // following Start. This relies on the types alternating.
                i++;
            }
        }

        return event;
    }

    /**
     * Return a copy of skip frames events.
     *
     * @return Copy of skip frames events.
     */
    public ArrayList<SkipFrameEvent> getSkipFrameEvents() {
        return new ArrayList<>(mSkipFrameEvents);
    }

    /**
     * Removes sequences of repetitive event types. E.g. [Start, Start, End] becomes [Start, End].
     */
    private void removeRepetitiveTypes() {
        int first = 0;
        SkipFrameEvent.Type previousType = null;

        for (int i = 0; i < mSkipFrameEvents.size(); i++) {
            SkipFrameEvent thisEvent = mSkipFrameEvents.get(i);
            int repetitivesCount = 0;
            int initialToRemove = 0;

            // Each Start run keeps its first event and each End run keeps its last, giving the
            // widest interval. For example, [Start@1, Start@2, End@3, End@4] becomes [Start@1,
            // End@4].
            if (thisEvent.type != previousType && previousType != null) {
                // [i] is a new type so [i-1] is the last one of the previous type.
                repetitivesCount = (i - first) - 1;
                initialToRemove = i - 1;
            } else if (i == mSkipFrameEvents.size() - 1) {
                // We are at the end of the list so [i] is the last one of the current type.
                repetitivesCount = i - first;
                initialToRemove = i;
            }

            for (int j = 0; j < repetitivesCount; j++) {
                if (previousType == SkipFrameEvent.Type.Start) {
                    mSkipFrameEvents.remove(initialToRemove--);
                } else {
                    mSkipFrameEvents.remove(first);
                }
                // Keeps i on the same element after the list shrinks.
                i--;
            }

            if (thisEvent.type != previousType) {
                first = i;
                previousType = thisEvent.type;
            }
        }
    }

    /**
     * Helper method. Removes all intervals with zero duration ([START, END] with same timestamp).
     */
    private void removeZeroDurationIntervals() {
        int i = 0;
        while (i < mSkipFrameEvents.size()) {
            if (mSkipFrameEvents.get(i).type == SkipFrameEvent.Type.Start
                    && i + 1 < mSkipFrameEvents.size()
                    && mSkipFrameEvents.get(i + 1).type == SkipFrameEvent.Type.End) {
                if (mSkipFrameEvents.get(i).timestamp == mSkipFrameEvents.get(i + 1).timestamp) {
                    // This is a pseudo-interval with zero duration, which can be removed.
                    mSkipFrameEvents.remove(i);
                    mSkipFrameEvents.remove(i);
                    continue;
                }

                i += 2;
                continue;
            }
            i++;
        }
    }
}
