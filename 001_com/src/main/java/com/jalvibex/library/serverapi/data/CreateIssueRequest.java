/*
 * Holds an issue-creation payload as public fields and converts it to and from org.json objects.
 * fromJsonString parses text and hands the JSONObject to fromJsonObject, which copies each key
 * only when it is present. toJsonObject writes the fields back under the same key names, so the
 * two directions round-trip. A parse failure is logged and gives null, while a serialization
 * failure is logged and returns whatever was built so far.
 */
package com.jalvibex.library.serverapi.data;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateIssueRequest implements JsonSerializable {
    public String app_token;
    public String access_token;
    public String type;
    public Environment environment;
    /**
     * Severity is read with getInt and always written back, so an absent key reads and
     * re-serializes as 0.
     */
    public int severity;
    public String summary;
    public String description;
    public String created_on;
    public String email;
    public ArrayList<String> labels;
    public ArrayList<String> signatures;
    public boolean has_jalvibex_error;
    public long bundle_size;
    public Source source;
    public String bundle_sha256;
    public boolean e2e_encrypted;

    private static final String sLogTag = CreateIssueRequest.class.getSimpleName();

    /**
     * Either field may stay null, because fromJsonObject creates a Source whenever the source key
     * exists, even as an empty object.
     */
    public static class Source implements Serializable {
        public String type;
        public String origin;

        public Source() {

        }

        public Source(String type) {
            this.type = type;
        }

        @NonNull
        @Override
        public String toString() {
            return "Source{" +
                    "type='" + type + '\'' +
                    ", origin='" + origin + '\'' +
                    '}';
        }
    }

    /**
     * Returns null for null input and for text that is not a JSON object; the exception is logged
     * with the raw input, not thrown.
     */
    public static CreateIssueRequest fromJsonString(String json) {
        if (json == null) {
            return null;
        }
 
        try {
            JSONObject jsonObject = new JSONObject(json);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json, e);
        }
        
        return null;
    }

    /**
     * Keys missing from the object keep Java defaults (null, 0, false). A present key with the
     * wrong type, such as "severity":"high" where getInt needs a number, throws inside the try, so
     * the whole request is dropped: null is returned and the exception logged, not just that one
     * field lost.
     */
    public static CreateIssueRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            CreateIssueRequest result = new CreateIssueRequest();

            if (jsonObject.has("app_token")) {
                result.app_token = jsonObject.getString("app_token");
            }

            if (jsonObject.has("access_token")) {
                result.access_token = jsonObject.getString("access_token");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            // Delegates to Environment.fromJsonObject; getJSONObject throws if the value is not an
            // object, which ends parsing as described above.
            if (jsonObject.has("environment")) {
                result.environment = Environment.fromJsonObject(jsonObject.getJSONObject("environment"));
            }

            if (jsonObject.has("severity")) {
                result.severity = jsonObject.getInt("severity");
            }

            if (jsonObject.has("summary")) {
                result.summary = jsonObject.getString("summary");
            }

            if (jsonObject.has("description")) {
                result.description = jsonObject.getString("description");
            }

            if (jsonObject.has("created_on")) {
                result.created_on = jsonObject.getString("created_on");
            }

            if (jsonObject.has("email")) {
                result.email = jsonObject.getString("email");
            }

            if (jsonObject.has("e2e_encrypted")) {
                result.e2e_encrypted = jsonObject.getBoolean("e2e_encrypted");
            }

            if (jsonObject.has("labels")) {
                JSONArray labels = jsonObject.getJSONArray("labels");
                // Presized to the array length, with elements kept in JSON order; an empty array
                // gives an empty list rather than null, and toJsonObject writes it back as [].
                result.labels = new ArrayList<>(labels.length());

                for (int i = 0; i < labels.length(); i++) {
                    String label = labels.getString(i);
                    result.labels.add(label);
                }
            }

            if (jsonObject.has("signatures")) {
                JSONArray signatures = jsonObject.getJSONArray("signatures");
                result.signatures = new ArrayList<>(signatures.length());

                for (int i = 0; i < signatures.length(); i++) {
                    String signature = signatures.getString(i);
                    result.signatures.add(signature);
                }
            }

            if (jsonObject.has("has_jalvibex_error")) {
                result.has_jalvibex_error = jsonObject.getBoolean("has_jalvibex_error");
            }

            if (jsonObject.has("bundle_size")) {
                result.bundle_size = jsonObject.getLong("bundle_size");
            }

            if (jsonObject.has("source")) {
                // Created before the inner keys are checked, so "source":{} produces a Source
                // whose type and origin are both null.
                result.source = new CreateIssueRequest.Source();

                JSONObject source = jsonObject.getJSONObject("source");
                if (source.has("type")) {
                    result.source.type = source.getString("type");
                }

                if (source.has("origin")) {
                    result.source.origin = source.getString("origin");
                }
            }

            if (jsonObject.has("bundle_sha256")) {
                result.bundle_sha256 = jsonObject.getString("bundle_sha256");
            }

            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        // putOpt skips null values, so null strings are left out rather than written as JSON null,
        // while primitives such as severity, has_jalvibex_error and bundle_size are always
        // written.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("app_token", this.app_token);
            jsonObject.putOpt("access_token", this.access_token);
            jsonObject.putOpt("type", this.type);

            Environment environment = this.environment;
            if (environment != null) {
                jsonObject.put("environment", environment.toJsonObject());
            }

            jsonObject.put("severity", this.severity);
            jsonObject.putOpt("summary", this.summary);
            jsonObject.putOpt("description", this.description);
            jsonObject.putOpt("created_on", this.created_on);
            jsonObject.putOpt("email", this.email);
            // The primitive boolean is autoboxed, so putOpt always writes e2e_encrypted, whether
            // true or false.
            jsonObject.putOpt("e2e_encrypted", this.e2e_encrypted);

            if (this.labels != null) {
                // JSONArray(Collection) copies the list elements in order; a null list leaves the
                // key out entirely.
                jsonObject.putOpt("labels", new JSONArray(this.labels));
            }

            if (this.signatures != null) {
                jsonObject.put("signatures", new JSONArray(this.signatures));
            }

            jsonObject.put("has_jalvibex_error", this.has_jalvibex_error);
            jsonObject.put("bundle_size", this.bundle_size);

            if (this.source != null) {
                JSONObject source = new JSONObject();

                source.putOpt("type", this.source.type);
                source.putOpt("origin", this.source.origin);

                jsonObject.put("source", source);
            }

            if (this.bundle_sha256 != null) {
                jsonObject.putOpt("bundle_sha256", this.bundle_sha256);
            }
        } catch (Exception e) {
            // On failure the partly filled object is still returned, so callers cannot tell a
            // failure from a sparse request.
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
