package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.TimeUtils;

import org.json.JSONObject;

/**
 * A message the user wrote that the server has not confirmed yet. local_id lets the server's copy
 * replace it; created_on is sent as an ISO 8601 time.
 */
public class InitialMessage implements Message {
    private static final String sLogTag = InitialMessage.class.getSimpleName();

    public long created_on;
    public String text;
    public String local_id;

    @Override
    public String getId() {
        return local_id;
    }

    @Override
    public MessageType getType() {
        return MessageType.User;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getTimestamp() {
        return created_on;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("text", text);
            o.put("created_on", TimeUtils.formatIso(created_on));
            o.putOpt("local_id", local_id);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }

    public static InitialMessage fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        InitialMessage r = new InitialMessage();
        r.text = j.has("text") ? j.optString("text") : null;
        r.created_on = TimeUtils.parseIso(j.optString("created_on", null));
        r.local_id = j.has("local_id") ? j.optString("local_id") : null;
        return r;
    }

    public static final JsonCreator<InitialMessage> FROM_JSON_CREATOR = InitialMessage::fromJsonObject;
}
