package com.jalvibex.library.options;

import android.os.BaseBundle;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Serializable values of a bundle (for example manifest meta-data) into an options map.
 */
final class BundleOptionsReader {
    private BundleOptionsReader() {
    }

    @Nullable
    static Map<String, Serializable> toMap(@Nullable BaseBundle bundle) {
        if (bundle == null) {
            return null;
        }
        HashMap<String, Serializable> result = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Serializable) {
                result.put(key, (Serializable) value);
            }
        }
        return result;
    }
}
