/*
 * Holds one issue report while it is built and sent: the texts, severity and type, labels, user
 * attributes, video, crash and screenshot info, environment and encryption flag. The public
 * constructors fill in the current environment and the stored user attributes, and a report made
 * from code then merges its own values on top. toCreateIssueRequest builds the server request.
 * toJsonObject and fromJsonObject round-trip the bundle for storage, leaving out Attachments.
 */
package com.jalvibex.library.data;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.contracts.exchange.Attachment;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendBundleInfo implements JsonSerializable, Serializable {

    private static final String sLogTag = SendBundleInfo.class.getSimpleName();

    public String Summary;
    public String Description;
    public String Email;

    public IssueSeverity Severity;
    public IssueType Type;

    public CompositeVideoInfo VideoInfo;
    public ArrayList<String> Labels;
    /**
     * Starts as the stored user attributes, and report attributes then override entries with the
     * same keys.
     */
    public HashMap<String, Object> UserAttributes;
    public CrashInfo CrashInfo;
    public ScreenshotAttrs ScreenshotAttrs;
    public Environment Environment;
    public CreateIssueRequest.Source IssueSource;

    /**
     * When this is Unknown, updateNoVideoReason may refine it to LowDiskMemory.
     */
    public NoVideoReason NoVideoReason;

    /**
     * False when the user chose to send the report without its video.
     */
    public boolean IncludeVideo = true;
    /**
     * Attachments of a report made from code; sent after those of the attachments provider. Not
     * kept in the JSON form.
     */
    public ArrayList<CustomAttachment> Attachments;
    /**
     * Whether the bundle is end-to-end encrypted; sent as e2e_encrypted.
     */
    public boolean Encrypted;
    /**
     * Kept through copies and JSON as "UUID", but not placed in the CreateIssueRequest.
     */
    private String uuid;

    /**
     * Used by fromJsonObject. It skips initialize, so the environment and attributes come only
     * from the stored JSON, not the current device.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public SendBundleInfo() {
    }

    public SendBundleInfo(NoVideoReason reason, boolean encrypted) {
        this.NoVideoReason = reason;
        Encrypted = encrypted;
        initialize();
    }

    public SendBundleInfo(NoVideoReason reason, String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean encrypted) {
        this.NoVideoReason = reason;
        Encrypted = encrypted;
        Summary = summary;
        Description = description;
        Severity = severity;
        Labels = labels;
        initialize();
    }

    /**
     * initialize runs before the report is applied, so the report's attributes land over the
     * stored ones rather than the other way round. Encrypted stays false.
     */
    public SendBundleInfo(NoVideoReason reason, ExtendedReport report) {
        this.NoVideoReason = reason;
        Type = report.getType();

        initialize();

        updateInfoFromExtendedReport(report);
    }

    /**
     * A copy for editing: the lists and maps are copied, the other objects shared.
     */
    public SendBundleInfo(SendBundleInfo other) {
        Summary = other.Summary;
        Description = other.Description;
        Email = other.Email;
        Severity = other.Severity;
        Type = other.Type;
        VideoInfo = other.VideoInfo;
        // Lists and maps are copied, so editing labels, attributes or attachments on the copy
        // leaves the original unchanged.
        Labels = other.Labels == null ? null : new ArrayList<>(other.Labels);
        UserAttributes = other.UserAttributes == null ? null : new HashMap<>(other.UserAttributes);
        CrashInfo = other.CrashInfo;
        ScreenshotAttrs = other.ScreenshotAttrs;
        Environment = other.Environment;
        IssueSource = other.IssueSource;
        NoVideoReason = other.NoVideoReason;
        IncludeVideo = other.IncludeVideo;
        Attachments = other.Attachments == null ? null : new ArrayList<>(other.Attachments);
        Encrypted = other.Encrypted;
        uuid = other.uuid;
    }

    /**
     * Takes what the app filled into a report made from code: texts, severity, labels,
     * attributes and attachments.
     */
    public void updateInfoFromExtendedReport(ExtendedReport report) {
        Summary = report.getSummary();
        Description = report.getDescription();
        Severity = report.getSeverity();
        // This replaces any labels already set, instead of appending to them.
        Labels = new ArrayList<>(report.getLabels());
        // The copy means the value conversion in setReportAttributes does not change the report's
        // own map.
        setReportAttributes(new HashMap<>(report.getAttributes()));

        // Only CustomAttachment instances are kept; other attachment types are dropped.
        Attachments = new ArrayList<>();
        for (Attachment attachment : report.getAttachments()) {
            if (attachment instanceof CustomAttachment) {
                Attachments.add((CustomAttachment) attachment);
            }
        }
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    private void initialize() {
        Environment = JalvibexCore.getInstance().getEnvironment(AppContextProvider.getApplication());

        // If the stored attributes fail to parse, the error is logged and UserAttributes keeps its
        // previous value, which is null on a new bundle.
        try {
            UserAttributes = JsonUtils.toMap(JalvibexCore.getInstance().getPreferences().getUserAttributes());
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to deserialize user attributes", e);
        }
    }

    private void setReportAttributes(HashMap<String, Object> userDefinedAttributes) {
        if (userDefinedAttributes == null) {
            return;
        }

        // Non-null values that are not Serializable are replaced by their toString, so the bundle
        // stays Serializable. For example, a plain object becomes its string form, while a String
        // or Integer is kept as is. setValue is not a structural change, so it is allowed during
        // the iteration.
        for (Map.Entry<String, Object> entry : userDefinedAttributes.entrySet()) {
            Object value = entry.getValue();

            if (value == null || (value instanceof Serializable)) {
                continue;
            }

            entry.setValue(value.toString());
        }

        if (UserAttributes == null) {
            UserAttributes = new HashMap<String, Object>();
        }

        UserAttributes.putAll(userDefinedAttributes);
    }

    /**
     * This only changes an Unknown reason. If any non-null video item reports a disk memory level
     * that is not normal, the reason becomes LowDiskMemory; otherwise it stays Unknown.
     */
    public void updateNoVideoReason() {
        if (NoVideoReason != com.jalvibex.library.data.NoVideoReason.Unknown) {
            return;
        }

        if (VideoInfo != null) {
            for (Map.Entry<String, VideoInfoItem> entry : VideoInfo.getEntries()) {
                if (entry.getValue() == null) {
                    continue;
                }

                if (!DiskMemoryLevel.isNormal(entry.getValue().DiskMemoryLevel)) {
                    NoVideoReason = com.jalvibex.library.data.NoVideoReason.LowDiskMemory;
                    return;
                }
            }
        }
    }

    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest createIssueRequest = new CreateIssueRequest();
        createIssueRequest.summary = Summary;
        createIssueRequest.description = Description;
        // A missing severity is sent as the int value of the first IssueSeverity constant.
        createIssueRequest.severity = Severity == null ? IssueSeverity.values()[0].getIntValue() : Severity.getIntValue();
        createIssueRequest.type = Type == null ? null : Type.toString();
        createIssueRequest.email = Email;
        createIssueRequest.source = IssueSource;
        // The labels list is shared with the request, not copied.
        createIssueRequest.labels = Labels;
        createIssueRequest.e2e_encrypted = Encrypted;

        // Crash signatures are sent unless the type is Bug. A null Type gives a null string, which
        // does not equal "Bug", so an untyped report with crash info still sends signatures.
        if (!IssueType.Bug.toString().equals(createIssueRequest.type) && CrashInfo != null) {
            createIssueRequest.signatures = CrashInfo.signatures;
        }

        return createIssueRequest;
    }

    @Override
    public JSONObject toJsonObject() {
        // Enums are written by name(), not toString, because fromJsonObject reads them back with
        // valueOf. For example, NoVideoReason.LowDiskMemory is stored as "LowDiskMemory", not
        // "low_disk_memory". An exception is logged, and the fields written so far are returned.
        JSONObject result = new JSONObject();

        try {
            // putOpt leaves a key out when its value is null.
            result.putOpt("Summary", Summary);
            result.putOpt("Description", Description);
            result.putOpt("Email", Email);

            if (Severity != null) {
                result.put("Severity", Severity.name());
            }

            if (Type != null) {
                result.put("Type", Type.name());
            }

            if (Labels != null) {
                result.put("Labels", new JSONArray(Labels));
            }

            if (VideoInfo != null) {
                result.putOpt("VideoInfo", VideoInfo.toJsonObject());
            }

            if (CrashInfo != null) {
                result.putOpt("CrashInfo", CrashInfo.toJsonObject());
            }

            if (ScreenshotAttrs != null) {
                result.putOpt("ScreenshotAttrs", ScreenshotAttrs.toJsonObject());
            }

            if (NoVideoReason != null) {
                result.put("NoVideoReason", NoVideoReason.name());
            }

            if (UserAttributes != null) {
                result.put("UserAttributes", JsonUtils.mapToJsonObject(UserAttributes));
            }

            result.put("IncludeVideo", IncludeVideo);
            result.put("Encrypted", Encrypted);
            result.putOpt("UUID", uuid);

            if (Environment != null) {
                JSONObject environmentJson = Environment.toJsonObject();
                // If the environment yields no JSON, the key is omitted.
                if (environmentJson != null) {
                    result.put("Environment", environmentJson);
                }
            }

            if (IssueSource != null) {
                JSONObject source = new JSONObject();
                source.putOpt("type", IssueSource.type);
                source.putOpt("origin", IssueSource.origin);
                result.put("IssueSource", source);
            }
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }

    /**
     * Returns null for null input or for text that is not a JSON object.
     */
    public static SendBundleInfo fromJsonString(String value) {
        if (value == null) {
            return null;
        }

        try {
            return fromJsonObject(new JSONObject(value));
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + value, e);
        }

        return null;
    }

    public static SendBundleInfo fromJsonObject(JSONObject value) {
        if (value == null) {
            return null;
        }

        try {
            SendBundleInfo result = new SendBundleInfo();

            if (value.has("Summary")) {
                result.Summary = value.getString("Summary");
            }

            if (value.has("Description")) {
                result.Description = value.getString("Description");
            }

            if (value.has("Email")) {
                result.Email = value.getString("Email");
            }

            // An unknown enum name is logged and leaves the field null, and parsing of the other
            // fields goes on.
            if (value.has("Severity")) {
                try {
                    result.Severity = IssueSeverity.valueOf(value.getString("Severity"));
                } catch (IllegalArgumentException e) {
                    Logger.logError(sLogTag, "Failed to parse Severity field for: " + value.toString(), e);
                }
            }

            if (value.has("Type")) {
                try {
                    result.Type = IssueType.valueOf(value.getString("Type"));
                } catch (IllegalArgumentException e) {
                    Logger.logError(sLogTag, "Failed to parse Type field for: " + value.toString(), e);
                }
            }

            if (value.has("VideoInfo")) {
                result.VideoInfo = CompositeVideoInfo.fromJsonObject(value.getJSONObject("VideoInfo"));
            }

            if (value.has("CrashInfo")) {
                result.CrashInfo = com.jalvibex.library.data.CrashInfo.fromJsonObject(value.getJSONObject("CrashInfo"));
            }

            if (value.has("ScreenshotAttrs")) {
                result.ScreenshotAttrs = com.jalvibex.library.serverapi.data.ScreenshotAttrs.fromJsonObject(value.getJSONObject("ScreenshotAttrs"));
            }

            if (value.has("NoVideoReason")) {
                try {
                    result.NoVideoReason = com.jalvibex.library.data.NoVideoReason.valueOf(value.getString("NoVideoReason"));
                } catch (IllegalArgumentException e) {
                    Logger.logError(sLogTag, "Failed to parse NoVideoReason field for: " + value.toString(), e);
                }
            }

            if (value.has("UserAttributes")) {
                result.UserAttributes = JsonUtils.toMap(value.get("UserAttributes"));
            }

            if (value.has("Labels")) {
                result.Labels = JsonUtils.jsonArrayToStrings(value.getJSONArray("Labels"));
            }

            if (value.has("Environment")) {
                result.Environment = com.jalvibex.library.serverapi.data.Environment.fromJsonObject(value.getJSONObject("Environment"));
            }

            // Missing flags read as true for IncludeVideo, matching the field's default, and false
            // for Encrypted.
            result.IncludeVideo = value.optBoolean("IncludeVideo", true);
            result.Encrypted = value.optBoolean("Encrypted");
            result.uuid = value.has("UUID") ? value.getString("UUID") : null;

            if (value.has("IssueSource")) {
                result.IssueSource = new CreateIssueRequest.Source();

                JSONObject source = value.getJSONObject("IssueSource");

                if (source.has("type")) {
                    result.IssueSource.type = source.getString("type");
                }

                if (source.has("origin")) {
                    result.IssueSource.origin = source.getString("origin");
                }
            }

            return result;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + value.toString(), e);
        }

        return null;
    }
}
