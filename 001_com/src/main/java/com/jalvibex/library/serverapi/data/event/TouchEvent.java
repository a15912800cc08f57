package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One stage of a touch: where it was (in dp, on screen), its pressure, contact radii and tool.
 * All stages of one touch share the id.
 */
public class TouchEvent extends Event {
    private static final String sLogTag = TouchEvent.class.getSimpleName();

    private static final int TOOL_TOUCH = 1;
    private static final int TOOL_MOUSE = 2;
    private static final int TOOL_PEN = 3;
    private static final int TOOL_OTHER = 5;
    private static final int TOOL_ERASER = 6;

    public enum Type {
        Begin("begin"),
        Move("move"),
        End("end");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    public String type;
    public String id;
    public int x;
    public int y;
    public float force;
    public float majorRadius;
    public float minorRadius;
    public int tool;

    public TouchEvent() {
    }

    public TouchEvent(long timestamp) {
        super(timestamp);
    }

    /**
     * Maps a MotionEvent tool type to the tool code sent; unknown types give TOOL_OTHER.
     */
    public static int getTool(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER: return TOOL_TOUCH;
            case MotionEvent.TOOL_TYPE_STYLUS: return TOOL_PEN;
            case MotionEvent.TOOL_TYPE_MOUSE: return TOOL_MOUSE;
            case MotionEvent.TOOL_TYPE_ERASER: return TOOL_ERASER;
            default: return TOOL_OTHER;
        }
    }

    public void setTool(int toolType) {
        tool = getTool(toolType);
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.putOpt("type", type);
            result.putOpt("id", id);
            result.put("x", x);
            result.put("y", y);
            result.put("force", (double) force);
            result.put("major_radius", (double) majorRadius);
            result.put("minor_radius", (double) minorRadius);
            result.put("tool", tool);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        TouchEvent that = (TouchEvent) o;
        return x == that.x && y == that.y && tool == that.tool && Float.compare(force, that.force) == 0
                && Float.compare(majorRadius, that.majorRadius) == 0 && Float.compare(minorRadius, that.minorRadius) == 0
                && Objects.equals(type, that.type) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, id, x, y, force, majorRadius, minorRadius, tool);
    }
}
