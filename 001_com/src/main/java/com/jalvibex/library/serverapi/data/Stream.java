package com.jalvibex.library.serverapi.data;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * One file of a report bundle as the manifest lists it. The attribute objects are written only
 * when set: attrs for the screenshot, video_attrs for the video, log_attrs for the logs.
 */
public class Stream implements JsonSerializable {
    private static final String sLogTag = Stream.class.getSimpleName();

    public enum Type {
        Video("video"),
        Screenshot("screenshot"),
        CustomAttachment("custom_attachment"),
        Touch("touch"),
        Traces("traces"),
        Events("events"),
        Log("log"),
        InternalLog("internal_log"),
        Network("network"),
        ViewTree("view_tree"),
        Crash("crash");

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

    public String name;
    public String type;
    public String filename;
    public ScreenshotAttrs attrs;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("name", name);
            o.putOpt("type", type);
            o.putOpt("filename", filename);
            if (attrs != null) {
                o.put("attrs", attrs.toJsonObject());
            }
            if (video_attrs != null) {
                o.put("video_attrs", video_attrs.toJsonObject());
            }
            if (log_attrs != null) {
                o.put("log_attrs", log_attrs.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    public static Stream fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            Stream r = new Stream();
            r.name = j.has("name") ? j.getString("name") : null;
            r.type = j.has("type") ? j.getString("type") : null;
            r.filename = j.has("filename") ? j.getString("filename") : null;
            r.attrs = ScreenshotAttrs.fromJsonObject(j.optJSONObject("attrs"));
            r.video_attrs = VideoAttrs.fromJsonObject(j.optJSONObject("video_attrs"));
            r.log_attrs = LogAttrs.fromJsonObject(j.optJSONObject("log_attrs"));
            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
        }

        return null;
    }
}
