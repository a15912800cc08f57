/*
 * Holds a set of signature strings and converts it to and from a JSON object that keeps them in a
 * "Signatures" array.
 */
package com.jalvibex.library;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureList implements JsonSerializable {
    private static final String TAG = "c0";

    public final HashSet<String> signatures = new HashSet<>();


    /**
     * Returns null for null or unparsable input and logs the parse failure; an object without
     * "Signatures" gives an empty list.
     */
    public static SignatureList fromJson(String appSettings) {
        if (appSettings == null) {
            return null;
        }

        SignatureList appSettingsL = new SignatureList();

        try {
            JSONObject json = new JSONObject(appSettings);

            if (json.has("Signatures")) {
                JSONArray feautres = json.getJSONArray("Signatures");
                for (int i = 0; i < feautres.length(); i++) {
                    // Repeated strings collapse into one entry because signatures is a set.
                    appSettingsL.signatures.add(feautres.getString(i));
                }
            }

        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to parse json for: " + appSettings, ex);
            return null;
        }

        return appSettingsL;
    }


    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Array order follows set iteration, not the parsed order; if the put fails, the error
            // is logged and an empty object is returned.
            json.put("Signatures", new JSONArray(signatures));
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "Failed to convert to json.", e);
        }
        return json;
    }
}
