/*
 * Models the server's reply to a session request: ok and error at the top level, plus a result
 * holding the issued access token, anonymity flags and an isInvalid marker. Besides parsing and
 * serializing, it offers two chaining mutators that let local code mark a session invalid. Both
 * create the result on demand so the flag always has somewhere to live.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

public class CreateSessionResponse implements JsonSerializable {
    public Data result;
    public boolean ok;
    public Error error;

    private static final String sLogTag = CreateSessionResponse.class.getSimpleName();

    public static class Data {
        public String access_token;
        public boolean anonymous;
        public Config config;
        /**
         * Read and written under the camelCase key isInvalid, unlike the snake_case keys around
         * it.
         */
        public boolean isInvalid;
    }

    /**
     * Created only when the result contains a config key; otherwise result.config stays null.
     */
    public static class Config {
        public boolean allow_anonymous;
    }

    public static CreateSessionResponse fromJsonString(String json) {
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
     * Missing keys leave defaults, so {"ok":true} yields ok true with result null. A wrongly typed
     * nested value, such as config being a string, discards the entire response and returns null.
     */
    public static CreateSessionResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            CreateSessionResponse result = new CreateSessionResponse();

            if (jsonObject.has("result")) {
                JSONObject resultObject = jsonObject.getJSONObject("result");
                result.result = new Data();

                if (resultObject.has("access_token")) {
                    result.result.access_token = resultObject.getString("access_token");
                }

                if (resultObject.has("anonymous")) {
                    result.result.anonymous = resultObject.getBoolean("anonymous");
                }

                if (resultObject.has("config")) {
                    JSONObject configObject = resultObject.getJSONObject("config");
                    result.result.config = new Config();

                    if (configObject.has("allow_anonymous")) {
                        result.result.config.allow_anonymous = configObject.getBoolean("allow_anonymous");
                    }
                }

                if (resultObject.has("isInvalid")) {
                    result.result.isInvalid = resultObject.getBoolean("isInvalid");
                }
            }

            if (jsonObject.has("error")) {
                result.error = Error.fromJsonObject(jsonObject.getJSONObject("error"));
            }

            if (jsonObject.has("ok")) {
                result.ok = jsonObject.getBoolean("ok");
            }

            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }

    /**
     * Mutates and returns this for chaining. On a response with no result a fresh Data is created,
     * so access_token stays null and only isInvalid is set.
     */
    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        if (this.result == null) {
            this.result = new Data();
        }

        this.result.isInvalid = isInvalid;

        return this;
    }

    /**
     * Always sets isInvalid to true along with the error and leaves ok as it was; for example, new
     * CreateSessionResponse().withError(e) gives ok false, error e and result.isInvalid true.
     */
    public CreateSessionResponse withError(Error error) {
        if (this.result == null) {
            this.result = new Data();
        }

        this.result.isInvalid = true;
        this.error = error;

        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // anonymous and isInvalid are written whenever result exists, so a serialized result
            // always carries both booleans.
            if (result != null) {
                JSONObject resultObject = new JSONObject();
                resultObject.putOpt("access_token", this.result.access_token);
                resultObject.put("anonymous", this.result.anonymous);

                if (this.result.config != null) {
                    JSONObject config = new JSONObject();
                    config.put("allow_anonymous", this.result.config.allow_anonymous);
                    resultObject.put("config", config);
                }

                resultObject.put("isInvalid", this.result.isInvalid);
                jsonObject.put("result", resultObject);
            }

            jsonObject.put("ok", this.ok);

            Error error = this.error;
            if (error != null) {
                jsonObject.put("error", error.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
