/*
 * Contract for objects that convert themselves into a JSONObject.
 */
package com.jalvibex.library;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJsonObject();
}
