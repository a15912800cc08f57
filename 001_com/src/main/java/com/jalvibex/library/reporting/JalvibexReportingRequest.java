package com.jalvibex.library.reporting;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.exchange.ReportFile;
import com.jalvibex.library.contracts.internal.exceptions.ExceptionContainer;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource;
import com.jalvibex.library.contracts.options.IssueSeverity;
import com.jalvibex.library.contracts.options.IssueType;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.data.IssueReportingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A reporting request of the current API over the issue reporting request that the upload queue
 * sends: the request's folder, screenshots and opening are the issue request's, the report is the
 * user-facing {@link JalvibexReport}.
 */
public final class JalvibexReportingRequest implements ReportingRequest {
    private static final long serialVersionUID = 1;

    @NonNull
    private final IssueReportingRequest issueRequest;
    @NonNull
    private final JalvibexReport report;
    @NonNull
    private final Source source;
    private long startTimestamp;
    private long endTimestamp;
    @NonNull
    private ReportingStages stage = ReportingStages.AwaitingOpening;
    private final ArrayList<ReportFile> files = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private final HashMap<String, Object> environment = new HashMap<>();
    @Nullable
    private ExceptionContainer crashInfo;

    public JalvibexReportingRequest(@NonNull IssueReportingRequest issueRequest, @NonNull IssueType type,
                                    @NonNull IssueSeverity severity, @NonNull ReportingSource.ReportingTriggerType trigger,
                                    @Nullable String origin) {
        this.issueRequest = issueRequest;
        this.report = new JalvibexReport(issueRequest.UUID, type, severity);
        this.source = new Source(trigger, origin);
        this.startTimestamp = System.currentTimeMillis();
        this.endTimestamp = startTimestamp;
    }

    @NonNull
    public IssueReportingRequest getIssueRequest() {
        return issueRequest;
    }

    @NonNull
    public List<String> getSignatures() {
        return signatures;
    }

    public void setCrashInfo(@Nullable ExceptionContainer crashInfo) {
        this.crashInfo = crashInfo;
    }

    @NonNull
    @Override
    public String getId() {
        return issueRequest.UUID;
    }

    @Override
    public boolean open() {
        final boolean opened = issueRequest.open();
        if (opened) {
            endTimestamp = System.currentTimeMillis();
            transitionStage(ReportingStages.AwaitingUserAdjustments);
        }
        return opened;
    }

    @Override
    public boolean open(boolean sync) {
        return open();
    }

    @Override
    public boolean openForGeneration(long generation) {
        return open();
    }

    @Override
    public boolean openWithoutCapture(long startTimestamp, long endTimestamp) {
        final boolean opened = open();
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        return opened;
    }

    @Override
    public void openAsync(@NonNull Callback<Boolean> callback) {
        issueRequest.open(() -> {
            endTimestamp = System.currentTimeMillis();
            transitionStage(ReportingStages.AwaitingUserAdjustments);
            callback.execute(true);
        });
    }

    @Override
    public boolean prepare() {
        return true;
    }

    /**
     * Writes the request next to its data, so that its folder describes it after the process ends.
     */
    @Override
    public void persist() {
        final String folder = getDataFolderPath();
        if (folder == null) {
            return;
        }
        try (OutputStream stream = new FileOutputStream(new File(folder, "request.json"))) {
            stream.write(toJsonObject().toString().getBytes("UTF-8"));
        } catch (IOException | RuntimeException ex) {
            // The request is still uploaded from memory.
        }
    }

    @Override
    public boolean scheduleProcessing() {
        JalvibexIssueReportingCoordinator.getInstance().processAndUploadReportingRequest(this, null);
        return true;
    }

    @Override
    public void addSignature(@NonNull String signature) {
        signatures.add(signature);
    }

    @Override
    public void complete() {
        complete(false);
    }

    @Override
    public void complete(boolean failed) {
        issueRequest.complete();
        transitionStage(ReportingStages.Complete);
    }

    @Override
    public boolean isOpened() {
        return issueRequest.isOpened();
    }

    @Override
    public boolean isComplete() {
        return issueRequest.isComplete();
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public String getDataFolderPath() {
        return issueRequest.getDataFolderPath();
    }

    @Override
    public String getPartsFolderPath() {
        return new File(getDataFolderPath(), "parts").getPath();
    }

    @Override
    public String getExportsFolderPath() {
        return new File(getDataFolderPath(), "exports").getPath();
    }

    @Override
    public boolean isEncrypted() {
        return issueRequest.isEncrypted();
    }

    @Override
    public boolean isDeadEndEncrypted() {
        return issueRequest.isDeadEndEncrypted();
    }

    @Nullable
    @Override
    public String getEncryptionSessionId() {
        return issueRequest.getEncryptionSessionId();
    }

    @Nullable
    @Override
    public Bitmap getScreenshot() {
        return issueRequest.getScreenshot();
    }

    @Override
    public void setScreenshot(@NonNull Bitmap screenshot) {
        issueRequest.setScreenshot(screenshot);
    }

    @Nullable
    @Override
    public Bitmap getAnnotatedScreenshot() {
        return issueRequest.getAnnotatedScreenshot();
    }

    @Override
    public void setAnnotatedScreenshot(@NonNull Bitmap annotatedScreenshot) {
        issueRequest.setAnnotatedScreenshot(annotatedScreenshot);
    }

    @NonNull
    @Override
    public Report getReport() {
        return report;
    }

    @NonNull
    JalvibexReport getJalvibexReport() {
        return report;
    }

    @NonNull
    @Override
    public ReportingSource getReportingSource() {
        return source;
    }

    @Nullable
    @Override
    public ExceptionContainer getCrashInfo() {
        return crashInfo;
    }

    @NonNull
    @Override
    public Map<String, Object> getEnvironment() {
        return environment;
    }

    @NonNull
    @Override
    public ReportingStages getReportingStage() {
        return stage;
    }

    @Override
    public void transitionStage(@NonNull ReportingStages nextStage) {
        stage = nextStage;
    }

    @Override
    public boolean addFile(@NonNull ReportFile file) {
        return files.add(file);
    }

    @Nullable
    @Override
    public List<ReportFile> getFiles() {
        return files;
    }

    /**
     * Opens a file in the request's folder; files there go into the uploaded bundle's folder.
     */
    @Nullable
    @Override
    public OutputStream addAndOpenFile(@NonNull String filePath, @NonNull String mimeType, @Nullable Map<String, Object> options) {
        final String folder = getDataFolderPath();
        if (folder == null) {
            return null;
        }
        try {
            final File file = new File(folder, filePath);
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            return new FileOutputStream(file);
        } catch (IOException ex) {
            return null;
        }
    }

    @Nullable
    @Override
    public OutputStream addAndOpenFile(@NonNull String filePath, @NonNull String mimeType) {
        return addAndOpenFile(filePath, mimeType, null);
    }

    @Override
    public JSONObject toJsonObject() {
        return issueRequest.toJsonObject();
    }

    private static final class Source implements ReportingSource {
        private static final long serialVersionUID = 1;

        @NonNull
        private final ReportingTriggerType type;
        @Nullable
        private final String origin;

        Source(@NonNull ReportingTriggerType type, @Nullable String origin) {
            this.type = type;
            this.origin = origin;
        }

        @NonNull
        @Override
        public ReportingTriggerType getType() {
            return type;
        }

        @Nullable
        @Override
        public String getOrigin() {
            return origin;
        }
    }
}
