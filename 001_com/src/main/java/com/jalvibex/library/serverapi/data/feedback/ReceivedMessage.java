package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.TimeUtils;
import com.jalvibex.library.serverapi.data.Environment;

import org.json.JSONObject;

/**
 * A message of the feedback thread as the server holds it. environment is that of the device the
 * user wrote from. isSynthetic marks a message the SDK made itself (the greeting), which is kept
 * locally only; isVersionChanged and versionChangedFrom are worked out locally.
 */
public class ReceivedMessage implements Message {
    private static final String sLogTag = ReceivedMessage.class.getSimpleName();

    public enum Status {
        Unread("unread"),
        Read("read");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Only "read" (any case) gives Read.
         */
        public static Status fromString(String value) {
            return Read.value.equalsIgnoreCase(value) ? Read : Unread;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String _id;
    public MessageType type = MessageType.User;
    public Status status = Status.Unread;
    public long created_on;
    public long received_on;
    public String text;
    public Environment environment;
    public boolean isSynthetic;
    public Boolean isVersionChanged;
    public String versionChangedFrom;

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * created_on, or received_on for a message without one.
     */
    @Override
    public long getTimestamp() {
        return created_on != 0 ? created_on : received_on;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("_id", _id);
            o.put("type", type.toString());
            o.put("status", status.toString());
            if (created_on != 0) {
                o.put("created_on", TimeUtils.formatIso(created_on));
            }
            if (received_on != 0) {
                o.put("received_on", TimeUtils.formatIso(received_on));
            }
            o.putOpt("text", text);
            if (environment != null) {
                o.put("environment", environment.toJsonObject());
            }
            if (isSynthetic) {
                o.put("is_synthetic", true);
            }
            o.putOpt("is_version_changed", isVersionChanged);
            o.putOpt("version_changed_from", versionChangedFrom);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }

    public static ReceivedMessage fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            ReceivedMessage r = new ReceivedMessage();
            r._id = j.has("_id") ? j.getString("_id") : null;
            r.type = MessageType.fromString(j.optString("type", null));
            r.status = Status.fromString(j.optString("status", null));
            r.created_on = TimeUtils.parseIso(j.optString("created_on", null));
            r.received_on = TimeUtils.parseIso(j.optString("received_on", null));
            r.text = j.has("text") ? j.getString("text") : null;
            if (j.has("environment")) {
                r.environment = Environment.fromJsonObject(j.getJSONObject("environment"));
            }
            r.isSynthetic = j.optBoolean("is_synthetic");
            if (j.has("is_version_changed")) {
                r.isVersionChanged = j.getBoolean("is_version_changed");
            }
            r.versionChangedFrom = j.has("version_changed_from") ? j.getString("version_changed_from") : null;
            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j, e);
        }

        return null;
    }

    public static final JsonCreator<ReceivedMessage> FROM_JSON_CREATOR = ReceivedMessage::fromJsonObject;
}
