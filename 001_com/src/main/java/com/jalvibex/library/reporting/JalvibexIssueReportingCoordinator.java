package com.jalvibex.library.reporting;

import android.graphics.Bitmap;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.SendBundleManager;
import com.jalvibex.library.SignatureList;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource;
import com.jalvibex.library.contracts.options.IssueSeverity;
import com.jalvibex.library.contracts.options.IssueType;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.ui.BugReportingActivity;
import com.jalvibex.library.util.FastFileUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands reports between the report screen, the detectors and the upload queue. A report shown on
 * the report screen goes back through the SDK's send-bundle result (which applies the report
 * fields filter); other reports go straight to the upload queue.
 */
public final class JalvibexIssueReportingCoordinator {
    private static final String TAG = JalvibexIssueReportingCoordinator.class.getSimpleName();

    private static final JalvibexIssueReportingCoordinator sInstance = new JalvibexIssueReportingCoordinator();

    private final Map<String, JalvibexReportingRequest> mRequests = new ConcurrentHashMap<>();

    private JalvibexIssueReportingCoordinator() {
    }

    @NonNull
    public static JalvibexIssueReportingCoordinator getInstance() {
        return sInstance;
    }

    @NonNull
    public static ReportingRequest createCrashReport() {
        return createRequest(IssueType.Crash, ReportingSource.ReportingTriggerType.Crash);
    }

    @NonNull
    public static ReportingRequest createErrorReport() {
        return createRequest(IssueType.Error, ReportingSource.ReportingTriggerType.Assert);
    }

    @NonNull
    private static ReportingRequest createRequest(@NonNull IssueType type, @NonNull ReportingSource.ReportingTriggerType trigger) {
        final IssueReportingRequest issueRequest = new IssueReportingRequest(JalvibexCore.getInstance().getSessionId());
        issueRequest.SendBundleInfo.Type = com.jalvibex.library.data.IssueType.valueOf(type.name());
        issueRequest.setGenerationVideoInfo(new CompositeVideoInfo(JalvibexCore.getInstance().getCompositeVideoInfo()));
        final JalvibexReportingRequest request = new JalvibexReportingRequest(issueRequest, type,
                type == IssueType.Crash ? IssueSeverity.Critical : IssueSeverity.Medium, trigger, null);
        getInstance().mRequests.put(request.getId(), request);
        return request;
    }

    /**
     * Shows the report screen for an opened request whose report the user then edits and sends
     * or discards.
     */
    public boolean showReportScreen(@NonNull IssueReportingRequest issueRequest, @NonNull ReportingSource.ReportingTriggerType trigger, @Nullable String origin) {
        final SendBundleInfo info = issueRequest.SendBundleInfo;
        final JalvibexReportingRequest request = new JalvibexReportingRequest(issueRequest, IssueType.Bug,
                toSeverity(info.Severity), trigger, origin);
        final JalvibexReport report = request.getJalvibexReport();
        report.setSummary(info.Summary);
        report.setDescription(info.Description);
        report.setEmail(info.Email);
        if (info.Labels != null) {
            report.setLabels(info.Labels);
        }
        final Bitmap screenshot = issueRequest.getScreenshot();
        if (screenshot != null) {
            report.putCapturedScreenshot(Display.DEFAULT_DISPLAY, screenshot);
        }

        mRequests.put(request.getId(), request);
        if (!BugReportingActivity.showActivity(request)) {
            mRequests.remove(request.getId());
            return false;
        }
        return true;
    }

    public void getReport(@NonNull String reportId, @NonNull Callback1<Report> callback) {
        final JalvibexReportingRequest request = mRequests.get(reportId);
        callback.run(request != null ? request.getReport() : null);
    }

    /**
     * The user discarded the report shown on the report screen.
     */
    public void discardReport(@Nullable Report report) {
        final JalvibexReportingRequest request = report != null ? mRequests.remove(report.getId()) : null;
        if (request == null) {
            return;
        }
        JalvibexInternalAdapter.onSendBundleActivityResult(false, request.getIssueRequest().SendBundleInfo);
    }

