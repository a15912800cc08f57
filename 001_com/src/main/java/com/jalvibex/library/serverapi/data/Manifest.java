/*
 * Holds a versioned list of stream entries with optional attributes, timestamps, an id and a
 * reason string, and converts it to a JSONObject or parses it from a JSON string. Each stream and
 * the timestamps are converted through their own classes. attrs passes through as a raw
 * JSONObject, not as a typed object. Parse failures are logged and give null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manifest implements JsonSerializable {
    private static final String sLogTag = Manifest.class.getSimpleName();

    /**
     * A primitive that is always written, so an unset manifest reports version 0.
     */
    public int version; // manifest format version
    public ArrayList<Stream> files;
    /**
     * Kept as a raw JSONObject and written as the same object without being parsed into fields.
     */
    public JSONObject attrs;
    public TimeStamps time;
    public String id;
    public String no_video_reason;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("version", version);
            if (files != null) {
                JSONArray ar = new JSONArray();
                // A null entry throws inside the try, so "files" and every key after it are left
                // out while "version" stays in the result.
                for (Stream s : files) {
                    ar.put(s.toJsonObject());
                }

                o.put("files", ar);
            }
            if (attrs != null) {
                o.put("attrs", attrs);
            }
            if (time != null) {
                o.put("time", time.toJsonObject());
            }
            o.putOpt("id", id);
            o.putOpt("no_video_reason", no_video_reason);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    /**
     * Takes raw text, not a parsed object; malformed JSON, a wrong value type or a failing entry
     * all log the input string and return null.
     */
    public static Manifest fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject j = new JSONObject(jsonString);

            Manifest r = new Manifest();
            if (j.has("version")) {
                r.version = j.getInt("version");
            }

            if (j.has("files")) {
                // The cast throws if "files" is not an array, and the catch turns that into a null
                // result.
                JSONArray obj = (JSONArray)j.get("files");
                r.files = new ArrayList<>(obj.length());
                for (int idx = 0; idx < obj.length(); ++idx) {
                    JSONObject fileJson = obj.getJSONObject(idx);
                    // Each entry is converted through the stream class, and the list keeps the
                    // same order as the array.
                    r.files.add(Stream.fromJsonObject(fileJson));
                }
            }
            if (j.has("attrs")) {
                r.attrs = j.getJSONObject("attrs");
            }
            if (j.has("time")) {
                r.time = TimeStamps.fromJsonObject(j.getJSONObject("time"));
            }
            if (j.has("id")) {
                r.id = j.getString("id");
            }
            if (j.has("no_video_reason")) {
                r.no_video_reason = j.getString("no_video_reason");
            }

            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }

        return null;
    }
}
