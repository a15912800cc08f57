package com.jalvibex.library;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch options as the server receives them (environment.sdk.options): a copy whose values are
 * plain JSON values (JsonUtils.toJsonValue), so enums and objects are sent as text.
 */
final class OptionsUtils {
    private OptionsUtils() {
    }

    static HashMap<String, Object> sanitize(Map<?, ?> options) {
        HashMap<String, Object> result = new HashMap<>();
        if (options != null) {
            for (Map.Entry<?, ?> entry : options.entrySet()) {
                if (entry.getKey() != null) {
                    result.put(entry.getKey().toString(), JsonUtils.toJsonValue(entry.getValue()));
                }
            }
        }
        return result;
    }
}
