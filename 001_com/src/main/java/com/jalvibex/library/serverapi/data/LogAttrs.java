/*
 * Holds an optional format string and converts it to and from a JSONObject, writing the key only
 * when the string is non-null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

public class LogAttrs implements JsonSerializable {
    private static final String sLogTag = LogAttrs.class.getSimpleName();

    public String format;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("format", format);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    /**
     * Returns null for null input or when "format" cannot be read as a string; a missing key gives
     * a LogAttrs with a null format.
     */
    public static LogAttrs fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            LogAttrs r = new LogAttrs();
            if (j.has("format")) {
                r.format = j.getString("format");
            }

            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
        }

        return null;
    }

    /**
     * Sets the field on this same instance and returns it, so calls can be chained after
     * construction.
     */
    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
