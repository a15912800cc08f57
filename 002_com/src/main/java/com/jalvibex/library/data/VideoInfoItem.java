/*
 * Metadata for one recorded video fragment: its start time, an optional duration, whether it holds
 * video, the orientation, and the disk memory level at recording. The end time is derived as start
 * plus duration. The item round-trips through JSON for storage inside the composite video info.
 */
package com.jalvibex.library.data;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.Logger;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoInfoItem implements JsonSerializable, Serializable {

    private static final String sLogTag = VideoInfoItem.class.getSimpleName();

    public long TimestampMs;
    /**
     * Boxed, and null until set directly or through setEndTimestamp. It must be set before
     * getEndTimestamp is called, since the sum there unboxes it.
     */
    public Long DurationMs;
    public boolean HasVideo;
    public Orientation Orientation;
    /**
     * SendBundleInfo.updateNoVideoReason reads this; a level that is not normal marks the report
     * LowDiskMemory.
     */
    public DiskMemoryLevel DiskMemoryLevel;

    public VideoInfoItem(long timestamp, boolean hasVideo, Orientation orientation, DiskMemoryLevel diskMemoryLevel) {
        TimestampMs = timestamp;
        HasVideo = hasVideo;
        Orientation = orientation;
        this.DiskMemoryLevel = diskMemoryLevel;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public VideoInfoItem() {
    }

    public long getEndTimestamp() {
        // For example, TimestampMs 1000 and DurationMs 250 give 1250.
        return TimestampMs + DurationMs;
    }

    public void setEndTimestamp(long value) {
        // TimestampMs must already hold the start. For example, an end of 1250 with a start of
        // 1000 stores 250, and an end before the start stores a negative duration.
        DurationMs = value - TimestampMs;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            result.put("TimestampMs", TimestampMs);
            // A null duration is left out, so the restored item again has a null DurationMs.
            result.putOpt("DurationMs", DurationMs);
            result.put("HasVideo", HasVideo);

            if (Orientation != null) {
                // Stored by name() so that valueOf can read it back.
                result.put("Orientation", Orientation.name());
            }

            if (DiskMemoryLevel != null) {
                result.put("DiskMemoryLevel", DiskMemoryLevel.name());
            }
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }

    public static VideoInfoItem fromJsonObject(JSONObject value) {
        if (value == null) {
            return null;
        }

        try {
            // Missing keys keep the defaults: TimestampMs 0, HasVideo false, and null for the
            // rest.
            VideoInfoItem result = new VideoInfoItem();

            if (value.has("TimestampMs")) {
                result.TimestampMs = value.getLong("TimestampMs");
            }

            if (value.has("DurationMs")) {
                result.DurationMs = value.getLong("DurationMs");
            }

            if (value.has("HasVideo")) {
                result.HasVideo = value.getBoolean("HasVideo");
            }

            if (value.has("Orientation")) {
                // An unknown name is logged and leaves the field null, without discarding the
                // item.
                try {
                    result.Orientation = com.jalvibex.library.Orientation.valueOf(value.getString("Orientation"));
                } catch (IllegalArgumentException e) {
                    Logger.logError(sLogTag, "Failed to parse Orientation field for: " + value.toString(), e);
                }
            }

            if (value.has("DiskMemoryLevel")) {
                try {
                    result.DiskMemoryLevel = JalvibexTrackerStorage.DiskMemoryLevel.valueOf(value.getString("DiskMemoryLevel"));
                } catch (IllegalArgumentException e) {
                    Logger.logError(sLogTag, "Failed to parse DiskMemoryLevel field for: " + value.toString(), e);
                }
            }

            return result;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + value.toString(), e);
        }

        return null;
    }
}
