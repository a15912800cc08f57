/*
 * Drops touch events that fall inside recorded skip windows. The constructor first cleans the list
 * of Start and End markers in place: runs of the same type are collapsed, then Start/End pairs
 * with equal timestamps are removed. filterTouch then checks each touch against the resulting
 * windows, using a 50 ms margin at each edge.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.util.List;

public class TouchEventSkipFilter implements Transformer {
    /**
     * The list passed to the constructor is changed in place, not copied.
     */
    private List skipFrames;

    /**
     * Collapses each run of same-type markers to one, keeping the first Start of a run and the
     * last End, which widens each window. Example: Start@1, Start@2, End@3, End@4 becomes Start@1,
     * End@4. Each removal also steps i back, so the loop stays on the correct element after the
     * list shrinks.
     */
    private void collapseRuns() {
        int prevIdx = 0;
        SkipFrameEvent.Type prevType = null;
        for (int i = 0; i < this.skipFrames.size(); i++) {
            SkipFrameEvent ev = (SkipFrameEvent)this.skipFrames.get(i);
            int toRemove = 0;
            int base = 0;
            // A change of type closes the run that starts at prevIdx. The last element closes a
            // final run of the same type, which is why its count includes the element at i.
            if (ev.type != prevType && prevType != null) {
                toRemove = i - prevIdx - 1;
                base = i - 1;
            } else if (i == this.skipFrames.size() - 1) {
                toRemove = i - prevIdx;
                base = i;
            }
            for (int j = 0; j < toRemove; j++) {
                // A Start run is trimmed from its end down to prevIdx+1, so its first marker
                // stays. An End run is trimmed by repeatedly removing prevIdx, so its last marker
                // stays.
                if (prevType == SkipFrameEvent.Type.Start) {
                    this.skipFrames.remove(base--);
                } else {
                    this.skipFrames.remove(prevIdx);
                }
                i--;
            }
            if (ev.type != prevType) {
                prevType = ev.type;
                prevIdx = i;
            }
        }
    }

    /**
     * Removes a Start immediately followed by an End with the same timestamp, since that window is
     * empty. Other adjacent pairs are stepped over as a unit.
     */
    private void removeMatchedPairs() {
        int i = 0;
        while (i < this.skipFrames.size()) {
            if (((SkipFrameEvent)this.skipFrames.get(i)).type == SkipFrameEvent.Type.Start && i + 1 < this.skipFrames.size() && ((SkipFrameEvent)this.skipFrames.get(i + 1)).type == SkipFrameEvent.Type.End) {
                if (((SkipFrameEvent)this.skipFrames.get(i)).timestamp == ((SkipFrameEvent)this.skipFrames.get(i + 1)).timestamp) {
                    // The second remove at the same index takes the End, which has shifted into
                    // place.
                    this.skipFrames.remove(i);
                    this.skipFrames.remove(i);
                } else {
                    i += 2;
                }
            } else {
                i++;
            }
        }
    }

    public TouchEventSkipFilter(List frames) {
        this.skipFrames = frames;
        if (this.skipFrames != null) {
            collapseRuns();
            removeMatchedPairs();
        }
    }

    /**
     * Returns null to drop the touch. A list that starts with End means skipping began before the
     * recording, so touches earlier than that End minus 50 are dropped. A list that ends with
     * Start means skipping continues to the end, so touches later than that Start plus 50 are
     * dropped. For a Start at 1000 followed by an End at 2000, a touch at 1500 is dropped, while
     * one at 1040 is kept.
     */
    public TouchEvent filterTouch(TouchEvent ev) {
        if (!ArrayUtils.isEmptyList(this.skipFrames) && ev != null) {
            int i = 0;
            while (i < this.skipFrames.size()) {
                SkipFrameEvent frame = (SkipFrameEvent)this.skipFrames.get(i);
                if (i == 0 && frame.type == SkipFrameEvent.Type.End && ev.timestamp < frame.timestamp - 50) {
                    return null;
                }
                if (i == this.skipFrames.size() - 1 && frame.type == SkipFrameEvent.Type.Start && ev.timestamp > frame.timestamp + 50) {
                    return null;
                }
                if (i + 1 < this.skipFrames.size() && frame.type == SkipFrameEvent.Type.Start) {
                    SkipFrameEvent nextFrame = (SkipFrameEvent) this.skipFrames.get(i + 1);
                    if (ev.timestamp > frame.timestamp + 50 && ev.timestamp < nextFrame.timestamp - 50) {
                        return null;
                    }
                    // Start and End are read as one pair, so the index moves past both.
                    i += 2;
                } else {
                    i++;
                }
            }
            return ev;
        }
        return ev;
    }


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public Object transform(Object payload) {
        return filterTouch((TouchEvent)payload);
    }

}
