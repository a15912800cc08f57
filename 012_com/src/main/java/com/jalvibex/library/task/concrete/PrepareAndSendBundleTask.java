/*
 * Runs on a background thread over a list of GenerationInfo records and moves each one through a
 * chain of states: FormBundle builds the final video, the create-issue request and a zip bundle;
 * CreateIssue posts that request to the server; UploadBundle sends the zip to the endpoint the
 * server returned; Cleanup deletes the stored generation data and marks it Complete. Each
 * GenerationInfo is changed in place and every state change goes to the optional listener, so a
 * record left in a middle state can be resumed by a later run. One server session is fetched
 * lazily and reused for the rest of the loop. A failure in one generation is reported and the loop
 * goes on to the next.
 */
package com.jalvibex.library.task.concrete;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.attachment.AttachmentsHelper;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.OnChangeGenerationStateListener;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ZipHelper;
import com.jalvibex.library.videoeditor.VideoEditor;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The Boolean result is false only for an invalid session; a caught exception makes the result
 * carry that exception instead.
 */
public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
    private static final String sLogTag = PrepareAndSendBundleTask.class.getSimpleName();

    /**
     * Formats created_on for the create-issue request. Locale.UK keeps month names in English
     * whatever the device locale is, and kk counts hours 1 to 24, so a time just after midnight
     * prints as 24:05:00 rather than 00:05:00.
     */
    private static final DateFormat sCreatedOnDateFormat = new SimpleDateFormat("dd MMM yyyy kk:mm:ss ZZZZ", Locale.UK);

    private VideoEditor mVideoEditor;

    private ProgressDialog mDialog;

    /**
     * Used for the connect, read and write timeouts of the upload client built in sendBundle.
     */
    private final static int NETWORK_TIMEOUT_SEC = 60;

    protected final Context mContext;

    private String mAppToken;

    /**
     * Iterated in order by doInBackground, which also writes each element's BundleState and
     * CreateIssueResponse.
     */
    private List<GenerationInfo> mGenerationInfos;

    /**
     * Optional; every use is null-checked. It receives onChanged after each state change and
     * onError for each failure.
     */
    private OnChangeGenerationStateListener mChangeBundleStateListener;

    private Gson mGson = new Gson();

    private ReportAttachmentsProvider mCustomAttachmentsProvider;

    /**
     * Set to true by the dialog's cancel button. It is volatile so a write made on the UI thread
     * is visible to other threads.
     */
    private volatile boolean mIsCancelled;

    /**
     * Server error codes recognised by handleCreateIssueError: 12003 sends the generation straight
     * to Cleanup without an upload, and 14002 clears the stored session.
     */
    private final static int SIMILAR_ISSUE_EXISTS_CODE = 12003;
    private final static int SESSION_NOT_FOUND_CODE = 14002;

    /**
     * No work starts here. The list is only read once doInBackground runs, and its elements are
     * updated in place from the worker thread.
     */
    public PrepareAndSendBundleTask(Context context, String appToken, List<GenerationInfo> generationInfos) {
        mVideoEditor = new VideoEditor();
        mContext = context;
        mAppToken = appToken;
        mGenerationInfos = generationInfos;
    }

    public void setCustomAttachmentsProvider(ReportAttachmentsProvider customAttachmentsProvider) {
        this.mCustomAttachmentsProvider = customAttachmentsProvider;
    }

    public void setChangeBundleStateListener(OnChangeGenerationStateListener listener) {
        this.mChangeBundleStateListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
        AsyncTaskResult<Boolean> result = null;

        CreateSessionResponse sessionResp = null;

        for (final GenerationInfo generationInfo : mGenerationInfos) {
            // Generations still in SaveData are skipped untouched and picked up by a later run.
            if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                continue;
            }

            SendBundleInfo sendBundleInfo = null;

            try {

                ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();

                CreateIssueRequest createIssueRequest = null;

                // Only generations in FormBundle build their bundle in this run; later states
                // reuse the files and the request stored on disk.
                if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {

                    VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

                    sendBundleInfo = resourceStore.getBundleInfo(generationInfo.Generation, generationInfo.StorageType);

                    // Multiplying by 1000L makes the product a long, so 30 seconds gives 30000 ms
                    // without any risk of int overflow for large settings.
                    long maxDurationMs = videoSettings.getMaxFinalVideoDurationSec() * 1000L;

                    VideoEditor.MovieInfo movieInfo = mVideoEditor.mergeAndTrimFromStart(
                            resourceStore.getVideoFragmentFiles(generationInfo.Generation, videoSettings.getFileExtension()),
                            resourceStore.getFinalVideoPath(generationInfo.Generation, generationInfo.StorageType),
                            maxDurationMs,
                            sendBundleInfo.VideoInfo);

                    createIssueRequest = getCreateIssueRequestGeneral(movieInfo, sendBundleInfo);
                    // The request is stored so that a later run that starts at CreateIssue, with
                    // createIssueRequest still null, can reload it further down.
                    resourceStore.putCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType, createIssueRequest);

                    // prepare zip bundle and save it in files directory of application
                    createBundle(sendBundleInfo, movieInfo, generationInfo.Generation, generationInfo.StorageType);

                    //release cache video files
                    String extension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
                    // Fragments are deleted only after createBundle returns, because the event
                    // writers there receive movieInfo.FragmentPaths. If createBundle throws, the
                    // fragments are kept and the state stays FormBundle, so the whole step can be
                    // repeated.
                    resourceStore.removeGenerationVideoFragments(generationInfo.Generation, extension);

                    generationInfo.BundleState = GenerationInfo.State.CreateIssue;
                    if (mChangeBundleStateListener != null) {
                        mChangeBundleStateListener.onChanged(generationInfo);
                    }
                }

                // Only states that isSendingFinished does not report as finished go on to the
                // network steps; the others fall through to the Cleanup check.
                if (!GenerationInfo.State.isSendingFinished(generationInfo.BundleState)) {

                    // With no network the generation keeps its current state and the loop moves
                    // on, so this run still returns true for it.
                    if (JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNetworkStatus(mContext) ==
                            DeviceInfoProvider.NetworkStatus.NotReachable) {
                        if (mChangeBundleStateListener != null) {
                            mChangeBundleStateListener.onError(generationInfo, null, new JalvibexException("Network is unavailable")
                                    .withReason(JalvibexException.Reason.NetworkUnavailable));
                        }
                        continue;
                    }

                    // The session is looked up at most once per successful fetch. A failed fetch
                    // leaves sessionResp empty, so the next generation tries again.
                    if (sessionResp == null || sessionResp.result == null) {
                        // Blocks on the shared session-creation task; the result is then read back
                        // from preferences, where that task is expected to store it.
                        SendBundleManager.getInstance().getCreateSessionTask().get();

                        sessionResp = JalvibexEnvironment.getInstance().getPreferences().getServerSession();

                        if (sessionResp == null || sessionResp.result == null) {
                            if (mChangeBundleStateListener != null) {
                                mChangeBundleStateListener.onError(generationInfo, null, new JalvibexException("Failed to initialize session.")
                                        .withReason(JalvibexException.Reason.SessionNotInitialized));
                            }
                            continue;
                        }

                        // An invalid session ends the whole task with false, and the remaining
                        // generations are left as they are.
                        if (sessionResp.result.isInvalid) {
                            // Session is invalid.
                            return new AsyncTaskResult<Boolean>(false);
                        }
                    }

                    // Session is good. Complete sending bundle
                    if (createIssueRequest == null) {
                        // This branch runs when the generation entered the loop past FormBundle;
                        // the request saved during an earlier run is loaded instead.
                        createIssueRequest = resourceStore.getCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType);
                    }

                    // The access token, app token and environment are written on every send
                    // because a stored request may have been built under an older session.
                    updateCreateIssueRequest(createIssueRequest, sessionResp.result.access_token, mAppToken);
                    sendBundle(sessionResp.result.access_token, createIssueRequest, generationInfo);
                }

                // Remove the generation data once it is marked for cleanup
                if (generationInfo.BundleState == GenerationInfo.State.Cleanup) {
                    // Cleanup can be reached in this same pass (after upload, or through error
                    // 12003) or carried over from a previous run. If removal fails, the state
                    // stays Cleanup and removal is retried later.
                    if (resourceStore.removeGeneration(generationInfo.Generation)) {
                        generationInfo.BundleState = GenerationInfo.State.Complete;
                        if (mChangeBundleStateListener != null) {
                            if (mChangeBundleStateListener != null) {
                                mChangeBundleStateListener.onChanged(generationInfo);
                            }
                        }
                    }
                }
            } catch (Throwable exception) {
                // Any Throwable, Errors included, is reported for this generation and becomes the
                // result. The loop continues, so only the last failure is returned.
                result = processError(exception, generationInfo, sendBundleInfo);
            }
        }

        // Generations skipped for lack of network or session are not counted as failures, so a run
        // that sends nothing can still return true.
        result = result == null ? new AsyncTaskResult<Boolean>(true) : result;

        return result;
    }

    /**
     * The flag is written while holding this listener's own monitor.
     */
    private final DialogInterface.OnClickListener mDialogCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            synchronized (PrepareAndSendBundleTask.this.mDialogCancelClickListener) {
                mIsCancelled = true;
            }
        }
    };

    @Override
    protected void onCancelled(AsyncTaskResult<Boolean> result) {
        // mDialog is only assigned by setUpAndShowProgressDialog, hence the null check before
        // dismissing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Notifies the listener with whatever bundle info was loaded before the failure (null if the
     * failure came first) and wraps the exception as the task result.
     */
    private AsyncTaskResult<Boolean> processError(
            Throwable exception,
            GenerationInfo generationInfo,
            SendBundleInfo sendBundleInfo) {
        if (mChangeBundleStateListener != null) {
            mChangeBundleStateListener.onError(generationInfo, sendBundleInfo, exception);
        }
        return new AsyncTaskResult<>(exception);
    }

    private void setUpAndShowProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mDialog.setProgress(0);
        mDialog.setMessage(mContext.getString(R.string.jalvibex_send_bundle_loading_message));
        // Back and outside touches cannot close the dialog; the negative button, which sets
        // mIsCancelled, is the only way out.
        mDialog.setCancelable(false);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.jalvibex_send_bundle_loading_cancel),
                mDialogCancelClickListener);
        mDialog.show();
    }

    /**
     * The two steps are guarded separately, so a generation already in UploadBundle skips the
     * create-issue call. A successful create in this call falls straight into the upload in the
     * same call.
     */
    private void sendBundle(
            String token,
            CreateIssueRequest createIssueRequest,
            GenerationInfo generationInfo) throws IOException, JalvibexException {


        Retrofit jalviBexRetrofit = SendBundleManager.getInstance().getJalvibexRetrofit();

        //  REST API service
        JalvibexService service = jalviBexRetrofit.create(JalvibexService.class);

        if (generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            Call<CreateIssueResponse> call = service.createIssueStep1(createIssueRequest);

            Response<CreateIssueResponse> createIssueResponse = call.execute();

            // isSuccessful is tested first, so body() is only read when the HTTP status is 2xx. A
            // 2xx reply with ok false or an error object still goes to handleCreateIssueError.
            if (!createIssueResponse.isSuccessful() || !createIssueResponse.body().ok || createIssueResponse.body().error != null) {
                handleCreateIssueError(generationInfo, createIssueResponse);
                return;
            }

            // Kept on the GenerationInfo because the upload step reads the endpoint from it,
            // possibly in a later run.
            generationInfo.CreateIssueResponse = createIssueResponse.body();

            // With no endpoint the state stays CreateIssue, so the next run calls step 1 again
            // instead of uploading.
            if (StringUtils.isNullOrEmpty(generationInfo.CreateIssueResponse.result.endpoint)) {
                LogWrapper.warn(sLogTag, "Endpoint is null or empty in response " + generationInfo.CreateIssueResponse, Scope.Generation);
                return;
            }
            generationInfo.BundleState = GenerationInfo.State.UploadBundle;
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        }

        if (generationInfo.BundleState == GenerationInfo.State.UploadBundle) {

            // The same bundle path that createBundle zipped into.
            File bundleFile = new File(JalvibexEnvironment.getInstance().getResourceStore().getBundlePath(generationInfo.Generation, generationInfo.StorageType));

            // Both a TLS spec and a cleartext spec are listed, so the client accepts an https or
            // an http endpoint.
            ConnectionSpec spec = new ConnectionSpec
                    .Builder(ConnectionSpec.MODERN_TLS)
                    .build();
            ConnectionSpec cleartextSpec = new ConnectionSpec
                    .Builder(ConnectionSpec.CLEARTEXT)
                    .build();
            OkHttpClient amazonHttpClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(spec, cleartextSpec))
                    .connectTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .readTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .writeTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS).build();

            LoadStatus loadStatus;

            AmazonService amazonService = new AmazonService();

            // Stays null when the server answered with a non-2xx status, so both the log call and
            // onError below may receive null.
            IOException loadToAmazonException = null;
            try {
                okhttp3.Response loadAmazonBundleResponse = amazonService.uploadBundle(
                        amazonHttpClient,
                        generationInfo.CreateIssueResponse.result.endpoint,
                        bundleFile,
                        "");

                loadStatus = loadAmazonBundleResponse.isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
                if (loadAmazonBundleResponse.body() != null) {
                    // Closing the body releases the connection; the content itself is not used.
                    loadAmazonBundleResponse.body().close();
                }
            } catch (IOException e) {
                loadToAmazonException = e;
                loadStatus = LoadStatus.Failed;
            }

            if (loadStatus == LoadStatus.Failed) {
                // When NotifyServerOnBundleUploadError is set, a failed upload is only logged and
                // the generation still moves on to Cleanup, so its bundle is dropped. Otherwise
                // the listener is told and the state stays UploadBundle for a retry.
                if (generationInfo.NotifyServerOnBundleUploadError) {
                    LogWrapper.logException(sLogTag, "Loading to Amazon failed", loadToAmazonException, Scope.Generation);
                } else {
                    if (mChangeBundleStateListener != null) {
                        mChangeBundleStateListener.onError(generationInfo, null, loadToAmazonException);
                    }
                    return;
                }
            }

            // remove internal logs of old generations
            JalvibexEnvironment.getInstance().getResourceStore().removeOldGenerationsInternalLogs(generationInfo.StorageType);

            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        }
    }

    private void handleCreateIssueError(GenerationInfo generationInfo, Response<CreateIssueResponse> response) throws JalvibexException {
        // The body can be null on an HTTP error, in which case the server error is null too and
        // the generic exception branch is taken.
        com.jalvibex.library.serverapi.data.Error serverError = response.body() != null ? response.body().error : null;
        // This error code means server doesn't need upload data and remove it.
        if (serverError != null && serverError.code == SIMILAR_ISSUE_EXISTS_CODE) {
            LogWrapper.info(sLogTag, "Server asked not upload and drop the issue");

            generationInfo.CreateIssueResponse = response.body();
            generationInfo.BundleState = GenerationInfo.State.Cleanup;
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        } else if (serverError != null && serverError.code == SESSION_NOT_FOUND_CODE) {
            // Code 14002: the stored session is cleared so that a later run creates a new one; the
            // generation stays in CreateIssue.
            JalvibexEnvironment.getInstance().getPreferences().putServerSession(null);
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onError(generationInfo, null, new JalvibexException("Session not found.")
                        .withReason(JalvibexException.Reason.SessionNotInitialized));
            }
        } else {
            // Any other failure is thrown up to the catch in doInBackground, which reports it
            // through processError.
            throw new JalvibexException(getExceptionMessage(response, serverError));
        }
    }

    /**
     * Builds text such as "PrepareAndSendBundleTask failed with error: [<server error>, line
     * separator, error body: <raw body>]"; either part is left out when it is missing.
     */
    private String getExceptionMessage(Response<?> response, com.jalvibex.library.serverapi.data.Error serverError) {
        StringBuilder errorMessageBuilder = new StringBuilder();
        if (serverError != null) {
            errorMessageBuilder.append(serverError)
                    .append(StringUtils.getLineSeparator());
        }

        try {
            // string() reads the error body, and an IOException while reading is ignored, so a
            // message is always returned.
            if (response.errorBody() != null) {
                errorMessageBuilder.append("error body: ")
                        .append(response.errorBody().string());
            }
        } catch (IOException ex) {
            //ignore
        }
        return "PrepareAndSendBundleTask failed with error: [" + errorMessageBuilder.toString() + "]";
    }

    private void updateCreateIssueRequest(CreateIssueRequest request, String token, String appToken) {
        request.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);
        request.access_token = token;
        request.app_token = appToken;
    }

    /**
     * created_on normally comes from the movie's end time. For a crash report whose movie has
     * EndTimestamp 0 (for example no video), the crash's own timestamp is used instead; for any
     * other type a zero end time is formatted as it is.
     */
    private CreateIssueRequest getCreateIssueRequestGeneral(VideoEditor.MovieInfo movieInfo, SendBundleInfo sendBundleInfo) {
        CreateIssueRequest createIssueRequest = sendBundleInfo.toCreateIssueRequest();
        createIssueRequest.app_token = mAppToken;

        long timestampToUse;
        if (movieInfo.EndTimestamp == 0 && sendBundleInfo.Type_2 == Report.Type.Crash) {
            timestampToUse = sendBundleInfo.CrashInfo.timestamp;
        } else {
            timestampToUse = movieInfo.EndTimestamp;
        }

        createIssueRequest.created_on = sCreatedOnDateFormat.format(new Date(timestampToUse));

        return createIssueRequest;
    }

    /**
     * Writes the manifest and all event files into the generation's final folder, then zips them
     * together with any attachments, video, crash file and screenshot into the bundle path. Every
     * file listed must exist by the time ZipHelper.zip runs.
     */
    private void createBundle(
            SendBundleInfo sendBundleInfo,
            VideoEditor.MovieInfo movieInfo,
            int generation,
            StorageType storageType) throws IOException {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();

        List<ZipHelper.Path> existedFilesToZip = new ArrayList<>();

        ArrayList<AttachmentsHelper.AttachmentInfo> attachments = null;
        // Attachments are gathered only when a custom provider is set. The same list is passed to
        // getManifest, so the manifest entries match the zipped files.
        if (mCustomAttachmentsProvider != null) {
            Report report = new Report(sendBundleInfo.Type_2, sendBundleInfo.Severity);
            String finalAttachmentsFolderPath = resourceStore.getFinalAttachmentsFolderPath(generation, storageType);
            attachments = AttachmentsHelper.getAttachmentFilePaths(
                    mCustomAttachmentsProvider.getAttachments(report),
                    finalAttachmentsFolderPath,
                    "attachments");


            // Attachment paths go first in the zip list, ahead of the required files.
            for (AttachmentsHelper.AttachmentInfo attachmentInfo : attachments) {
                existedFilesToZip.add(attachmentInfo.Path);
            }
        }

        // Read once and used both for the manifest and for the zip list, so the two always agree.
        final boolean haveAnnotatedScreenshot = resourceStore.containsAnnotatedScreenshot(generation, storageType);

        //write manifest file
        Manifest manifest = getManifest(sendBundleInfo, movieInfo, attachments, haveAnnotatedScreenshot);

        // save manifest to complete bundle
        String jsonManifest = mGson.toJson(manifest);
        // The false argument overwrites rather than appends, so rebuilding a bundle replaces the
        // earlier manifest.
        FileUtils.write(new File(resourceStore.getBundleManifestPath(generation, storageType)), jsonManifest, Charset.defaultCharset(), false);

        //create touches file
        String touchesFilePath = resourceStore.getFinalTouchesFilePath(generation, storageType);
        // Each event writer gets the fragment paths and the movie start time, which ties the
        // events to the video timeline.
        eventsManager.writeTouchEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, touchesFilePath);

        //create traces file
        String tracesFilePath = resourceStore.getFinalSystemTracesFilePath(generation, storageType);
        eventsManager.writeSystemTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, tracesFilePath);

        //create user traces file
        String userTracesFilePath = resourceStore.getFinalUserTracesFilePath(generation, storageType);
        eventsManager.writeUserTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, userTracesFilePath);

        //create events file
        String eventsFilePath = resourceStore.getFinalSystemEventsFilePath(generation, storageType);
        eventsManager.writeSystemEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, eventsFilePath);

        //create user events file
        String userEventsFilePath = resourceStore.getFinalUserEventsFilePath(generation, storageType);
        eventsManager.writeUserEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, userEventsFilePath);

        // create log file
        String logsFilePath = resourceStore.getFinalLogsFilePath(generation, storageType);
        eventsManager.writeLogsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, logsFilePath);

        // Create internallogs file.
        String internalLogsJson = eventsManager.getInternalLogsJson(generation, movieInfo.FragmentPaths,
                movieInfo.StartTimestamp);
        File internalLogsFile = new File(resourceStore.getFinalInternalLogsFilePath(generation, storageType));
        // Internal logs come back as a JSON string and are written here directly, unlike the other
        // streams, which the events manager writes itself.
        FileUtils.write(internalLogsFile, internalLogsJson, Charset.defaultCharset(), false);

        // Create network events file.
        String networkEventsFilePath = resourceStore.getFinalNetworkEventsFilePath(generation, storageType);
        eventsManager.writeNetworkEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, networkEventsFilePath);

        ZipHelper.Path[] requiredFilesToZip = new ZipHelper.Path[]{
                new ZipHelper.Path(resourceStore.getBundleManifestPath(generation, storageType)),
                new ZipHelper.Path(touchesFilePath),
                new ZipHelper.Path(tracesFilePath),
                new ZipHelper.Path(userTracesFilePath),
                new ZipHelper.Path(eventsFilePath),
                new ZipHelper.Path(userEventsFilePath),
                new ZipHelper.Path(logsFilePath),
                new ZipHelper.Path(resourceStore.getFinalInternalLogsFilePath(generation, storageType)),
                new ZipHelper.Path(networkEventsFilePath)
        };

        existedFilesToZip.addAll(CollectionUtils.<ZipHelper.Path>toModifiableList(requiredFilesToZip));

        // The video goes into the zip only when the merge produced one; getManifest then lists a
        // Video stream instead of no_video_reason.
        if (movieInfo.HasVideo) {
            existedFilesToZip.add(new ZipHelper.Path(resourceStore.getFinalVideoPath(generation, storageType)));
        }

        //write crash report
        if (sendBundleInfo.Type_2 != Report.Type.Bug && sendBundleInfo.CrashInfo != null) {
            //convert data to json
            String jsonCrash = mGson.toJson(sendBundleInfo.CrashInfo);
            FileUtils.write(new File(resourceStore.getFinalCrashFilePath(generation, storageType)), jsonCrash, Charset.defaultCharset(), false);

            existedFilesToZip.add(new ZipHelper.Path(resourceStore.getFinalCrashFilePath(generation, storageType)));
        }

        if (haveAnnotatedScreenshot) {
            existedFilesToZip.add(new ZipHelper.Path(resourceStore.getAnnotatedScreenshotFilePath(generation, storageType)));
        }

        // archive file using zip
        ZipHelper.zip(existedFilesToZip.toArray(new ZipHelper.Path[existedFilesToZip.size()]),
                resourceStore.getBundlePath(generation, storageType));
    }

    /**
     * Entries are added in a fixed order: video (or no_video_reason), screenshot, custom
     * attachments, the eight event and log streams, then crash. Filenames come from ResourceStore
     * so they match the files zipped by createBundle.
     */
    private Manifest getManifest(
                                 SendBundleInfo sendBundleInfo,
                                 VideoEditor.MovieInfo movieInfo,
                                 ArrayList<AttachmentsHelper.AttachmentInfo> attachmentStreams,
                                 boolean includeAnnotatedScreenshot) {
        Manifest manifest = new Manifest();

        // Schema version of the manifest, fixed at 1.
        manifest.version = 1;

        manifest.id = sendBundleInfo.VideoInfo.getBundleId();

        manifest.files = new ArrayList<>();

        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
        if (movieInfo.HasVideo) {
            //write video stream
            Stream streamWithVideo = new Stream();
            streamWithVideo.name = "Video";
            streamWithVideo.type = Stream.Type.Video.toString();
            streamWithVideo.video_attrs = videoSettings.getVideoAttrs();
            streamWithVideo.filename = ResourceStore.getFinalVideoFileName(
                    JalvibexEnvironment.getInstance()
                            .getVideoSettings()
                            .getFileExtension());
            manifest.files.add(streamWithVideo);
        } else {
            //write reason for missing video
            manifest.no_video_reason = JalvibexEnvironment.getInstance().getNoVideoReason().toString();
        }

        if (includeAnnotatedScreenshot) {
            //write screenshot stream
            Stream streamWithScreenshot = new Stream();
            streamWithScreenshot.name = "Screenshot";
            streamWithScreenshot.type = Stream.Type.Screenshot.toString();
            streamWithScreenshot.filename = ResourceStore.getAnnotatedScreenshotFileName();
            streamWithScreenshot.attrs = sendBundleInfo.ScreenshotAttrs;
            manifest.files.add(streamWithScreenshot);
        }

        if (!CollectionUtils.isNullOrEmpty(attachmentStreams)) {
            // Each attachment's index supplies a default name: index 0 gives attachment_0 and
            // index 1 gives attachment_1. getFileName receives it as the fallback, and the result
            // is joined under the attachment's PathInArchive.
            for (int i = 0; i < attachmentStreams.size(); i++) {
                AttachmentsHelper.AttachmentInfo attachmentInfo = attachmentStreams.get(i);
                Stream customAttachmentStream = new Stream();
                customAttachmentStream.name = attachmentInfo.Attachment.getName();
                customAttachmentStream.type = Stream.Type.CustomAttachment.toString();

                String attachmentFileNameFormat = "attachment_{0}";
                // MessageFormat formats the number with the default locale, so index 1000 would
                // come out as attachment_1,000 in an English locale.
                String defaultAttachmentName = MessageFormat.format(attachmentFileNameFormat, i);
                customAttachmentStream.filename = FilenameUtils.concat(attachmentInfo.Path.PathInArchive, attachmentInfo.Attachment.getFileName(defaultAttachmentName));
                manifest.files.add(customAttachmentStream);
            }
        }

        //touch events
        Stream touchStream = new Stream();
        touchStream.name = "Touches";
        touchStream.type = Stream.Type.Touch.toString();
        touchStream.filename = ResourceStore.getFinalTouchesFileName();

        //system traces
        Stream tracesStream = new Stream();
        tracesStream.name = "System Traces";
        tracesStream.type = Stream.Type.Traces.toString();
        tracesStream.filename = ResourceStore.getSystemTracesFileName();

        //user traces
        Stream userTracesStream = new Stream();
        userTracesStream.name = "User Traces";
        // System and user traces share the Traces type and differ only by name and filename; the
        // events streams below do the same.
        userTracesStream.type = Stream.Type.Traces.toString();
        userTracesStream.filename = ResourceStore.getFinalUserTracesFileName();

        //system events
        Stream systemEventsStream = new Stream();
        systemEventsStream.name = "System Events";
        systemEventsStream.type = Stream.Type.Events.toString();
        systemEventsStream.filename = ResourceStore.getFinalSystemEventsFileName();

        //user events
        Stream userEventsStream = new Stream();
        userEventsStream.name = "User Events";
        userEventsStream.type = Stream.Type.Events.toString();
        userEventsStream.filename = ResourceStore.getFinalUserEventsFileName();

        //log stream
        Stream logsStream = new Stream();
        logsStream.name = "Logs";
        logsStream.type = Stream.Type.Log.toString();
        // Tells the server that the log stream is in logcat format.
        LogAttrs logAttributes = new LogAttrs().withFormat("logcat");
        logsStream.log_attrs = logAttributes;
        logsStream.filename = ResourceStore.getFinalLogsFileName();

        // Internal logs stream.
        Stream internallogsStream = new Stream();
        internallogsStream.name = "Internal Logs";
        internallogsStream.type = Stream.Type.InternalLog.toString();
        internallogsStream.filename = ResourceStore.getFinalInternalLogsFileName();

        // Network events stream.
        Stream networkEventsEventsStream = new Stream();
        networkEventsEventsStream.name = "Network Events";
        networkEventsEventsStream.type = Stream.Type.Network.toString();
        networkEventsEventsStream.filename = ResourceStore.getFinalNetworkEventsFileName();

        //add streams to manifest
        manifest.files.add(touchStream);
        manifest.files.add(tracesStream);
        manifest.files.add(userTracesStream);
        manifest.files.add(systemEventsStream);
        manifest.files.add(userEventsStream);
        manifest.files.add(logsStream);
        manifest.files.add(internallogsStream);
        manifest.files.add(networkEventsEventsStream);

        //check if we need to include crash stream in manifest
        if (sendBundleInfo.Type_2 != Report.Type.Bug && sendBundleInfo.CrashInfo != null) {
            //crash stream
            Stream crashStream = new Stream();
            crashStream.name = "Crash";
            crashStream.type = Stream.Type.Crash.toString();
            crashStream.filename = ResourceStore.getCrashFileName();
            manifest.files.add(crashStream);
        }

        // Timestamps are taken from the merged movie, the same source whose start time the event
        // writers used.
        manifest.time = movieInfo.toTimestamps();

        return manifest;
    }
}
