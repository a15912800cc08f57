package com.jalvibex.library.contracts.exchange;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializable and kept from shrinking. Id, type, severity and the attribute, label and attachment
 * collections are declared non-null, while summary, description and screenshot may be null.
 * setAttribute replaces any value stored under the same key and accepts a null value. The
 * createAndAdd methods add the attachment to the report and return it for further setup, so
 * settings applied afterwards belong to the added attachment. exportVideo takes a nullable
 * callback, so callers may export without learning the outcome; when a callback is given, it
 * receives a Boolean status.
 */
@Keep
public interface Report extends Serializable {
    /**
     * Gets identification of the report.
     * @return Identification of the report.
     */
    @NonNull
    String getId();

    /**
     * Gets type of the report.
     */
    @NonNull
    IssueType getType();

    /**
     * Returns the summary of the report.
     */
    @Nullable
    String getSummary();

    /**
     * Sets the summary of the report.
     */
    void setSummary(@Nullable String summary);

    /**
     * Returns the description of the report.
     */
    @Nullable
    String getDescription();

    /**
     * Sets the description of the report.
     * @param description Report detailed description.
     */
    void setDescription(@Nullable String description);

    /**
     * Returns list of report attributes.
     */
    @NonNull
    Map<String, Object> getAttributes();

    /**
     * Adds attribute or replaces attribute with the same key.
     * @param attributeName Name of attribute.
     * @param attributeValue Value of attribute.
     */
    void setAttribute(@NonNull String attributeName, @Nullable Object attributeValue);

    /**
     * Removes attribute by key.
     * @param attributeName Name of attribute.
     */
    void removeAttribute(@NonNull String attributeName);

    /**
     * Clears all attributes.
     */
    void clearAllAttributes();

    /**
     * Returns list of report labels.
     */
    @NonNull
    List<String> getLabels();

    /**
     * Adds a new label.
     */
    void addLabel(@NonNull String label);

    /**
     * Clears all labels.
     */
    void clearLabels();

    /**
     * Returns list of report attachments.
     */
    @NonNull
    List<Attachment> getAttachments();

    /**
     * Creates and adds new attachment from file.
     * @param filePath File path and name that will be displayed in report.
     * @return Attachment object for further customization.
     */
    @NonNull
    Attachment createAndAddAttachmentFromFile(@NonNull String filePath);

    /**
     * Creates and adds new attachment.
     * @param fileName Name of the attachment.
     * @return Attachment object for further customization.
     */
    @NonNull
    Attachment createAndAddAttachment(@NonNull String fileName);

    /**
     * Creates and adds new attachment.
     * @param data byte array with attachment data.
     * @return Attachment object for further customization.
     */
    @NonNull
    Attachment createAndAddAttachment(@NonNull byte[] data);

    /**
     * Clears all attachments.
     */
    void clearAttachments();

    /**
     * Returns the severity of the report.
     */
    @NonNull IssueSeverity getSeverity();

    /**
     * Sets the severity of the report.
     */
    void setSeverity(@NonNull IssueSeverity severity);

    /**
     * Returns first screenshot.
     */
    @Nullable Bitmap getScreenshot();

    /**
     * Replaces first screenshot.
     */
    void setScreenshot(@Nullable Bitmap screenshot);

    /**
     * Checks if screenshot was changed or not.
     */
    boolean isScreenshotChanged();

    /**
     * Exports the video of the session and saves it on storage.
     * @param fileName Full file name with path, to which we should export.
     * @param callback Status of the export.
     */
    void exportVideo(@NonNull String fileName, @Nullable Callback<Boolean> callback);
}