    /**
     * The user sent the report shown on the report screen: its fields and screenshot go into the
     * issue request, which the SDK then submits.
     */
    public void processAndUploadReport(@NonNull Report report, @Nullable Callback1<Boolean> callback) {
        final JalvibexReportingRequest request = mRequests.remove(report.getId());
        if (request == null) {
            JalvibexLogger.w(TAG, "Unknown report " + report.getId());
            Callback1.run(callback, false);
            return;
        }

        request.getJalvibexReport().updateFrom(report);
        final SendBundleInfo info = applyReport(request);
        JalvibexInternalAdapter.onSendBundleActivityResult(true, info);
        Callback1.run(callback, true);
    }

    /**
     * A report made by a detector or from code goes to the upload queue and is sent. The queue only
     * stores an unhandled crash, for the crash that ends the process; this one was made off the
     * crash path, so a send round follows.
     */
    public void processAndUploadReportingRequest(@NonNull ReportingRequest reportingRequest, @Nullable Callback1<Boolean> callback) {
        if (!(reportingRequest instanceof JalvibexReportingRequest)) {
            Callback1.run(callback, false);
            return;
        }
        final JalvibexReportingRequest request = (JalvibexReportingRequest) reportingRequest;
        mRequests.remove(request.getId());
        applyReport(request);
        SendBundleManager.getInstance().submitRequest(request.getIssueRequest());
        SendBundleManager.getInstance().sendPendingBundles();
        Callback1.run(callback, true);
    }

    public void notifyBeforeReportCreated(@NonNull ReportingRequest request, boolean isTerminating, @NonNull Callback<?> completion) {
        completion.execute(null);
    }

    public void notifyBeforeReportCreated(@NonNull ReportingRequest request, boolean isTerminating, @NonNull Runnable completion) {
        completion.run();
    }

    /**
     * Uploads the pending report of the previous launch on this thread, for a launch that follows
     * an early crash.
     */
    public void synchronizeNow() {
        final SendBundleManager queue = SendBundleManager.getInstance();
        queue.sendBundleSync(queue.getSessionId());
    }

    public boolean isBlacklistedReportSignature(@NonNull String signature) {
        final SignatureList blackList = JalvibexCore.getInstance().getResourceStore().getCrashSignatureBlackList();
        return blackList != null && blackList.signatures.contains(signature);
    }

    @NonNull
    private static SendBundleInfo applyReport(@NonNull JalvibexReportingRequest request) {
        final JalvibexReport report = request.getJalvibexReport();
        final IssueReportingRequest issueRequest = request.getIssueRequest();
        final SendBundleInfo info = issueRequest.SendBundleInfo;
        info.Summary = report.getSummary();
        info.Description = report.getDescription();
        info.Email = report.getEmail();
        info.Labels = new ArrayList<>(report.getLabels());
        info.Severity = com.jalvibex.library.data.IssueSeverity.fromIntValue(report.getSeverity().getValue());

        if (report.isScreenshotChanged()) {
            final Bitmap screenshot = report.getMainScreenshot();
            if (screenshot != null) {
                issueRequest.setAnnotatedScreenshot(screenshot);
                info.ScreenshotAttrs = new ScreenshotAttrs(screenshot, true);
            } else {
                info.ScreenshotAttrs = null;
                FastFileUtils.deletePath(JalvibexCore.getInstance().getStorage().initialScreenshotPath(issueRequest.UUID));
            }
        } else {
            final Bitmap screenshot = report.getMainScreenshot();
            if (screenshot != null) {
                info.ScreenshotAttrs = new ScreenshotAttrs(screenshot, false);
            }
        }
        return info;
    }

    @NonNull
    private static IssueSeverity toSeverity(@Nullable com.jalvibex.library.data.IssueSeverity severity) {
        return severity == null ? IssueSeverity.VeryLow : IssueSeverity.fromIntValue(severity.getIntValue());
    }
}
