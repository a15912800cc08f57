/*
 * Uploads queued issue reports on a background thread, moving each request through staged work:
 * form the bundle and issue request, create the issue on the server, upload the zipped bundle to
 * the endpoint it returns, then clean up. Each request's BundleState is changed in place, and the
 * listener is told after each stage, so a later run resumes a request from whatever stage it
 * reached. Before any network step a session is taken from the preferences after waiting on the
 * manager's fetch task. handleErrorResponse maps server errors to retry, drop, blacklist or abort
 * actions, and the shared serverBusy flag ends the whole batch.
 */
package com.jalvibex.library;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.BundleGenerationStage;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import retrofit2.Response;

public abstract class BundleUploadTask extends AsyncTask<Void, Void, com.jalvibex.library.task.AsyncTaskResult<Boolean>> {
    private static final String TAG = BundleUploadTask.class.getSimpleName();

    private final List<IssueReportingRequest> requests;
    private final String apiKey;
    /**
     * Passed to createIssueRequest for every request of this task, so one instance serves the
     * whole batch.
     */
    private final VideoFragmentMerger uploadState = new VideoFragmentMerger();

    /**
     * Volatile so a listener or provider set from another thread is seen by the background thread.
     */
    private volatile IssueReportingCallback listener;
    private volatile ReportAttachmentsProvider attachmentsProvider;

    /**
     * Reset before each request, set by handleErrorResponse on HTTP 429/503 or error 99013, and
     * checked after sendBundle to stop the remaining requests.
     */
    private boolean serverBusy = false;

    public BundleUploadTask(String apiKey, List<IssueReportingRequest> requests) {
        this.apiKey = apiKey;
        this.requests = requests;
    }

