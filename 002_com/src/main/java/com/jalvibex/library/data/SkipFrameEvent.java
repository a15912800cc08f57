/*
 * A timestamped event marking the start or end of a stretch of skipped frames. It adds a "type"
 * key to the JSON that the Event base class writes and reads. isSynthetic is never written by
 * fillJsonObject, so an event restored with fromJsonObject always reads false there.
 */
package com.jalvibex.library.data;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class SkipFrameEvent extends Event {

    private static final String sLogTag = SkipFrameEvent.class.getSimpleName();

    public enum Type {
        Start,
        End
    }

    public Type type;

    public transient boolean isSynthetic;

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);

        this.type = type;
    }

    /**
     * Returns this so the call can be chained, for example new SkipFrameEvent(t,
     * Type.Start).withIsSynthetic(true).
     */
    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;

        return this;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public SkipFrameEvent() {
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        // The base fields are written first, and the type is added to the same object.
        super.fillJsonObject(result);

        try {
            if (type != null) {
                result.putOpt("type", type.name());
            }
        } catch (Exception e) {
            Logger.error(sLogTag, "Failed to convert to json.", e);
        }
    }

    public static SkipFrameEvent fromJsonObject(JSONObject value) {
        if (value == null) {
            return null;
        }

        try {
            SkipFrameEvent result = new SkipFrameEvent();

            // The base fields are filled before the type is read. An unknown type name is logged
            // and leaves type null, but the event is still returned.
            Event.fillFromJson(value, result);

            if (value.has("type")) {
                try {
                    result.type = Type.valueOf(value.getString("type"));
                } catch (IllegalArgumentException e) {
                    Logger.error(sLogTag, "Failed to parse json for: " + value.toString(), e);
                }
            }

            return result;
        } catch (Exception e) {
            Logger.error(sLogTag, "Failed to parse json for: " + value.toString(), e);
        }

        return null;
    }
}
