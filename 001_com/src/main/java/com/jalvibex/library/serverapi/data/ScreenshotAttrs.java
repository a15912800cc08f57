package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Size of the report screenshot and whether the user marked areas on it.
 */
public class ScreenshotAttrs implements JsonSerializable, Serializable {
    private static final String sLogTag = ScreenshotAttrs.class.getSimpleName();

    public int width;
    public int height;
    public boolean marked_areas;

    public ScreenshotAttrs() {
    }

    /**
     * A null bitmap leaves the size at 0 by 0.
     */
    public ScreenshotAttrs(Bitmap screenshot, boolean markedAreas) {
        if (screenshot != null) {
            width = screenshot.getWidth();
            height = screenshot.getHeight();
        }
        marked_areas = markedAreas;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("width", width);
            o.put("height", height);
            o.put("marked_areas", marked_areas);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    public static ScreenshotAttrs fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        ScreenshotAttrs r = new ScreenshotAttrs();
        r.width = j.optInt("width");
        r.height = j.optInt("height");
        r.marked_areas = j.optBoolean("marked_areas");
        return r;
    }
}