    /**
     * For native crashes the newest video fragment may have no duration, so its end time is taken
     * from the fragment file's modification time. Keys are file paths. For example, with
     * TimestampMs 1000 and lastModified 4000, the end is set to 4000. A lastModified of 500, or 0
     * for a missing file, is smaller than the start, so only a warning is logged and the duration
     * stays unset.
     */
    private static void restoreLastFragmentDuration(SendBundleInfo bundleInfo) throws IOException {
        final ArrayList<String> keys = bundleInfo.VideoInfo.getKeys();
        if (keys.isEmpty()) {
            return;
        }

        final String latestKey = findLatestKey(keys);
        final VideoInfoItem latestFragmentInfo = bundleInfo.VideoInfo.get(latestKey);
        if (latestFragmentInfo == null) {
            Logger.logWarning(TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: " + latestKey);
            return;
        }

        if (latestFragmentInfo.DurationMs != null) {
            Logger.logInfoAndReport(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        // The fragment file was last written when its recording ended.
        long lastFragmentEndTimestampMs = new File(latestKey).lastModified();
        if (lastFragmentEndTimestampMs >= latestFragmentInfo.TimestampMs) {
            latestFragmentInfo.setEndTimestamp(lastFragmentEndTimestampMs);
        } else {
            Logger.logWarning(TAG, StringUtils.format("Restored end timestamp {0} that is smaller than start timestamp {1}", lastFragmentEndTimestampMs, latestFragmentInfo.TimestampMs));
        }
    }

    /**
     * Linear scan for the key whose parsed timestamp is greatest; on ties the earlier key wins, so
     * timestamps 5, 9, 9 pick the second key. The list must not be empty, which the caller checks.
     */
    private static String findLatestKey(List<String> keys) {
        String latestKey = keys.get(0);
        long latestTimestamp = CaptureStorage.parseTimestamp(latestKey);

        for (int i = 1; i < keys.size(); i++) {
            final String key = keys.get(i);
            final long timestamp = CaptureStorage.parseTimestamp(key);

            if (timestamp > latestTimestamp) {
                latestTimestamp = timestamp;
                latestKey = key;
            }
        }

        return latestKey;
    }

    /**
     * Each caught failure replaces the batch result, so only the last failure is returned from
     * doInBackground.
     */
    private com.jalvibex.library.task.AsyncTaskResult<Boolean> handleError(Throwable throwable, IssueReportingRequest request, SendBundleInfo sendBundleInfo) {
        if (listener != null) {
            listener.onReportFailed(request, sendBundleInfo, throwable);
        }

        return new com.jalvibex.library.task.AsyncTaskResult<>(throwable);
    }

    /**
     * Runs up to two stages in one call. A successful CreateIssue sets UploadBundle, so the second
     * block runs right away. Any early return leaves the stage unchanged, so a later run retries
     * from that stage. An empty endpoint also returns without a state change.
     */
    private void sendBundle(CreateIssueRequest createIssue, IssueReportingRequest request) {
        final File bundleFile = new File(JalvibexCore.getInstance().getCaptureStorage().bundleZipPath(request.UUID));

        if (request.BundleState == BundleGenerationStage.CreateIssue) {
            Logger.logDebug(TAG, "sending bundle: create issue; reportingRequest: " + request.UUID);

            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportUploaded);

            final Response<CreateIssueResponse> createIssueResponse =
                    UploadHelper.uploadIssue(createIssue, bundleFile.length());

            // Success needs an HTTP 2xx, a body, the ok flag set and no error object; anything
            // else goes to handleErrorResponse.
            if (!createIssueResponse.isSuccessful() || createIssueResponse.body() == null || !createIssueResponse.body().ok || createIssueResponse.body().error != null) {
                handleErrorResponse(request, createIssue, createIssueResponse);
                return;
            }

            request.CreateIssueResponse = createIssueResponse.body();
            if (StringUtils.isNullOrEmpty(request.CreateIssueResponse.result.endpoint)) {
                Logger.logWarning(TAG, "Endpoint is null or empty in response " + request.CreateIssueResponse);
                return;
            }

            Logger.logInfoAndReport(TAG, "Endpoint for reportingRequest " + request.UUID + " is " + request.CreateIssueResponse.result.endpoint, true);

            // The stage is advanced before the listener is called, so the listener sees the new
            // stage, and the upload block below can run in this same call.
            request.BundleState = BundleGenerationStage.UploadBundle;

            if (listener != null) {
                listener.onReportSent(request);
            }
        }

        if (request.BundleState == BundleGenerationStage.UploadBundle) {
            Logger.logDebug(TAG, "sending bundle: upload bundle; reportingRequest: " + request.UUID);

            LoadStatus loadStatus;
            IOException exception = null;

            // Try-with-resources closes the HTTP response; the bundle is sent with the checksum
            // from the issue request.
            try (okhttp3.Response response = UploadHelper.uploadBundle(request.CreateIssueResponse.result.endpoint, bundleFile, createIssue.bundle_sha256)) {
                loadStatus = response.isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
            } catch (IOException ex) {
                loadStatus = LoadStatus.Failed;
                exception = ex;
            }

            // When the server answers with a non-2xx status, no IOException exists, so the
            // listener gets a null throwable.
            if (loadStatus == LoadStatus.Failed) {
                Logger.logError(TAG, "Loading to Amazon failed", exception);
                if (listener != null) {
                    listener.onReportFailed(request, null, exception);
                }

                return;
            }

            Logger.logInfoAndReport(TAG, StringUtils.format("Loaded bundleFile ( {0} B) for reportingRequest {1} to {2}", bundleFile.length(), request.UUID, request.CreateIssueResponse.result.endpoint), true);

            // Cleanup is recorded before the listener is called, so a persisted request is not
            // uploaded a second time.
            request.BundleState = BundleGenerationStage.Cleanup;

            if (listener != null) {
                listener.onReportSent(request);
            }

            if (loadStatus == LoadStatus.Completed) {
                LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportUploaded);
            }
        }
    }

    /**
     * Three outcomes: return with the stage kept so a later run retries; break, which marks the
     * request Cleanup so it is dropped; or throw, which reaches doInBackground's catch and
     * handleError.
     */
    private void handleErrorResponse(IssueReportingRequest request, CreateIssueRequest createIssue, Response<CreateIssueResponse> createIssueResponse) {
        // The HTTP status is checked before the body, because these responses need no parsed body
        // to be treated as busy.
        if (createIssueResponse.code() == 429 || createIssueResponse.code() == 503) { // too many requests or service unavailable
            serverBusy = true;
            if (listener != null) {
                listener.onReportFailed(request, null, new JalvibexException("Server too busy. Failed to upload issue.").withReason(JalvibexException.FailureReason.ServerTooBusy));
            }
            return;
        }

        final com.jalvibex.library.serverapi.data.Error error = createIssueResponse.body() != null ? createIssueResponse.body().error : null;
        if (error != null) {
            final String errorMessage;

            switch (error.code) {
                // Not-found errors keep the request at CreateIssue with no listener call, so the
                // next run creates the issue again.
                case 12001:
                case 13001:
                    Logger.logInfoAndReport(TAG, "Server responded with issue/recording not found. Try to re-create", true);
                    request.BundleState = BundleGenerationStage.CreateIssue;
                    return;

                // This case and the following ones break out of the switch, so the request is also
                // marked Cleanup and reported as sent.
                case 99098:
                    CreateSessionTask.handleUnsupportedSdk();
                    break;

                case 99099:
                    Logger.logInfo(TAG, "Server asked to kill SDK");
                    JalvibexCore.getInstance().shutdown();
                    break;

                case 10006:
                    errorMessage = "End-to-end encryption is not available with you current plan";
                    Logger.logInfoAndReport(TAG, errorMessage, true);
                    Log.e("Jalvibex", "Encrypted report sending failed. " + errorMessage);
                    break;

                case 11001:
                    errorMessage = "Specified application was not found. Perform cleanup";
                    Logger.logInfoAndReport(TAG, errorMessage, true);
                    break;

                case 12007:
                    errorMessage = "This version of mobile SDK is not supported any more. Perform cleanup";
                    Logger.logInfoAndReport(TAG, errorMessage, true);
                    break;

                case 12004:
                    // The signatures of this issue are added to the stored crash blacklist, and a
                    // new list is created when none was saved.
                    errorMessage = "Server asked not upload and drop the crash";
                    Logger.logInfoAndReport(TAG, errorMessage, true);
                    SignatureList ignoredSignatures = JalvibexCore.getInstance().getPreferences().getCrashSignatureBlackList();
                    if (ignoredSignatures == null) {
                        ignoredSignatures = new SignatureList();
                    }
                    if (createIssue.signatures != null) {
                        ignoredSignatures.signatures.addAll(createIssue.signatures);
                    }
                    JalvibexCore.getInstance().getPreferences().setCrashSignatureBlackList(ignoredSignatures);
                    break;

                case 12003:
                    errorMessage = "Server asked not upload and drop the issue";
                    Logger.logInfoAndReport(TAG, errorMessage, true);
                    break;

                // Handled like HTTP 429/503: the batch stops and the request keeps its stage.
                case 99013:
                    serverBusy = true;
                    if (listener != null) {
                        listener.onReportFailed(request, null, new JalvibexException("Server too busy. Failed to upload issue.").withReason(JalvibexException.FailureReason.ServerTooBusy));
                    }
                    return;

                // The stored session is cleared so a new one is fetched later; the request keeps
                // its stage.
                case 14002:
                    JalvibexCore.getInstance().getPreferences().setSession((CreateSessionResponse) null);
                    if (listener != null) {
                        listener.onReportFailed(request, null, new JalvibexException("Session not found.").withReason(JalvibexException.FailureReason.SessionNotInitialized));
                    }
                    return;

                // Unknown codes are thrown without a checked declaration and end up in handleError
                // through doInBackground's catch.
                default:
                    throw sneakyThrow(new JalvibexException(buildErrorMessage(createIssueResponse, error)));
            }

            // Reached only from the break cases: the response is kept and the request goes to
            // Cleanup so it is completed, not resent.
            request.CreateIssueResponse = createIssueResponse.body();
            request.BundleState = BundleGenerationStage.Cleanup;

            if (listener != null) {
                listener.onReportSent(request);
            }
        } else {
            // No error object here: a non-2xx status other than 429/503, an empty body, or a false
            // ok flag.
            throw sneakyThrow(new JalvibexException(buildErrorMessage(createIssueResponse, error)));
        }
    }

    /**
     * Joins the error object's text and the raw error body into one message.
     */
    private String buildErrorMessage(Response<CreateIssueResponse> createIssueResponse, com.jalvibex.library.serverapi.data.Error error) {
        StringBuilder message = new StringBuilder();
        if (error != null) {
            message.append(error).append(StringUtils.getLineSeparator());
        }

        // A failed body read is ignored so the message is still built from what is available.
        try {
            if (createIssueResponse.errorBody() != null) {
                message.append("error body: ").append(createIssueResponse.errorBody().string());
            }
        } catch (IOException ignored) {}

        return "PrepareAndSendBundleTask failed with error: [" + message.toString() + "]";
    }

    /**
     * Handed to createIssueRequest when a request is at the FormBundle stage.
     */
    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    /**
     * May be null; every notification below checks it first.
     */
    public void setListener(IssueReportingCallback listener) {
        this.listener = listener;
    }

    /**
     * Processes requests in list order and returns false when a session cannot be used or the
     * server is busy, which stops the batch. Otherwise it returns true, or the last caught
     * failure; a failure ends only that request.
     */
    @Override
    protected com.jalvibex.library.task.AsyncTaskResult<Boolean> doInBackground(Void... params) {
        com.jalvibex.library.task.AsyncTaskResult<Boolean> result = null;
        CreateSessionResponse sessionResponse = null;
        Logger.logDebug(TAG, "starting a job");

        for (IssueReportingRequest request : requests) {
            // Busy state is per request, so a flag from an earlier request does not stop this one.
            serverBusy = false;

            // Requests still in the SaveData stage are left untouched for a later run.
            if (request.BundleState == BundleGenerationStage.SaveData) {
                continue;
            }

            Logger.logDebug(TAG, "processing reportingRequest " + request.UUID + "; " + request.toJsonObject());

            SendBundleInfo bundleInfo = null;

            try {
                JalvibexCore ctx = JalvibexCore.getInstance();
                CaptureStorage captureStorage = ctx.getCaptureStorage();
                CreateIssueRequest createIssue = null;

                // Loads the saved bundle info and builds the issue request. A null request means
                // there is nothing to send, so the request goes straight to Cleanup.
                if (request.BundleState == BundleGenerationStage.FormBundle) {
                    bundleInfo = captureStorage.loadBundleInfo(request.UUID, request.getEncryptionSessionId());
                    // A SendBundleInfo already stored on the request is kept.
                    if (request.SendBundleInfo == null) {
                        request.SendBundleInfo = bundleInfo;
                    }

                    if (bundleInfo.CrashInfo != null && bundleInfo.CrashInfo.isNdkCrash) {
                        restoreLastFragmentDuration(bundleInfo);
                    }

                    createIssue = UploadHelper.createIssueRequest(apiKey, request, bundleInfo, uploadState, attachmentsProvider);

                    if (createIssue == null) {
                        request.BundleState = BundleGenerationStage.Cleanup;
                    } else {
                        request.BundleState = BundleGenerationStage.CreateIssue;
                    }

                    if (listener != null) {
                        listener.onReportSent(request);
                    }
                }

                // Network steps run only while the stage is not one that isSendingFinished
                // accepts.
                if (!BundleGenerationStage.isSendingFinished(request.BundleState)) {
                    // With no network the request keeps its stage and the loop moves to the next
                    // one.
                    if (JalvibexCore.getInstance().getNetworkStatus() == NetworkStatus.NotReachable) {
                        Logger.logDebug(TAG, "network unavailable for reportingRequest: " + request.UUID);

                        if (listener != null) {
                            listener.onReportFailed(request, null, new JalvibexException("Network is unavailable").withReason(JalvibexException.FailureReason.NetworkUnavailable));
                        }

                        continue;
                    }

                    // The session is fetched once and reused for later requests. get() blocks this
                    // background thread until the fetch task finishes. With no fetch task, the
                    // batch ends with false.
                    if (sessionResponse == null || sessionResponse.result == null) {
                        AsyncTask<?, ?, ?> fetchSessionTask = SendBundleManager.getInstance().getFetchTask();
                        if (fetchSessionTask != null) {
                            fetchSessionTask.get();

                            sessionResponse = ctx.getPreferences().getSession();
                            if (sessionResponse == null || sessionResponse.result == null) {
                                Logger.logDebug(TAG, "server error reportingRequest: " + request.UUID + ", " + (sessionResponse != null ? (sessionResponse.error != null ? sessionResponse.error : "") : ""));

                                if (listener != null) {
                                    listener.onReportFailed(request, null, new JalvibexException("Failed to initialize session.").withReason(JalvibexException.FailureReason.SessionNotInitialized));
                                }

                                // skip request and continue to the next ones
                                continue;
                            }

							// An invalid session ends the whole batch, not just this request; the
							// listener is told only when the error code is 99013.
							if (sessionResponse.result.isInvalid) {
								if (sessionResponse.error != null && sessionResponse.error.code == 99013 && listener != null) {
									listener.onReportFailed(request, null, new JalvibexException("Server too busy. Failed to initialize session.").withReason(JalvibexException.FailureReason.ServerTooBusy));
								}

								Logger.logDebug(TAG, "result invalid for reportingRequest: " + request.UUID);
								return new com.jalvibex.library.task.AsyncTaskResult<>(false);
							}
						} else {
                            return new com.jalvibex.library.task.AsyncTaskResult<>(false);
                        }
                    }

                    // A request that started past FormBundle reloads its saved issue request from
                    // storage.
                    if (createIssue == null) {
                        createIssue = captureStorage.loadCreateIssueRequest(request.UUID, request.getEncryptionSessionId());
                    }

                    // The current access token is applied on every send, since a reloaded request
                    // may carry an older one.
                    UploadHelper.applyTokens(createIssue, sessionResponse.result.access_token, apiKey);

                    sendBundle(createIssue, request);

                    // A busy server ends the batch here; the remaining requests wait for a later
                    // run.
                    if (serverBusy) {
                        return new com.jalvibex.library.task.AsyncTaskResult<>(false);
                    }
                }

                // The Complete stage and its notification happen only when a listener is set;
                // request.complete(true) runs in either case.
                if (request.BundleState == BundleGenerationStage.Cleanup) {
                    request.complete(true);

                    if (listener != null) {
                        request.BundleState = BundleGenerationStage.Complete;

                        if (listener != null) {
                            listener.onReportSent(request);
                        }
                    }
                }
            } catch (Throwable throwable) {
                // A failure inside handleError, such as a throwing listener, is logged, and the
                // original throwable still becomes the result.
                try {
                    result = handleError(throwable, request, bundleInfo);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to process error", ex);
                    result = new com.jalvibex.library.task.AsyncTaskResult<>(throwable);
                }
            }
        }

        // A null result means no request threw, so the batch counts as successful.
        if (result == null) {
            result = new com.jalvibex.library.task.AsyncTaskResult<>(true);
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Generics erase the cast, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
        // treats that branch as ending.
        throw (T) throwable;
    }
}
