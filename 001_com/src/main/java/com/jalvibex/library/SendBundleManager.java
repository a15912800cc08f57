/*
 * Queues issue reports, writes each one's send info to bundle storage, then uploads the queue in
 * rounds, saving the queue to preferences after every state change. One shared instance holds the
 * queue. initialize loads the stored queue in a background task, then opens every entry, turns
 * SaveData entries into Cleanup ones and starts a round, while a session task runs alongside. New
 * reports enter through submitRequest or addRequest, which first wait for that load; each round
 * hands copies of the entries to a serial upload task whose listener writes results back by UUID.
 * Failures are sorted into dropping to Cleanup, restarting the session or a backoff retry, and
 * network or foreground events restart sending; list changes lock the queue itself, session-task
 * changes lock taskLock.
 */
package com.jalvibex.library;

import android.os.AsyncTask;
import android.os.StrictMode;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.BundleGenerationStage;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Obtained only through getInstance, since the constructor is private, so all callers share one
 * queue, one session task and one HTTP client.
 */
public class SendBundleManager {
    /**
     * Passed to every Logger call in this class and to the save retry in scheduleSave.
     */
    static final String TAG = "x2";
    /**
     * Queued requests in insertion order, matched by UUID. An entry leaves for good only when the
     * upload listener reports it Complete, and updateRequestsOnError moves a failed entry to the
     * tail. Every structural change synchronizes on this list.
     */
    private final ArrayList pendingRequests = new ArrayList();
    /**
     * Copy of pendingRequests refilled under the lock. Each save hands preferences its own copy
     * taken under the lock, so disk writes run outside the lock.
     */
    private final ArrayList requestsSnapshot = new ArrayList();
    /**
     * Failure reasons seen in the current upload round. sendPendingBundles clears it when a round
     * starts, onReportFailed checks it to act once per reason, and SendBundleTask reads it to
     * choose between an immediate resend, a backoff retry or stopping.
     */
    private final Set errorTypes = new HashSet();
    /**
     * Gives the delays, in milliseconds, of retries after a failed round: next() is called once
     * per scheduled retry, isFinished() ends retrying and reset() runs when a round starts with
     * bundlePending set.
     */
    private final StepInterpolator backoff = new StepInterpolator(1000, 10, 2.0f, true);
    /**
     * Set by initialize; awaitInitialization blocks on it.
     */
    private InitializeTask initTask;
    /**
     * Session task, replaced under taskLock only when none exists or the last one finished; the
     * post in startFetchTask reads it under the same lock and runs whatever task is current then.
     */
    private volatile CreateSessionTask fetchTask;
    private final Object taskLock = new Object();
    private Retrofit retrofit;
    /**
     * Holds the app token given to initialize; session and upload tasks take it as their first
     * argument.
     */
    private volatile String sessionId;
    /**
     * Set by ManagedCreateSessionTask when the server rejects the app token, and cleared nowhere
     * here; while set, each round sends only Cleanup-stage requests.
     */
    private volatile boolean invalidAppToken;
    /**
     * Upload task of the latest round, or null when that round found nothing to send;
     * sendPendingBundles(true) checks its status before starting another round.
     */
    private BundleUploadTask bundleTask;
    /**
     * Receives per-request results from upload tasks and is also called directly by
     * saveRequestToFile and sendBundleSync; onReportSent writes results into the queue,
     * onReportFailed sorts the failure.
     */
    private IssueReportingCallback bundleListener = new IssueReportingCallback() {
        @Override
        public void onReportSent(IssueReportingRequest bundle) {
            ArrayList snapshot;
            // Works on the queued entry with the same UUID, because the task holds a copy:
            // Complete removes it, any other stage copies the stage and issue response onto it.
            synchronized (SendBundleManager.this.pendingRequests) {
                Logger.logInfoAndReport(SendBundleManager.TAG, "Request " + bundle.UUID + " changed to " + bundle.BundleState.toString(), true);
                IssueReportingRequest r = SendBundleManager.this.findRequest(SendBundleManager.this.pendingRequests, bundle.UUID);
                if (bundle.BundleState == BundleGenerationStage.Complete) {
                    SendBundleManager.this.pendingRequests.remove(r);
                } else {
                    r.BundleState = bundle.BundleState;
                    r.CreateIssueResponse = bundle.CreateIssueResponse;
                }
                SendBundleManager.this.requestsSnapshot.clear();
                SendBundleManager.this.requestsSnapshot.addAll(SendBundleManager.this.pendingRequests);
                snapshot = new ArrayList(SendBundleManager.this.pendingRequests);
            }
            JalvibexCore.getInstance().getPreferences().setRequestsToSend(snapshot);
        }

        @Override
        public void onReportFailed(IssueReportingRequest bundle, SendBundleInfo info, Throwable error) {
            // notify picks the lifecycle event at the end: true dispatches
            // ReportUploadFailedWithFutureRetry, false dispatches ReportUploadFailed.
            boolean notify = false;
            JalvibexException.FailureReason reason = JalvibexException.FailureReason.fromException(error);
            // Checked before the add, so it is true only when the same reason already occurred in
            // this round.
            boolean error2ndTime = SendBundleManager.this.errorTypes.contains(reason);
            SendBundleManager.this.errorTypes.add(reason);
            try {
                // Network loss and a dead system leave the request's stage and error counts
                // untouched.
                if (reason == JalvibexException.FailureReason.NetworkUnavailable || reason == JalvibexException.FailureReason.DeadSystem) {
                    notify = true;
                } else if (reason == JalvibexException.FailureReason.ServerTooBusy) {
                    notify = true;
                    SendBundleManager.this.reportLifecycleEvent(LifecycleEventTypes.ReportUploadFailedWithFutureRetry);
                } else if (reason == JalvibexException.FailureReason.SessionNotInitialized) {
                    notify = true;
                    if (!error2ndTime) {
                        ThreadUtils.runOnMainThread((Runnable) () -> {
                            try {
                                SendBundleManager.this.startFetchTask();
                            } catch (Exception | OutOfMemoryError e) {
                                Logger.logError(SendBundleManager.TAG, "Failed to start CreateSessionTask.", e);
                            }
                        });
                    }
                } else {
                    // Any other reason counts against the request's limits, and
                    // updateRequestsOnError answers whether it stays retriable.
                    notify = SendBundleManager.this.updateRequestsOnError(bundle, error);
                }
            } catch (Throwable th) {
                // If sorting the failure throws, the retry event is still dispatched before the
                // error propagates.
                SendBundleManager.this.reportLifecycleEvent(LifecycleEventTypes.ReportUploadFailedWithFutureRetry);
                throw th;
            }
            if (notify) {
                SendBundleManager.this.reportLifecycleEvent(LifecycleEventTypes.ReportUploadFailedWithFutureRetry);
            } else {
                SendBundleManager.this.reportLifecycleEvent(LifecycleEventTypes.ReportUploadFailed);
            }
        }
    };
    /**
     * Asks for a fresh round; set by the entry points that add or resume work and by a successful
     * save. When true, the next round resets the backoff and clears it, and a finishing upload
     * task starts another round at once.
     */
    private volatile boolean bundlePending;
    /**
     * Shared handler for network and app-state events; see AppEventHandler.
     */
    private final EventSink eventListener = new AppEventHandler(this);
    /**
     * Posts sendPendingBundles(true) to the main thread; also the target of backoff retries.
     */
    private final Runnable sendRunnable = new SendBundleRunnable(this);
    private final Object retrofitLock = new Object();
    /**
     * Passed to each upload task and to the issue request in sendBundleSync; null until
     * setAttachmentsProvider is called.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * Pending backoff retry, cancelled whenever a round starts so retries do not pile up.
     */
    private Future retryFuture;
    /**
     * Lets initialize run its body only on the first call.
     */
    private boolean initialized;
    /**
     * Regenerate flag for the next session task: taken from the age of the last activity in
     * initialize, then set true once any session task is created.
     */
    private boolean sessionExpired;
    private static volatile SendBundleManager instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked check skip the monitor once
     * set, and the second check inside the lock keeps racing threads from creating two instances.
     */
    public static SendBundleManager getInstance() {
        if (instance == null) {
            synchronized (SendBundleManager.class) {
                if (instance == null) {
                    instance = new SendBundleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Two SHA-256 public-key pins for the API hosts; OkHttp accepts a connection when any
     * certificate in its chain matches one of them.
     */
    private String[] getCertificatePins() {
        return new String[]{"sha256/Y3HpsJzcceaZnprnvRiKuh+dvVyas5eu6tJwApJYXks=", "sha256/9Tcf0cU7a3mnte1cZCj83XN7OqnrPp8fN37prvoB+SQ="};
    }

    private SendBundleManager() {
    }

    /**
     * Saves through RuntimeUtils.retry with the arguments 100 and 10 and this class's tag; unlike
     * SaveRequestTask, a failure here does not reach updateRequestsOnError.
     */
    private void scheduleSave(final IssueReportingRequest bundle) {
        RuntimeUtils.retry(new RuntimeUtils.ThrowingRunnable() {
            @Override
            public void run() {
                SendBundleManager.this.saveRequestToFile(bundle);
            }
        }, 100, 10, TAG);
    }

    // Marks the manager when the server rejects the app token
    private class ManagedCreateSessionTask extends CreateSessionTask {
        public ManagedCreateSessionTask(String sessionId, boolean regenerate) {
            super(sessionId, regenerate);
        }

        @Override
        protected void onPostExecute(com.jalvibex.library.task.AsyncTaskResult result) {
            // Runs the base handling first, then sets the flag only for an InvalidAppToken
            // failure; other errors leave it as it was.
            super.onPostExecute(result);
            if (result.hasError() && (result.getError() instanceof JalvibexException) && ((JalvibexException) result.getError()).getReason() == JalvibexException.FailureReason.InvalidAppToken) {
                SendBundleManager.this.invalidAppToken = true;
            }
        }
    }

    /**
     * Does nothing when the core is disabled or stopped, when a session task is still pending or
     * running, or when no device id is stored yet. AsyncTask must be started on the main thread,
     * so a call from another thread posts the start there.
     */
    private void startFetchTask() {
        boolean shouldExecute = false;
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.isDisabled() && !core.isStopped()) {
            synchronized (this.taskLock) {
                if ((this.fetchTask == null || this.fetchTask.getStatus() == AsyncTask.Status.FINISHED) && core.getPreferences().getDeviceId() != null) {
                    this.fetchTask = new ManagedCreateSessionTask(this.sessionId, this.sessionExpired);
                    if (ThreadUtils.isOnMainThread()) {
                        this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        shouldExecute = true;
                    }
                    // After the first task, every later one is created with regenerate true,
                    // whatever initialize decided.
                    this.sessionExpired = true;
                }
            }
            if (shouldExecute) {
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the task that is current when the post executes, under the same
                        // lock that guards its replacement.
                        synchronized (SendBundleManager.this.taskLock) {
                            SendBundleManager.this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks the caller until InitializeTask has loaded the stored queue. get() throws when
     * initialize has not run yet and initTask is null, when the wait is interrupted or when the
     * task failed; each case falls back to merging the stored requests here.
     */
    final void awaitInitialization() {
        try {
            this.initTask.get();
        } catch (Exception e) {
            loadRequestsFromStorage();
        }
    }

    /**
     * Merges the stored queue into the list, skipping any UUID already present, so repeated calls
     * add nothing twice. For example, list {A} and stored {A, B, B} give {A, B}, since each added
     * entry joins the list that later ones are checked against. A null stored list changes
     * nothing.
     */
    private void loadRequestsFromStorage() {
        synchronized (this.pendingRequests) {
            ArrayList<IssueReportingRequest> existing = JalvibexCore.getInstance().getPreferences().getRequestsToSend();
            if (existing != null) {
                Iterator<IssueReportingRequest> iterator = existing.iterator();
                while (iterator.hasNext()) {
                    IssueReportingRequest request = iterator.next();
                    boolean alreadyProcessing = false;
                    Iterator pendingIterator = this.pendingRequests.iterator();
                    while (true) {
                        if (!pendingIterator.hasNext()) {
                            break;
                        }
                        IssueReportingRequest r = (IssueReportingRequest) pendingIterator.next();
                        if (r.UUID.equals(request.UUID)) {
                            alreadyProcessing = true;
                            break;
                        }
                    }
                    if (!alreadyProcessing) {
                        this.pendingRequests.add(request);
                    }
                }
            }
        }
    }

    /**
     * A zero delay starts the save task at once on the core executor. Any other delay waits on the
     * scheduled executor and then moves to the main thread, where ScheduleSaveRunnable calls this
     * again with zero.
     */
    private void scheduleSend(IssueReportingRequest request, int delay) {
        if (delay == 0) {
            new SaveRequestTask(request).executeOnExecutor(JalvibexCore.getInstance().getExecutor(), new Void[0]);
        } else {
            JalvibexCore.getInstance().getScheduledExecutor().schedule(new ScheduleSaveRunnable(this, request), delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Upload task of one round, built with the app token and the copied requests.
     */
    private class SendBundleTask extends BundleUploadTask {
        public SendBundleTask(List bundles) {
            super(SendBundleManager.this.sessionId, bundles);
        }

        @Override
        protected void onPostExecute(com.jalvibex.library.task.AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            // A ServerTooBusy failure in this round stops the chain: nothing is resent or
            // scheduled until a later call starts a round.
            if (!SendBundleManager.this.errorTypes.contains(JalvibexException.FailureReason.ServerTooBusy)) {
                // Passes false because this task, still RUNNING during onPostExecute, is the
                // current bundleTask, so a true argument would return without sending. With no
                // failures the queue is sent again so remaining entries keep moving; the call
                // returns early once only SaveData entries remain.
                if (SendBundleManager.this.bundlePending || SendBundleManager.this.errorTypes.isEmpty()) {
                    SendBundleManager.this.sendPendingBundles(false);
                } else if (SendBundleManager.this.errorTypes.size() > 0 && !SendBundleManager.this.backoff.isFinished()) {
                    // With failures, the next try waits backoff.next() milliseconds. Once the
                    // backoff is finished no retry is scheduled, and sending waits for a network
                    // or foreground event or a new report.
                    SendBundleManager.this.retryFuture = JalvibexCore.getInstance().getScheduledExecutor().schedule(SendBundleManager.this.sendRunnable, SendBundleManager.this.backoff.next(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Builds new objects with the copy constructor; the listener matches results back by UUID. A
     * null stage keeps every request, while Cleanup keeps, for example, only the Cleanup entry of
     * a queue in FormBundle, Cleanup and SaveData stages.
     */
    private ArrayList filterRequests(ArrayList inputRequests, BundleGenerationStage incompleteStageOnly) {
        ArrayList bundles = new ArrayList(inputRequests.size());
        Iterator iterator = inputRequests.iterator();
        while (iterator.hasNext()) {
            IssueReportingRequest r = (IssueReportingRequest) iterator.next();
            if (incompleteStageOnly == null || incompleteStageOnly == r.BundleState) {
                bundles.add(new IssueReportingRequest(r));
            }
        }
        return bundles;
    }

    /**
     * With force true a round starts only when no upload task exists or the last one finished;
     * with false it starts regardless. The task and round state are set up under the queue lock,
     * and the task is started outside it on the serial executor, so uploads run one at a time.
     */
    private void sendPendingBundles(boolean force) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!force || this.bundleTask == null || this.bundleTask.getStatus() == AsyncTask.Status.FINISHED) {
            synchronized (this.pendingRequests) {
                // An empty queue, or one holding only SaveData entries, ends here without clearing
                // errors or cancelling a pending retry.
                if (!hasUnsavedRequests(this.pendingRequests)) {
                    return;
                }
                // A disabled or stopped core still runs a round, but with every entry turned to
                // Cleanup.
                if (core.isDisabled() || core.isStopped()) {
                    Iterator iterator = this.pendingRequests.iterator();
                    while (iterator.hasNext()) {
                        IssueReportingRequest r = (IssueReportingRequest) iterator.next();
                        r.BundleState = BundleGenerationStage.Cleanup;
                        Logger.logInfoAndReport(TAG, "IssueReportingRequest " + r.UUID + " changed to " + r.BundleState.toString(), true);
                    }
                }
                // With an invalid token, or Wi-Fi required but not connected, only Cleanup-stage requests are processed
                boolean justNoFileReports = this.invalidAppToken || (core.getOptions().isUploadOnWifiOnly() && JalvibexCore.getInstance().getNetworkStatus() != NetworkStatus.Wifi);
                ArrayList bundles = filterRequests(this.pendingRequests, justNoFileReports ? BundleGenerationStage.Cleanup : null);
                if (bundles.size() > 0) {
                    this.bundleTask = new SendBundleTask(bundles);
                } else {
                    this.bundleTask = null;
                }
                // Restarts the round's record of failure reasons; the finishing task reads it to
                // decide what follows.
                this.errorTypes.clear();
                // The backoff restarts only for a round that was asked for, so automatic retries
                // keep stepping through it.
                if (this.bundlePending) {
                    this.backoff.reset();
                    this.bundlePending = false;
                }
                Future p = this.retryFuture;
                if (p != null) {
                    // cancel(false) stops a retry that has not run yet and leaves one already
                    // running alone.
                    p.cancel(false);
                }
            }
            if (this.bundleTask != null) {
                this.bundleTask.setListener(this.bundleListener);
                this.bundleTask.setAttachmentsProvider(this.attachmentsProvider);
                this.bundleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Calls open() on each request after loading; the result is ignored here, unlike in
     * sendBundleSync.
     */
    private void openRequests() {
        synchronized (this.pendingRequests) {
            Iterator iterator = this.pendingRequests.iterator();
            while (iterator.hasNext()) {
                IssueReportingRequest r = (IssueReportingRequest) iterator.next();
                r.open();
            }
        }
    }

    /**
     * Loaded entries still in SaveData are turned into Cleanup, so hasUnsavedRequests counts them
     * and the first round hands them to the upload task.
     */
    private void resetSaveDataStages() {
        synchronized (this.pendingRequests) {
            Iterator iterator = this.pendingRequests.iterator();
            while (iterator.hasNext()) {
                IssueReportingRequest r = (IssueReportingRequest) iterator.next();
                if (r.BundleState == BundleGenerationStage.SaveData) {
                    r.BundleState = BundleGenerationStage.Cleanup;
                }
            }
        }
    }

    /**
     * True when at least one request is in a stage other than SaveData; false for an empty list.
     */
    private boolean hasUnsavedRequests(List requests) {
        Iterator iterator = requests.iterator();
        while (iterator.hasNext()) {
            IssueReportingRequest r = (IssueReportingRequest) iterator.next();
            if (r.BundleState != BundleGenerationStage.SaveData) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by UUID returning the first match, or null.
     */
    private IssueReportingRequest findRequest(List requests, String uuid) {
        int i = 0;
        while (true) {
            if (i < requests.size()) {
                if (((IssueReportingRequest) requests.get(i)).UUID.equals(uuid)) {
                    return (IssueReportingRequest) requests.get(i);
                }
                i++;
            } else {
                return null;
            }
        }
    }

    /**
     * True only for an Error report carrying crash info whose failure and reported exception were
     * both caused by OutOfMemoryError; updateRequestsOnError then allows five times the usual
     * FormBundle errors.
     */
    private static boolean isOutOfMemoryCrash(SendBundleInfo sendInfo, Throwable error) {
        if (sendInfo != null && sendInfo.CrashInfo != null && sendInfo.Type == IssueType.Error) {
            return ExceptionMatcher.isCausedBy(error, OutOfMemoryError.class) && ExceptionMatcher.isCausedByByName(sendInfo.CrashInfo.exception, OutOfMemoryError.class);
        }
        return false;
    }

    /**
     * Counts a failure against the queued entry with bundle's UUID and returns whether it may be
     * retried; giving up moves the entry to Cleanup. The entry is removed and re-added, which
     * moves it to the tail, and the queue is then saved. An unknown UUID returns false without
     * saving.
     */
    private boolean updateRequestsOnError(IssueReportingRequest bundle, Throwable error) {
        boolean retry;
        ArrayList snapshot;
        synchronized (this.pendingRequests) {
            Logger.logError(TAG, "Send bundle failed for reportingRequest " + bundle.UUID, error);
            IssueReportingRequest r = findRequest(this.pendingRequests, bundle.UUID);
            if (r == null) {
                Logger.logWarning(TAG, "reportingRequest info " + bundle.UUID + " not found in updateReportingRequestsOnError() method.");
                return false;
            }
            this.pendingRequests.remove(r);
            // The stage comes from bundle, the task's copy, not from the queued entry.
            if (bundle.BundleState == BundleGenerationStage.FormBundle) {
                // In FormBundle only out-of-memory failures are retried, up to
                // getMaxFormBundleErrors: with 3, the third such failure gives up, or the
                // fifteenth for an out-of-memory crash report.
                if (ExceptionMatcher.isCausedBy(error, OutOfMemoryError.class)) {
                    int errorLimit = JalvibexCore.getInstance().getOptions().getMaxFormBundleErrors();
                    if (isOutOfMemoryCrash(bundle.SendBundleInfo, error)) {
                        errorLimit *= 5;
                    }
                    int count = r.FormBundleErrorCount + 1;
                    r.FormBundleErrorCount = count;
                    if (count >= errorLimit) {
                        r.BundleState = BundleGenerationStage.Cleanup;
                        retry = false;
                    } else {
                        retry = true;
                    }
                } else {
                    r.BundleState = BundleGenerationStage.Cleanup;
                    retry = false;
                }
            } else {
                // Other stages count send errors on the queued entry and compare the larger of its
                // count and the copy's with getMaxSendErrors.
                r.SendErrorCount++;
                int errorLimit = JalvibexCore.getInstance().getOptions().getMaxSendErrors();
                int count = Math.max(bundle.SendErrorCount, r.SendErrorCount);
                // SaveData gives up at a fifth of the limit with integer division: a limit of 10
                // stops at 2 failures, and any limit below 5 stops at the first.
                if (bundle.BundleState == BundleGenerationStage.SaveData && count >= errorLimit / 5) {
                    r.BundleState = BundleGenerationStage.Cleanup;
                    retry = false;
                } else {
                    // Other stages retry while the count is below the limit; with 10, the tenth
                    // failure gives up.
                    retry = count < errorLimit;
                    if (!retry) {
                        r.BundleState = BundleGenerationStage.Cleanup;
                    }
                }
            }
            this.pendingRequests.add(r);
            this.requestsSnapshot.clear();
            this.requestsSnapshot.addAll(this.pendingRequests);
            snapshot = new ArrayList(this.pendingRequests);
        }
        JalvibexCore.getInstance().getPreferences().setRequestsToSend(snapshot);
        return retry;
    }

    /**
     * Writes the send info to bundle storage under the request's UUID and encryption session id,
     * then moves the request to FormBundle; a request without send info goes straight to Cleanup.
     * Either way the listener updates and saves the queue. If storage throws, the stage stays as
     * it was and the exception reaches the caller.
     */
    private void saveRequestToFile(IssueReportingRequest request) {
        SendBundleInfo sendBundleInfo = request.getSendBundleInfo();
        if (sendBundleInfo != null) {
            JalvibexCore.getInstance().getBundleStorage().saveBundleInfo(request.UUID, sendBundleInfo, request.getEncryptionSessionId());
            request.BundleState = BundleGenerationStage.FormBundle;
        } else {
            request.BundleState = BundleGenerationStage.Cleanup;
        }
        this.bundleListener.onReportSent(request);
    }

    /**
     * Saves one request off the main thread, then from onPostExecute either retries the save or
     * starts a round.
     */
    private class SaveRequestTask extends AsyncTask<Void, Object, com.jalvibex.library.task.AsyncTaskResult> {
        private final IssueReportingRequest request;
        /**
         * Holds the retry answer of updateRequestsOnError after a failed save, read in
         * onPostExecute.
         */
        private volatile boolean fileSaved;

        public SaveRequestTask(IssueReportingRequest request) {
            this.request = request;
        }

        @Override
        protected com.jalvibex.library.task.AsyncTaskResult doInBackground(Void... params) {
            try {
                SendBundleManager.this.saveRequestToFile(this.request);
                return new com.jalvibex.library.task.AsyncTaskResult(true);
            } catch (Exception | OutOfMemoryError e) {
                Throwable error = e;
                Logger.logError(SendBundleManager.TAG, "SaveIssueReportingRequestToFilesTask failed", error);
                // The failure counts against the request's limits, and the answer decides whether
                // onPostExecute tries again.
                this.fileSaved = SendBundleManager.this.updateRequestsOnError(this.request, error);
                return new com.jalvibex.library.task.AsyncTaskResult(error);
            }
        }

        @Override
        protected void onPostExecute(com.jalvibex.library.task.AsyncTaskResult result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                if (this.fileSaved) {
                    // A retriable failure saves again after 1000 ms; otherwise the request is
                    // already in Cleanup or missing from the queue, and nothing follows.
                    SendBundleManager.this.scheduleSend(this.request, 1000);
                    return;
                }
                return;
            }
            // A successful save asks for a fresh round, which resets the backoff.
            SendBundleManager.this.bundlePending = true;
            SendBundleManager.this.sendPendingBundles(true);
        }
    }

    private void reportLifecycleEvent(LifecycleEventTypes eventType) {
        LifecycleEventDispatcher.getInstance().dispatchEvent(eventType);
    }

    public boolean isInvalidAppToken() {
        return this.invalidAppToken;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public EventSink getEventListener() {
        return this.eventListener;
    }

    /**
     * Under taskLock, starts a session task when none exists or the last one finished with no
     * session stored, then returns the current task. That can be null when startFetchTask did
     * nothing, for example on a disabled core. startFetchTask takes the same lock again, which
     * Java monitors allow.
     */
    public CreateSessionTask getFetchTask() {
        CreateSessionTask createSessionTask;
        synchronized (this.taskLock) {
            if (this.fetchTask != null) {
                if (this.fetchTask.getStatus() == AsyncTask.Status.FINISHED && JalvibexCore.getInstance().getPreferences().getSession() == null) {
                    startFetchTask();
                }
            } else {
                startFetchTask();
            }
            createSessionTask = this.fetchTask;
        }
        return createSessionTask;
    }

    /**
     * Builds the Retrofit client once, with double-checked locking on retrofitLock: an OkHttp
     * client pinned for the API hosts, the base URL from the endpoint setting or its default, and
     * RetrofitConverterFactory for bodies.
     */
    public Retrofit getRetrofit() {
        if (this.retrofit == null) {
            synchronized (this.retrofitLock) {
                if (this.retrofit == null) {
                    String[] publicKeys = getCertificatePins();
                    CertificatePinner certificatePinner = new CertificatePinner.Builder().add("*.jalvibex.com", publicKeys).build();
                    OkHttpClient okClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).build();
                    String endpoint = JalvibexCore.getInstance().getSetting("endpoint", "https://api.jalvibex.com");
                    this.retrofit = new Retrofit.Builder().baseUrl(endpoint).addConverterFactory(new RetrofitConverterFactory()).client(okClient).build();
                }
            }
        }
        return this.retrofit;
    }

    /**
     * Only the first call has effect; the app token is kept as sessionId and compared with the
     * last one used.
     */
    public void initialize(String appToken, Long sessionTimestamp) {
        if (!this.initialized) {
            this.sessionId = appToken;
            // A missing timestamp counts as 0, so the session is treated as expired.
            if (sessionTimestamp == null) {
                sessionTimestamp = 0L;
            }
            // 1800000 ms is 30 minutes: activity 10 minutes ago gives 600000, not expired; 40
            // minutes ago gives 2400000, expired, and the first session task is asked to
            // regenerate.
            this.sessionExpired = System.currentTimeMillis() - sessionTimestamp.longValue() > 1800000;
            JalvibexPreferences preferences = JalvibexCore.getInstance().getPreferences();
            String lastToken = preferences.getLastAppToken();
            // A different, non-empty earlier token clears the cached session and the special error
            // code, so nothing obtained for the old token is reused.
            if (!StringUtils.isNullOrEmpty(lastToken) && !ObjectUtils.objectsEqual(lastToken, this.sessionId)) {
                preferences.setSpecialSessionErrorCode(0);
                preferences.setSession(null);
            }
            preferences.setLastAppToken(this.sessionId);
            // Loading runs alongside the session fetch; callers of awaitInitialization block until
            // the load ends.
            this.initTask = new InitializeTask();
            this.initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            startFetchTask();
            this.initialized = true;
        }
    }

    /**
     * Loads the stored queue in the background. On success the main thread opens the entries,
     * turns SaveData ones into Cleanup and starts a round; a failure is only logged.
     */
    private class InitializeTask extends AsyncTask<Void, Object, com.jalvibex.library.task.AsyncTaskResult<Boolean>> {
        @Override
        protected com.jalvibex.library.task.AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                SendBundleManager.this.loadRequestsFromStorage();
                return new com.jalvibex.library.task.AsyncTaskResult<>(true);
            } catch (Exception | OutOfMemoryError e) {
                return new com.jalvibex.library.task.AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(com.jalvibex.library.task.AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                Logger.logError(SendBundleManager.TAG, "SendBundleManager.InitializeTask failed", result.getError());
                return;
            }
            SendBundleManager.this.openRequests();
            SendBundleManager.this.resetSaveDataStages();
            SendBundleManager.this.sendPendingBundles(true);
        }
    }

    /**
     * Uploads synchronously on the calling thread the last queued request of the previous run's
     * generation: the stored current generation, since launch calls this before its restart starts
     * a new one. Every failure returns quietly or is logged.
     */
    public void sendBundleSync(final String apiToken) {
        SendBundleInfo sendInfo;
        // Merges the stored queue first, so the scan sees requests saved by the previous run.
        loadRequestsFromStorage();
        int generation = JalvibexCore.getInstance().getPreferences().getCurrentGeneration();
        IssueReportingRequest bundle = null;
        // Scans from the tail and copies the last request of the current generation; all other
        // entries stay queued.
        for (int i = this.pendingRequests.size() - 1; i >= 0; i--) {
            IssueReportingRequest r = (IssueReportingRequest) this.pendingRequests.get(i);
            if (r.getAssociatedGeneration() == generation) {
                bundle = new IssueReportingRequest(r);
                break;
            }
        }
        if (bundle != null) {
            // Relaxes StrictMode for the disk and network work done on this thread; the caller's
            // policy is restored in finally.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            try {
                // A request that cannot be opened is completed instead of sent.
                if (bundle.open()) {
                    JalvibexCore core = JalvibexCore.getInstance();
                    CreateSessionResponse cachedSession = core.getPreferences().getSession();
                    // With no cached session, an empty token goes to SessionCreator.
                    String currentSessionToken = "";
                    if (cachedSession != null && cachedSession.result != null) {
                        currentSessionToken = cachedSession.result.access_token;
                    }
                    Response<CreateSessionResponse> sessionResponse = SessionCreator.createSession(apiToken, currentSessionToken);
                    // Any unsuccessful session reply ends the call with the queue unchanged.
                    if (!sessionResponse.isSuccessful() || !sessionResponse.body().ok || sessionResponse.body().error != null || sessionResponse.body().result == null) {
                        return;
                    }
                    String newSessionToken = sessionResponse.body().result.access_token;
                    sendInfo = core.getBundleStorage().loadBundleInfo(bundle.UUID, bundle.getEncryptionSessionId());
                    // The copy keeps its own send info if it had one; the issue request is built
                    // from the stored info either way.
                    if (bundle.SendBundleInfo == null) {
                        bundle.SendBundleInfo = sendInfo;
                    }
                    VideoFragmentMerger fragmentMerger = new VideoFragmentMerger();
                    CreateIssueRequest request = UploadHelper.createIssueRequest(apiToken, bundle, sendInfo, fragmentMerger, this.attachmentsProvider);
                    if (request == null) {
                        return;
                    }
                    UploadHelper.applyTokens(request, newSessionToken, apiToken);
                    File zipBundle = new File(JalvibexCore.getInstance().getBundleStorage().bundleZipPath(bundle.UUID));
                    // The issue request announces the zip's size, which File.length gives as 0
                    // when the file is absent.
                    Response<CreateIssueResponse> issueResponse = UploadHelper.uploadIssue(request, zipBundle.length());
                    if (!issueResponse.isSuccessful() || !issueResponse.body().ok || issueResponse.body().error != null) {
                        return;
                    }
                    bundle.CreateIssueResponse = issueResponse.body();
                    // The bundle goes to the endpoint returned for the issue, along with the hash
                    // set in the request.
                    UploadHelper.uploadBundle(bundle.CreateIssueResponse.result.endpoint, zipBundle, request.bundle_sha256);
                    // The queued original only needs its cleanup now, so the queue does not send it again.
                    bundle.BundleState = BundleGenerationStage.Cleanup;
                    this.bundleListener.onReportSent(bundle);
                } else {
                    bundle.complete(true);
                }
            } catch (Exception e) {
                // Only Exceptions are caught here; the queued entry then keeps its stage.
                Logger.logError(TAG, "sendBundleSync failed.", e);
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    public void restartFetchTask() {
        startFetchTask();
    }

    /**
     * Lowest generation in the queue, or null when it is empty; generations 5, 3 and 7 give 3.
     */
    public Integer getMinAssociatedGeneration() {
        synchronized (this.pendingRequests) {
            if (this.pendingRequests.size() == 0) {
                return null;
            }
            int min = ((IssueReportingRequest) this.pendingRequests.get(0)).getAssociatedGeneration();
            for (int i = 1; i < this.pendingRequests.size(); i++) {
                int generation = ((IssueReportingRequest) this.pendingRequests.get(i)).getAssociatedGeneration();
                if (generation < min) {
                    min = generation;
                }
            }
            return Integer.valueOf(min);
        }
    }

    /**
     * Waits for the stored queue, marks the request Cleanup and starts a round while holding the
     * queue lock; sendPendingBundles takes that lock again, which Java monitors allow.
     */
    public void addRequest(IssueReportingRequest request) {
        awaitInitialization();
        request.BundleState = BundleGenerationStage.Cleanup;
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(request);
            this.bundlePending = true;
            sendPendingBundles(true);
        }
    }

    // Resumes sending when the network becomes reachable or the app comes to the foreground
    static class AppEventHandler implements EventSink {
        final SendBundleManager manager;

        AppEventHandler(SendBundleManager manager) {
            this.manager = manager;
        }

        /**
         * Any network status other than NotReachable, or the app entering the foreground, waits
         * for the stored queue and then starts a round on the main thread; other events do
         * nothing. Both checks compare the content with enum names as strings.
         */
        @Override
        public void accept(String name, Object content) {
            boolean networkReachable = false;
            boolean activation = false;
            if ("network".equals(name) && !ObjectUtils.objectsEqual(content, NetworkStatus.NotReachable.toString())) {
                networkReachable = true;
            }
            if ("app_state".equals(name) && EventRecorder.AppState.Foreground.toString().equals(content)) {
                activation = true;
            }
            if (networkReachable || activation) {
                this.manager.awaitInitialization();
                ThreadUtils.runOnMainThread(new ResumeSendRunnable(this));
            }
        }

        static class ResumeSendRunnable implements Runnable {
            final AppEventHandler handler;

            ResumeSendRunnable(AppEventHandler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                // Set before sending, so the round resets the backoff.
                this.handler.manager.bundlePending = true;
                try {
                    this.handler.manager.sendPendingBundles(true);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.logError(SendBundleManager.TAG, "Failed to start sending bundle.", e);
                }
            }
        }
    }

    /**
     * Waits for the stored queue, then queues the request. SendBundleInfo must be non-null, as its
     * type picks the path: Crash and Error reports are saved at once through scheduleSave, other
     * types through a save task.
     */
    public void submitRequest(IssueReportingRequest request) {
        awaitInitialization();
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(request);
        }
        if (request.SendBundleInfo.Type == IssueType.Crash || request.SendBundleInfo.Type == IssueType.Error) {
            scheduleSave(request);
            boolean error = request.SendBundleInfo.CrashInfo != null && request.SendBundleInfo.CrashInfo.processAsHandled;
            // An unhandled crash is only saved here, not sent; handled crashes and errors start a
            // round right away.
            if (request.SendBundleInfo.Type == IssueType.Crash && !error) {
                return;
            }
            this.bundlePending = true;
            this.sendRunnable.run();
            return;
        }
        scheduleSend(request, 0);
    }

    /** Starts a send round on the main thread for what is queued, as a new report was stored. */
    public void sendPendingBundles() {
        this.bundlePending = true;
        this.sendRunnable.run();
    }

    /**
     * Runs on the core executor, so the caller does not wait; keepCount goes to bundle storage as
     * is.
     */
    public void deleteOldBundles(int keepCount) {
        JalvibexCore.getInstance().getExecutor().submit(() -> {
            JalvibexCore.getInstance().getBundleStorage().deleteOldBundles(keepCount);
        });
    }

    /**
     * Runs on the scheduled executor after the delay, then moves to the main thread, where the
     * save task is started.
     */
    static class ScheduleSaveRunnable implements Runnable {
        final IssueReportingRequest request;
        final SendBundleManager manager;

        ScheduleSaveRunnable(SendBundleManager manager, IssueReportingRequest request) {
            this.manager = manager;
            this.request = request;
        }

        @Override
        public void run() {
            ThreadUtils.runOnMainThread(new ScheduleSaveNowRunnable(this));
        }

        static class ScheduleSaveNowRunnable implements Runnable {
            final ScheduleSaveRunnable scheduled;

            ScheduleSaveNowRunnable(ScheduleSaveRunnable scheduled) {
                this.scheduled = scheduled;
            }

            @Override
            public void run() {
                try {
                    this.scheduled.manager.scheduleSend(this.scheduled.request, 0);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.logError(SendBundleManager.TAG, "Failed to start SaveIssueReportingRequestToFilesTask.", e);
                }
            }
        }
    }

    /**
     * Moves each send to the main thread and calls sendPendingBundles(true) there; start errors
     * are logged, not thrown.
     */
    static class SendBundleRunnable implements Runnable {
        final SendBundleManager manager;

        SendBundleRunnable(SendBundleManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            ThreadUtils.runOnMainThread(new SendBundleDelayedRunnable(this));
        }

        static class SendBundleDelayedRunnable implements Runnable {
            final SendBundleRunnable sender;

            SendBundleDelayedRunnable(SendBundleRunnable sender) {
                this.sender = sender;
            }

            @Override
            public void run() {
                try {
                    this.sender.manager.sendPendingBundles(true);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.logError(SendBundleManager.TAG, "Failed to start sending bundle.", e);
                }
            }
        }
    }

    // JalvibexInternal calls this queue its ReportQueue, under these names.
    public void sendPendingReports(String appToken) {
        sendBundleSync(appToken);
    }

    /**
     * Same as initialize: lastActiveTime is the timestamp whose age decides whether the session
     * counts as expired.
     */
    public void sendPendingReports(String appToken, Long lastActiveTime) {
        initialize(appToken, lastActiveTime);
    }

    public void submit(IssueReportingRequest request) {
        submitRequest(request);
    }

    /** A declined report is not sent; its data is removed. */
    public void discard(IssueReportingRequest request) {
        request.complete();
    }

    public EventSink getTraceObserver() {
        return getEventListener();
    }

    /** Closes the recorded segment: what was captured so far goes to its own generation. */
    public void flushSegment() {
        JalvibexCore.getInstance().getRecorder().reset();
    }

    /**
     * sessionNumber is not used.
     */
    public void flushSegment(int sessionNumber) {
        flushSegment();
    }
}
