/*
 * Interface for items that carry a timestamp, with static helpers that drop old entries from the
 * front of a list. The list must be sorted oldest first.
 */
package com.jalvibex.library;

import java.util.List;

interface Timestamped {
    long getTimestamp();

    abstract class TimestampTrimmer {

        /**
         * Removes the first rect while the second one is older than the retention window, so at
         * least one entry always stays. Example: now is 10000, retention is 1000, and timestamps
         * are 8000, 8500, 9500. 8000 is dropped because 8500 < 9000. Then 9500 is not below 9000,
         * so 8500 and 9500 remain.
         */
        static void trimEvents(RectHistory history, long retentionMillis) {
            long cutoff = System.currentTimeMillis();
            while (history.getRects().size() > 1 &&
                    ((RectEntry) history.getRects().get(1)).getTimestamp() < cutoff - retentionMillis) {
                history.removeRect(0);
            }
        }

        /**
         * The same rule as trimEvents for any list of Timestamped items. The newest entry older
         * than the cutoff is kept whenever the entry after it is inside the window.
         */
        static void trimList(List items, long retentionMillis) {
            long cutoff = System.currentTimeMillis();
            while (items.size() > 1 &&
                    ((Timestamped) items.get(1)).getTimestamp() < cutoff - retentionMillis) {
                items.remove(0);
            }
        }
    }
}
