package com.jalvibex.library.reporting;

import android.graphics.Bitmap;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.common.Callback2;
import com.jalvibex.library.contracts.options.IssueSeverity;
import com.jalvibex.library.contracts.options.IssueType;
import com.jalvibex.library.contracts.reporting.Attachment;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The report a user edits on the report screen or a detector fills: its fields and, in memory only,
 * a screenshot for each display. Handed out copies of a screenshot belong to the receiver.
 */
public final class JalvibexReport implements Report {
    private static final long serialVersionUID = 1;

    private String id;
    private IssueType type;
    private String summary;
    private String description;
    private String email;
    private IssueSeverity severity;
    private final ArrayList<String> labels = new ArrayList<>();
    private final HashMap<String, Serializable> attributes = new HashMap<>();
    private final ArrayList<Attachment> attachments = new ArrayList<>();

    private transient Map<Integer, Bitmap> screenshots = new TreeMap<>();
    private transient boolean screenshotChanged;

    public JalvibexReport() {
        this("", IssueType.Bug, IssueSeverity.VeryLow);
    }

    public JalvibexReport(@NonNull String id, @NonNull IssueType type, @NonNull IssueSeverity severity) {
        this.id = id;
        this.type = type;
        this.severity = severity;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public IssueType getType() {
        return type;
    }

    @Nullable
    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(@Nullable String value) {
        summary = value;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(@Nullable String value) {
        description = value;
    }

    @Nullable
    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(@Nullable String value) {
        email = value;
    }

    @NonNull
    @Override
    public Map<String, Serializable> getAttributes() {
        return attributes;
    }

    @Nullable
    @Override
    public Object getAttribute(@NonNull String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(@NonNull String name, @Nullable Serializable value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(@NonNull String name) {
        attributes.remove(name);
    }

    @Override
    public void clearAllAttributes() {
        attributes.clear();
    }

    @NonNull
    @Override
    public List<String> getLabels() {
        return labels;
    }

    @Override
    public void addLabel(@NonNull String label) {
        labels.add(label);
    }

    @Override
    public void addLabels(@NonNull List<String> labels) {
        this.labels.addAll(labels);
    }

    @Override
    public void clearLabels() {
        labels.clear();
    }

    @Override
    public void setLabels(@NonNull List<String> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
    }

    @NonNull
    @Override
    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Attachments of this report are not written to files; the uploaded bundle carries the
     * attachments of the app's attachments provider.
     */
    @NonNull
    @Override
    public Attachment createAndAddAttachment(@NonNull String fileName) {
        throw new UnsupportedOperationException("Attachments are added through the attachments provider");
    }

    @Override
    public void clearAttachments() {
        attachments.clear();
    }

    @NonNull
    @Override
    public IssueSeverity getSeverity() {
        return severity;
    }

    @Override
    public void setSeverity(@NonNull IssueSeverity value) {
        severity = value;
    }

    @Override
    public synchronized List<Integer> getScreenshotDisplayIds() {
        return new ArrayList<>(screenshots.keySet());
    }

    @Override
    public void getScreenshot(int displayId, @Nullable Callback1<Bitmap> callback) {
        Callback1.run(callback, copyOf(getScreenshotOrNull(displayId)));
    }

    @Override
    public void enumerateScreenshots(@Nullable Callback2<Integer, Bitmap> callback, boolean startInlineContinuation) {
        if (callback == null) {
            return;
        }
        for (Integer displayId : getScreenshotDisplayIds()) {
            callback.execute(displayId, copyOf(getScreenshotOrNull(displayId)));
        }
    }

    @Override
    public synchronized void setScreenshot(int displayId, @Nullable Bitmap screenshot) {
        if (screenshot == null) {
            screenshots.remove(displayId);
        } else {
            screenshots.put(displayId, screenshot);
        }
        screenshotChanged = true;
    }

    @Override
    public void setScreenshot(@Nullable Bitmap screenshot) {
        setScreenshot(android.view.Display.DEFAULT_DISPLAY, screenshot);
    }

    @Override
    public void setScreenshotAsync(int displayId, @Nullable Bitmap screenshot, @Nullable Runnable completion) {
        setScreenshot(displayId, screenshot);
        if (completion != null) {
            completion.run();
        }
    }

    @Override
    public void setScreenshotAsync(@Nullable Bitmap screenshot, @Nullable Runnable completion) {
        setScreenshotAsync(android.view.Display.DEFAULT_DISPLAY, screenshot, completion);
    }

    @Override
    public synchronized boolean isScreenshotChanged() {
        return screenshotChanged;
    }

    /**
     * Sets a screenshot taken with the report, which does not count as a change.
     */
    synchronized void putCapturedScreenshot(int displayId, @NonNull Bitmap screenshot) {
        screenshots.put(displayId, screenshot);
    }

    /**
     * The screenshot that goes with the report: the default display's, else the first one.
     */
    @Nullable
    synchronized Bitmap getMainScreenshot() {
        final Bitmap main = screenshots.get(android.view.Display.DEFAULT_DISPLAY);
        if (main != null) {
            return main;
        }
        final Collection<Bitmap> all = screenshots.values();
        return all.isEmpty() ? null : all.iterator().next();
    }

    @Override
    public void updateFrom(@NonNull Report report) {
        updateFrom(report, null);
    }

    @Override
    public void updateFrom(@NonNull Report report, @Nullable Runnable completion) {
        summary = report.getSummary();
        description = report.getDescription();
        email = report.getEmail();
        severity = report.getSeverity();
        setLabels(new ArrayList<>(report.getLabels()));
        attributes.clear();
        attributes.putAll(report.getAttributes());
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * The video is put into the uploaded bundle by the upload itself; nothing is exported here.
     */
    @Override
    public void exportVideo(@NonNull String outputFile, @Nullable Callback1<List<String>> callback) {
        Callback1.run(callback, new ArrayList<>());
    }

    @Nullable
    private synchronized Bitmap getScreenshotOrNull(int displayId) {
        return screenshots.get(displayId);
    }

    @Nullable
    private static Bitmap copyOf(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public void serialize(@NonNull BinarySerializer serializer) throws IOException {
        serializer.serialize(id);
        serializer.serialize(type.toString());
        serializer.serialize(summary);
        serializer.serialize(description);
        serializer.serialize(email);
        serializer.serialize((long) severity.getValue());
        serializer.serialize(new ArrayList<>(labels));
        serializer.serialize(new HashMap<>(attributes));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
        id = readString(deserializer, entryContainer);
        type = IssueType.fromStringValue(readString(deserializer, entryContainer), IssueType.Bug);
        summary = readString(deserializer, entryContainer);
        description = readString(deserializer, entryContainer);
        email = readString(deserializer, entryContainer);
        severity = IssueSeverity.fromIntValue((int) deserializer.deserializeLong(IssueSeverity.VeryLow.getValue()));
        deserializer.deserializeNextField(entryContainer);
        labels.clear();
        if (entryContainer.value instanceof List) {
            for (Object label : (List<Object>) entryContainer.value) {
                labels.add(String.valueOf(label));
            }
        }
        deserializer.deserializeNextField(entryContainer);
        attributes.clear();
        if (entryContainer.value instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) entryContainer.value).entrySet()) {
                if (entry.getValue() == null || entry.getValue() instanceof Serializable) {
                    attributes.put(String.valueOf(entry.getKey()), (Serializable) entry.getValue());
                }
            }
        }
        return id != null;
    }

    @Nullable
    private static String readString(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField field) throws IOException {
        deserializer.deserializeNextField(field);
        return field.value instanceof String ? (String) field.value : null;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        screenshots = new TreeMap<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type.toString());
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeString(email);
        dest.writeInt(severity.getValue());
        dest.writeStringList(labels);
        dest.writeSerializable(attributes);
    }

    public static final Creator<JalvibexReport> CREATOR = new Creator<JalvibexReport>() {
        @Override
        @SuppressWarnings("unchecked")
        public JalvibexReport createFromParcel(Parcel in) {
            final JalvibexReport report = new JalvibexReport(in.readString(),
                    IssueType.fromStringValue(in.readString(), IssueType.Bug),
                    IssueSeverity.fromIntValue(0));
            report.summary = in.readString();
            report.description = in.readString();
            report.email = in.readString();
            report.severity = IssueSeverity.fromIntValue(in.readInt());
            in.readStringList(report.labels);
            final Serializable attributes = in.readSerializable();
            if (attributes instanceof Map) {
                report.attributes.putAll((Map<String, Serializable>) attributes);
            }
            return report;
        }

        @Override
        public JalvibexReport[] newArray(int size) {
            return new JalvibexReport[size];
        }
    };
}
