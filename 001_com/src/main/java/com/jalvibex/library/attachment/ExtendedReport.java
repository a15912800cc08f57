package com.jalvibex.library.attachment;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ThreadHelper;
import com.jalvibex.library.VideoFragmentMerger;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.exchange.Attachment;
import com.jalvibex.library.contracts.exchange.Report;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueReportingRequestProvider;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * A report made from code (Jalvibex.createReport), which the app fills in and then sends with
 * Jalvibex.upload(ExtendedReport). Its recording is that of the reporting request the provider
 * returns; the screenshot is the request's until the app sets another one.
 */
@Keep
public class ExtendedReport implements Report {
    private final String id = UUID.randomUUID().toString();
    private final IssueType type;
    private IssueSeverity severity;
    private String summary;
    private String description;
    private final HashMap<String, Object> attributes = new HashMap<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<Attachment> attachments = new ArrayList<>();
    private transient Bitmap screenshot;
    private boolean screenshotChanged;
    private final transient IssueReportingRequestProvider requestProvider;

    public ExtendedReport(IssueType type, IssueSeverity severity, IssueReportingRequestProvider requestProvider) {
        this.type = type;
        this.severity = severity;
        this.requestProvider = requestProvider;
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
    public void setSummary(@Nullable String summary) {
        this.summary = summary;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @NonNull
    @Override
    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttribute(@NonNull String attributeName, @Nullable Object attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    @Override
    public void removeAttribute(@NonNull String attributeName) {
        attributes.remove(attributeName);
    }

    @Override
    public void clearAllAttributes() {
        attributes.clear();
    }

    @NonNull
    @Override
    public ArrayList<String> getLabels() {
        return labels;
    }

    @Override
    public void addLabel(@NonNull String label) {
        labels.add(label);
    }

    @Override
    public void clearLabels() {
        labels.clear();
    }

    @NonNull
    @Override
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @NonNull
    @Override
    public Attachment createAndAddAttachmentFromFile(@NonNull String filePath) {
        return add(new CustomAttachment().setDataFilePath(filePath));
    }

    @NonNull
    @Override
    public Attachment createAndAddAttachment(@NonNull String fileName) {
        return add(new CustomAttachment().setFileName(fileName));
    }

    @NonNull
    @Override
    public Attachment createAndAddAttachment(@NonNull byte[] data) {
        return add(new CustomAttachment().setDataBytes(data));
    }

    private Attachment add(CustomAttachment attachment) {
        attachments.add(attachment);
        return attachment;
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
    public void setSeverity(@NonNull IssueSeverity severity) {
        this.severity = severity;
    }

    /**
     * The screenshot the app set, else the one of the reporting request.
     */
    @Nullable
    @Override
    public Bitmap getScreenshot() {
        if (screenshot != null || screenshotChanged) {
            return screenshot;
        }

        IssueReportingRequest request = requestProvider == null ? null : requestProvider.get();
        return request == null ? null : request.getScreenshot();
    }

    @Override
    public void setScreenshot(@Nullable Bitmap screenshot) {
        this.screenshot = screenshot;
        screenshotChanged = true;
    }

    @Override
    public boolean isScreenshotChanged() {
        return screenshotChanged;
    }

    /**
     * Writes the report's video to fileName on the export thread; the callback gets whether a
     * video was written.
     */
    @Override
    public void exportVideo(@NonNull final String fileName, @Nullable final Callback<Boolean> callback) {
        final IssueReportingRequest request = requestProvider == null ? null : requestProvider.get();
        if (request == null) {
            if (callback != null) {
                callback.execute(false);
            }
            return;
        }

        ThreadHelper.getExportHandler().post(() -> {
            boolean merged = false;
            try {
                merged = VideoFragmentMerger.prepareReportVideo(request.SendBundleInfo, request, new VideoFragmentMerger(), fileName, false).merged;
            } catch (Exception ignored) {
                // reported as false
            }
            if (callback != null) {
                callback.execute(merged);
            }
        });
    }
}
