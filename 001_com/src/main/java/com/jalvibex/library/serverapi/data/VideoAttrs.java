package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * Describes the video file of a report: container format, codec, frame rate, frame size and the
 * padding added around the frame.
 */
public class VideoAttrs implements JsonSerializable {
    private static final String sLogTag = VideoAttrs.class.getSimpleName();

    public String format;
    public String codec;
    public int frame_rate;
    public int width;
    public int height;
    public int vpadding;
    public int hpadding;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("format", format);
            o.putOpt("codec", codec);
            o.put("frame_rate", frame_rate);
            o.put("width", width);
            o.put("height", height);
            o.put("vpadding", vpadding);
            o.put("hpadding", hpadding);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    public static VideoAttrs fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            VideoAttrs r = new VideoAttrs();
            r.format = j.has("format") ? j.getString("format") : null;
            r.codec = j.has("codec") ? j.getString("codec") : null;
            r.frame_rate = j.optInt("frame_rate");
            r.width = j.optInt("width");
            r.height = j.optInt("height");
            r.vpadding = j.optInt("vpadding");
            r.hpadding = j.optInt("hpadding");
            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
        }

        return null;
    }
}
