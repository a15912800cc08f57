/*
 * Contract for an issue report with a fixed id and type plus editable summary, description, email,
 * severity, attributes, labels, attachments and per-display screenshots. Screenshots are addressed
 * by an integer display id, with plain and async setters, the async ones taking a nullable
 * completion runnable. A report can copy state from another report, optionally with a completion
 * runnable, and export a video whose result arrives as a list of strings through a callback. It is
 * Java-serializable, Parcelable and binary-serializable.
 */
package com.jalvibex.library.contracts.reporting;

import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.common.Callback2;
import com.jalvibex.library.contracts.options.IssueSeverity;
import com.jalvibex.library.contracts.options.IssueType;
import com.jalvibex.library.shared.serialization.binary.BinarySerializable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Keep
public interface Report extends Serializable, Parcelable, BinarySerializable {
    @NonNull String getId();

    @NonNull IssueType getType();

    @Nullable String getSummary();
    void setSummary(@Nullable String value);

    @Nullable String getDescription();
    void setDescription(@Nullable String value);

    @Nullable String getEmail();
    void setEmail(@Nullable String value);

    @NonNull Map<String, Serializable> getAttributes();
    @Nullable Object getAttribute(@NonNull String name);
    /**
     * Values must be Serializable, matching the value type of getAttributes, while getAttribute
     * hands them back only as Object.
     */
    void setAttribute(@NonNull String name, @Nullable Serializable value);
    void removeAttribute(@NonNull String name);
    void clearAllAttributes();

    @NonNull List<String> getLabels();
    void addLabel(@NonNull String label);
    void addLabels(@NonNull List<String> labels);
    void clearLabels();
    void setLabels(@NonNull List<String> labels);

    @NonNull List<Attachment> getAttachments();
    @NonNull Attachment createAndAddAttachment(@NonNull String fileName);
    void clearAttachments();

    @NonNull IssueSeverity getSeverity();
    void setSeverity(@NonNull IssueSeverity value);

    List<Integer> getScreenshotDisplayIds();
    void getScreenshot(int displayId, @Nullable Callback1<Bitmap> callback);
    void enumerateScreenshots(@Nullable Callback2<Integer, Bitmap> callback, boolean startInlineContinuation);
    void setScreenshot(int displayId, @Nullable Bitmap screenshot);
    void setScreenshot(@Nullable Bitmap screenshot);
    /**
     * Each async setter accepts a nullable completion runnable; the synchronous setters above take
     * none.
     */
    void setScreenshotAsync(int displayId, @Nullable Bitmap screenshot, @Nullable Runnable completion);
    void setScreenshotAsync(@Nullable Bitmap screenshot, @Nullable Runnable completion);
    boolean isScreenshotChanged();

    void updateFrom(@NonNull Report report);
    void updateFrom(@NonNull Report report, @Nullable Runnable completion);
    void exportVideo(@NonNull String outputFile, @Nullable Callback1<List<String>> callback);
}
