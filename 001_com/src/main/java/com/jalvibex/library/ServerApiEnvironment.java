package com.jalvibex.library;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The environment the server API takes (platform, app, hardware, sdk), as the core builds it for
 * its session and issue requests, as a map for the modular layer.
 */
final class ServerApiEnvironment {
    private ServerApiEnvironment() {
    }

    @NonNull
    static Map<String, Serializable> buildEnvironmentMap(@Nullable OptionsContainer options) {
        final Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            return new HashMap<>();
        }
        try {
            final Map<String, Serializable> result = toMap(JalvibexCore.getInstance().createEnvironment(context).toJsonObject());
            if (options != null) {
                final Serializable sdk = result.get("sdk");
                if (sdk instanceof Map) {
                    ((Map<String, Serializable>) sdk).put("options", new HashMap<>(options.toMap()));
                }
            }
            return result;
        } catch (Throwable error) {
            JalvibexLogger.e("ServerApiEnvironment", "Failed to build environment", error);
            return new HashMap<>();
        }
    }

    @NonNull
    static HashMap<String, Serializable> toMap(@Nullable JSONObject object) {
        final HashMap<String, Serializable> result = new HashMap<>();
        if (object == null) {
            return result;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            result.put(key, toSerializable(object.opt(key)));
        }
        return result;
    }

    @Nullable
    private static Serializable toSerializable(@Nullable Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final ArrayList<Serializable> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toSerializable(array.opt(i)));
            }
            return list;
        }
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value instanceof Serializable ? (Serializable) value : String.valueOf(value);
    }
}
