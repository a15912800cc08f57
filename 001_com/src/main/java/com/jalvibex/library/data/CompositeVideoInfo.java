package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The video fragments of one recording (bundle), keyed by fragment file path in the order they
 * were recorded, with the screen density and pixel stride they were captured with. clear starts a
 * new recording under a new bundle id.
 */
public class CompositeVideoInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = CompositeVideoInfo.class.getSimpleName();

    private String bundleId;
    private Float screenDensity;
    private int pixelStride;
    private final LinkedHashMap<String, VideoInfoItem> entries = new LinkedHashMap<>();

    public CompositeVideoInfo() {
        bundleId = UUID.randomUUID().toString();
    }

    /**
     * Copies the entries map; the items themselves are shared.
     */
    public CompositeVideoInfo(CompositeVideoInfo other) {
        synchronized (other) {
            bundleId = other.bundleId;
            screenDensity = other.screenDensity;
            pixelStride = other.pixelStride;
            entries.putAll(other.entries);
        }
    }

    public synchronized String getBundleId() {
        return bundleId;
    }

    public synchronized void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public synchronized Float getScreenDensity() {
        return screenDensity;
    }

    public synchronized void setScreenDensity(Float screenDensity) {
        this.screenDensity = screenDensity;
    }

    public synchronized int getPixelStride() {
        return pixelStride;
    }

    public synchronized void setPixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
    }

    public synchronized VideoInfoItem get(String fragmentFileName) {
        return entries.get(fragmentFileName);
    }

    public synchronized boolean containsKey(String fragmentFileName) {
        return entries.containsKey(fragmentFileName);
    }

    public synchronized void put(String fragmentFileName, VideoInfoItem item) {
        entries.put(fragmentFileName, item);
    }

    public synchronized void remove(String fragmentFileName) {
        entries.remove(fragmentFileName);
    }

    /**
     * Drops every fragment and starts a new bundle id.
     */
    public synchronized void clear() {
        entries.clear();
        bundleId = UUID.randomUUID().toString();
    }

    /**
     * A snapshot of the fragment paths, oldest first.
     */
    public synchronized ArrayList<String> getKeys() {
        return new ArrayList<>(entries.keySet());
    }

    /**
     * A snapshot of the entries, oldest first.
     */
    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return new LinkedHashMap<>(entries).entrySet();
    }

    @Override
    public synchronized JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("BundleId", bundleId);
            if (screenDensity != null) {
                result.put("ScreenDensity", screenDensity.doubleValue());
            }
            result.put("PixelStride", pixelStride);

            JSONObject items = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : entries.entrySet()) {
                items.put(entry.getKey(), entry.getValue().toJsonObject());
            }
            result.put("Entries", items);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }

    /**
     * Null for null input or malformed JSON.
     */
    public static CompositeVideoInfo fromJsonObject(JSONObject value) {
        if (value == null) {
            return null;
        }

        try {
            CompositeVideoInfo result = new CompositeVideoInfo();
            result.bundleId = value.optString("BundleId", result.bundleId);
            if (value.has("ScreenDensity")) {
                result.screenDensity = (float) value.getDouble("ScreenDensity");
            }
            result.pixelStride = value.optInt("PixelStride");

            JSONObject items = value.optJSONObject("Entries");
            if (items != null) {
                Iterator<String> keys = items.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    VideoInfoItem item = VideoInfoItem.fromJsonObject(items.getJSONObject(key));
                    if (item != null) {
                        result.entries.put(key, item);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + value, e);
        }

        return null;
    }

    public static CompositeVideoInfo fromJsonString(String json) {
        if (json == null) {
            return null;
        }

        try {
            return fromJsonObject(new JSONObject(json));
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json, e);
        }

        return null;
    }
}
