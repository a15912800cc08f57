package com.jalvibex.library.contracts.internal.reporting;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.contracts.exchange.ReportFile;
import com.jalvibex.library.contracts.internal.exceptions.ExceptionContainer;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a request to report an event. Contains supporting information
 * about the event and a reference to a reportable object.
 * <p>
 * All instances of this type should have a unique id set.
 */
public interface ReportingRequest extends Serializable, Cloneable, JsonSerializable {

    /**
     * A unique string identification number of a reporting request.
     * @return A unique reporting request identification number.
     */
    @NonNull String getId();

    boolean open();
    /**
     * @param sync whether the captured data is copied in on this thread
     */
    boolean open(boolean sync);
    /**
     * Opens with the data of an earlier capture generation, such as that of a crashed launch.
     */
    boolean openForGeneration(long generation);
    /**
     * Opens with no captured data, for the given time span only.
     */
    boolean openWithoutCapture(long startTimestamp, long endTimestamp);
    void openAsync(@NonNull final Callback<Boolean> callback);
    /**
     * Readies the request's folder before it is opened.
     */
    boolean prepare();
    /**
     * Stores the request so that it survives the process.
     */
    void persist();
    /**
     * Hands the request to the upload, to be processed in the background.
     */
    boolean scheduleProcessing();
    void addSignature(@NonNull String signature);
    void complete();
    void complete(final boolean failed);

    boolean isOpened();
    boolean isComplete();

    long getStartTimestamp();
    long getEndTimestamp();

    String getDataFolderPath();
    String getPartsFolderPath();
    String getExportsFolderPath();

    boolean isEncrypted();
    boolean isDeadEndEncrypted();
    @Nullable String getEncryptionSessionId();

    @Nullable Bitmap getScreenshot();
    /**
     * Requires a non-null bitmap, so a screenshot cannot be cleared through this setter.
     */
    void setScreenshot(@NonNull final Bitmap screenshot);

    @Nullable Bitmap getAnnotatedScreenshot();
    /**
     * Same rule: the setter takes only non-null values, while the getter may still return null.
     */
    void setAnnotatedScreenshot(@NonNull final Bitmap annotatedScreenshot);

    /**
     * Actual representation of the reportable object.
     * @return Reportable object.
     */
    @NonNull Report getReport();

    /**
     * Reporting source which triggered reporting request.
     * @return Reportable source.
     */
    @NonNull ReportingSource getReportingSource();

    @Nullable ExceptionContainer getCrashInfo();

    @NonNull Map<String, Object> getEnvironment();

    /**
     * Represents stage in the reporting flow.
     */
    @NonNull ReportingStages getReportingStage();
    void transitionStage(@NonNull final ReportingStages nextStage);

    boolean addFile(@NonNull final ReportFile file);
    /**
     * Nullable, so callers must handle null as well as an empty list.
     */
    @Nullable List<ReportFile> getFiles();
    /**
     * The result may be null, so check it before writing. options may be null.
     */
    @Nullable OutputStream addAndOpenFile(@NonNull final String filePath, @NonNull final String mimeType, @Nullable final Map<String, Object> options);
    @Nullable OutputStream addAndOpenFile(@NonNull final String filePath, @NonNull final String mimeType);

    @Override
    JSONObject toJsonObject();

    /**
     * Each stage carries a fixed int code, 0 through 3 in declared order, set in its constructor.
     * Reordering the constants changes ordinal() but not getValue().
     */
    enum ReportingStages {
        AwaitingOpening(0),
        AwaitingUserAdjustments(1),
        AwaitingCompletion(2),
        Complete(3);

        private final int code;

        ReportingStages(int value) {
            code = value;
        }

        public int getValue() {
            return code;
        }
    }
}
