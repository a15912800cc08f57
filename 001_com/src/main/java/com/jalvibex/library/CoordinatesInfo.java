/*
 * Pairs a coordinates object with a timestamp and picks, from a list sorted by time, the
 * coordinates whose time spans touch a window.
 */
package com.jalvibex.library;

import java.util.ArrayList;
import java.util.List;

public class CoordinatesInfo implements Timestamped {
    public final Object coordinates;
    public final long timestamp;

    CoordinatesInfo(Object coordinates, long timestamp) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }

    /**
     * Walks the list backwards by consecutive pairs and adds the earlier point of each pair whose
     * span overlaps the window. It stops at the first non-overlapping pair older than the window
     * start. The last point is then added for a crash or when its timestamp is in the window. For
     * timestamps 10, 20, 30 and window 15 to 25, the result is 20, then 10; 30 is added only for a
     * crash. An empty list gives an empty result.
     */
    public static List collectCoordinatesInRange(List<CoordinatesInfo> points, long marginLeftMs, long marginRightMs, boolean isCrash) {
        List<Object> renderParams = new ArrayList<>();
        CoordinatesInfo coordinatesBefore;
        CoordinatesInfo coordinatesAfter;

        for (int i = points.size() - 1; i > 0; i--) {
            coordinatesBefore = points.get(i - 1);
            coordinatesAfter = points.get(i);

            if (NumericUtils.rangesOverlap(coordinatesBefore.timestamp, coordinatesAfter.timestamp, marginLeftMs, marginRightMs)) {
                renderParams.add(coordinatesBefore.coordinates);
            } else if (coordinatesBefore.timestamp < marginLeftMs) {
                // not necessary to collect further
                break;
            }
        }

        if (points.size() > 0) {
            coordinatesAfter = points.get(points.size() - 1);
            if (isCrash || NumericUtils.rangesOverlap(coordinatesAfter.timestamp, coordinatesAfter.timestamp, marginLeftMs, marginRightMs)) {
                renderParams.add(coordinatesAfter.coordinates);
            }
        }

        return renderParams;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CoordinatesInfo{" +
                "Coordinates=" + coordinates +
                ", Timestamp=" + timestamp +
                '}';
    }
}
