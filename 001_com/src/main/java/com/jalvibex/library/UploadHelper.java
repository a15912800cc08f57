/*
 * Handles the network side of reporting an issue: building a create-issue request from a stored
 * bundle, sending its first step, and uploading the bundle file. createIssueRequest needs the
 * report video to be prepared first and saves the finished request to capture storage. uploadIssue
 * then posts it with the bundle size, synchronously through execute, and uploadBundle sends the
 * file to a given URL; both rethrow failures unchecked.
 */
package com.jalvibex.library;

import android.net.TrafficStats;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Response;

public abstract class UploadHelper {

    private static final String TAG = "y2";

    public static Response uploadIssue(CreateIssueRequest request, long bundleSize)
    {
        Response result;

        try {
            // The traffic tag is cleared in finally, so it never stays on the thread after a
            // failure.
            TrafficStats.setThreadStatsTag(0xf002);

            JalvibexService service = SendBundleManager.getInstance().getRetrofit().create(JalvibexService.class);

            // Writes the size into the caller's request object, so the passed instance is changed.
            request.bundle_size = bundleSize;

            result = service.createIssueStep1(request).execute();
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
        finally {
            TrafficStats.clearThreadStatsTag();
        }

        return result;
    }

    public static CreateIssueRequest createIssueRequest(String appToken, IssueReportingRequest issueReportingRequest, SendBundleInfo bundleInfo,
                                                         VideoFragmentMerger fragmentMerger, ReportAttachmentsProvider attachmentsProvider) {
        CreateIssueRequest createIssueRequest = null;

        // A report made from code keeps its attachments in memory only: the stored JSON form drops them.
        if (bundleInfo.Attachments == null && issueReportingRequest.SendBundleInfo != null) {
            bundleInfo.Attachments = issueReportingRequest.SendBundleInfo.Attachments;
        }

        // A null result means no report video could be prepared; the method then returns null and
        // saves nothing.
        final VideoFragmentMerger.MergeResult movieInfo = VideoFragmentMerger.prepareReportVideo(bundleInfo, issueReportingRequest, fragmentMerger, null, !issueReportingRequest.isEncrypted());

        if (null != movieInfo) {
            JalvibexLog.logInfoAndReport(TAG, StringUtils.format("MovieInfo with start timestamp {0}; end timestamp {1}",
                    new Object[]{movieInfo.startMs, movieInfo.endMs}), true);

            createIssueRequest = buildCreateIssueRequest(appToken, movieInfo, bundleInfo);

            BugReportAssembler.assembleReport(bundleInfo, movieInfo, issueReportingRequest, createIssueRequest, attachmentsProvider);

            // The digest is taken after assembleReport has filled the request, and the request is
            // saved only once digest and labels are set, so the stored copy holds them.
            createIssueRequest.bundle_sha256 = BugReportAssembler.digestReport(issueReportingRequest);

            createIssueRequest.labels = bundleInfo.Labels;

            JalvibexCore.getInstance().getCaptureStorage().saveCreateIssueRequest(issueReportingRequest.UUID, createIssueRequest, issueReportingRequest.getEncryptionSessionId());
        }

        return createIssueRequest;
    }

    private static CreateIssueRequest buildCreateIssueRequest(String appToken, VideoFragmentMerger.MergeResult movieInfo, SendBundleInfo bundleInfo) {
        CreateIssueRequest createIssueRequest = bundleInfo.toCreateIssueRequest();
        createIssueRequest.app_token = appToken;

        long videoEndTime = movieInfo.endMs;

        // If issue triggered by crash we will set video end time based on crash timestamp
        if (videoEndTime == 0 && bundleInfo.Type == IssueType.Crash) {
            videoEndTime = bundleInfo.CrashInfo.timestamp;
        }

        // Falls back to the current time when neither the video nor a crash gave one; e.g. endMs 0
        // on a crash with timestamp t gives created_on t, while a non-crash with endMs 0 gives
        // now.
        if (videoEndTime == 0) {
            videoEndTime = System.currentTimeMillis();
        }

        createIssueRequest.created_on = TimeUtils.formatIso(videoEndTime);
        createIssueRequest.environment = bundleInfo.Environment;

        return createIssueRequest;
    }

    /**
     * Overwrites the app token that was set while building the request.
     */
    public static void applyTokens(CreateIssueRequest createIssueRequest, String projectToken, String appToken) {
        createIssueRequest.access_token = projectToken;
        createIssueRequest.app_token = appToken;
    }

    public static okhttp3.Response uploadBundle(String url, File input, String hash) throws java.io.IOException {
        okhttp3.Response result;

        try {
            // A fresh client per upload, allowing both TLS and plain-text connections, with
            // 60-second connect, read and write timeouts.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(
                            ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.CLEARTEXT))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            result = (new AmazonService()).uploadBundle(okHttpClient, url, input, "", hash);
        }
        catch (Throwable ex)
        {
            // Although only IOException is declared, any throwable is rethrown unchanged through
            // sneakyThrow.
            throw sneakyThrow(ex);
        }

        return result;
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
