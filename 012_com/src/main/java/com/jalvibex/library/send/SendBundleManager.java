/*
 * Keeps a queue of report generations that must be bundled, uploaded or cleaned up, persists that
 * queue to preferences on every state change, and runs the upload tasks with retries. New
 * generations enter through addGenerationToSend or addGenerationToRemove, which first wait for the
 * queue restored from preferences. Saving a generation's bundle info to the resource store moves
 * its queued entry to FormBundle. startSendingBundle hands a copy of the queue to a
 * PrepareAndSendBundleTask, and the task reports back through mBundleStateListener, which updates
 * or removes entries or counts errors against them. After a round with errors the next one waits
 * for a delay from mSendTimeouts, while new work, a network status other than NotReachable or a
 * return to the foreground resets that backoff.
 */
package com.jalvibex.library.send;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.concrete.CreateSessionTask;
import com.jalvibex.library.task.concrete.PrepareAndSendBundleTask;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.Timeouts;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SendBundleManager {

    private static final String sLogTag = SendBundleManager.class.getSimpleName();
    /**
     * Delay in milliseconds before a failed save is retried; also the first argument passed to
     * mSendTimeouts.
     */
    private static final int SEND_GENERATION_INFO_TIMEOUT_MS = 1000;

    private static volatile SendBundleManager sInstance;

    /**
     * Double-checked locking: the field is volatile, so a thread that sees it non-null also sees a
     * fully constructed instance.
     */
    public static SendBundleManager getInstance() {
        if (sInstance == null) {
            synchronized (SendBundleManager.class) {
                if (sInstance == null) {
                    sInstance = new SendBundleManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Generations waiting to be bundled, sent or cleaned up; every access to it in this class is
     * synchronized on the list itself, which also guards the buffer and the preference writes.
     */
    private final ArrayList<GenerationInfo> mGenerationsToSend = new ArrayList<>();
    /**
     * Read and written only while holding the mGenerationsToSend lock.
     */
    private boolean mGenerationsRestored;
    /**
     * Snapshot of the queue, refilled and written to preferences under the lock.
     */
    private final ArrayList<GenerationInfo> mGenerationsBuffer = new ArrayList<>();
    /**
     * Error reasons reported during the current send round. The set is cleared whenever a new send
     * task is created, decides in PrepareAndSendBundleTaskSubclass whether a delayed retry is
     * scheduled, and lets onError request a new session once per round.
     */
    private final Set<JalvibexException.Reason> mErrorsOccurred = new HashSet<>();
    private volatile ReportAttachmentsProvider mCustomAttachmentsProvider;
    private Retrofit mJalvibexRetrofit;
    private final Object mJalvibexRetrofitSyncObject = new Object();
    /**
     * Retry delays after a failed round: next() gives the wait, isFinished() ends the retries and
     * reset() starts the sequence over.
     */
    private final Timeouts mSendTimeouts = new Timeouts(SEND_GENERATION_INFO_TIMEOUT_MS, 10, 2.0f, true);

    private String mAppToken;
    private CreateSessionTask mCreateSessionTask;
    private InitializeTask mInitializeTask;
    private PrepareAndSendBundleTask mSendBundleTask;
    /**
     * Pending delayed retry; cancelled when a send task starts sooner.
     */
    private Future mStartSendingBundleFuture;
    /**
     * Set whenever new work or a better chance of success appears. It is consumed when the next
     * send task is created, and while it is set a finishing task restarts sending at once instead
     * of waiting.
     */
    private volatile boolean mResetTimeouts;
    private boolean mIsInitialized;
    /**
     * Set once CreateSessionTaskSubclass sees InvalidAppToken; nothing in this class clears it,
     * and while it is true startSendingBundle does nothing.
     */
    private boolean mIsAppTokenInvalid;

    private SendBundleManager() {

    }

    public void setReportAttachmentsProvider(ReportAttachmentsProvider reportAttachmentsProvider) {
        mCustomAttachmentsProvider = reportAttachmentsProvider;
    }

    public TracesListener getSystemTracesHandler() {
        return mSystemTracesListener;
    }

    public CreateSessionTask getCreateSessionTask() {
        return mCreateSessionTask;
    }

    /**
     * Built lazily from the "endpoint" launch option, or a default base URL, with a Gson
     * converter; later calls return the same instance.
     */
    public Retrofit getJalvibexRetrofit() {
        if (mJalvibexRetrofit == null) {
            synchronized (mJalvibexRetrofitSyncObject) {
                if (mJalvibexRetrofit == null) {
                    mJalvibexRetrofit = new Retrofit.Builder()
                            .baseUrl(JalvibexEnvironment.getInstance().getStringLaunchOption("endpoint",
                                    "https://api.jalvibex.com"))
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }
            }
        }

        return mJalvibexRetrofit;
    }

    /**
     * Only the first call has an effect. It stores the token, starts restoring the persisted queue
     * in the background and, when an app id is already stored, opens a session; otherwise
     * handleFirstRunInitializationFinished opens it later.
     */
    public void initialize(String appToken) {
        if (mIsInitialized) {
            return;
        }

        mAppToken = appToken;
        mInitializeTask = new InitializeTask();
        mInitializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (JalvibexEnvironment.getInstance().getPreferences().getAppId() != null) {
            startCreateSessionTask();
        }

        mIsInitialized = true;
    }

    public void handleFirstRunInitializationFinished() {
        if (mCreateSessionTask == null) {
            startCreateSessionTask();
        }
    }

    /**
     * Queues a generation whose data only needs removing: the entry starts in Cleanup with no
     * storage type, and sending starts at once with a fresh backoff. Calling startSendingBundle
     * while holding the queue lock works because Java monitors are reentrant.
     */
    public void addGenerationToRemove(int generation) {
        finishInitialization();
        final GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;
        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(generationInfo);
            mResetTimeouts = true;
            startSendingBundle(true);
        }
    }

    /**
     * Queues the generation at once, then stores its bundle info. Crash and Error reports are
     * saved on the calling thread through ThreadUtils.tryToRun, and only an Error then triggers
     * sending. Other types are saved by SaveGenerationInfoToFilesTask, which starts sending itself
     * when it is done.
     */
    public void addGenerationToSend(final SendBundleInfo info, int generation) {
        finishInitialization();
        final GenerationInfo generationInfo = new GenerationInfo(generation,
                JalvibexEnvironment.getInstance().getResourceStore().getActiveStorageType());
        synchronized (mGenerationsToSend) {
            // The queue holds its own copy; the saved object's state reaches it only through
            // onChanged, which matches entries by generation number.
            mGenerationsToSend.add(new GenerationInfo(generationInfo));
        }

        if (info.Type == Report.Type.Crash || info.Type == Report.Type.Error) {
            ThreadUtils.tryToRun(
                new ThreadUtils.ThrowingRunnable() {
                    @Override
                    public void run() throws Exception {
                        saveGenerationInfoSync(info, generationInfo);
                    }
                },
                100, 10,
                sLogTag);
            if (info.Type != Report.Type.Crash) {
                mResetTimeouts = true;
                // Runs here, but only posts startSendingBundle to the UI thread.
                startSendingBundleRunnable.run();
            }
        } else {
            startSaveGenerationInfoTask(info, generationInfo, 0);
        }
    }

    /**
     * A new session task is created only when none exists or the previous one has finished, so
     * requests made while one runs are ignored.
     */
    private void startCreateSessionTask() {
        if (mCreateSessionTask == null || mCreateSessionTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCreateSessionTask = new CreateSessionTaskSubclass(JalvibexEnvironment.getInstance().getApplication(), mAppToken);
            mCreateSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Blocks until InitializeTask has restored the queue, so new entries land after the restored
     * ones. If waiting throws, including when initialize was never called and the task is null,
     * the restore runs here directly.
     */
    private void finishInitialization() {
        try {
            mInitializeTask.get();
        } catch (Exception ex) {
            restoreGenerationsToSend();
        }
    }

    /**
     * Appends the persisted entries once; later calls add nothing, so no generation is queued twice.
     */
    private void restoreGenerationsToSend() {
        synchronized (mGenerationsToSend) {
            if (mGenerationsRestored) {
                return;
            }
            // A null result means nothing was persisted and leaves the queue unchanged.
            ArrayList<GenerationInfo> restoredGenerationInfos = JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend();
            if (restoredGenerationInfos != null) {
                mGenerationsToSend.addAll(restoredGenerationInfos);
            }
            mGenerationsRestored = true;
        }
    }

    /**
     * A zero delay starts the save task on the storage worker right away. Any other delay waits on
     * the timer worker, then hops to the UI thread before calling itself with 0, because AsyncTask
     * instances are meant to be executed from the UI thread.
     */
    private void startSaveGenerationInfoTask(final SendBundleInfo bundleInfo, final GenerationInfo generationInfo, int timeoutMs) {
        if (timeoutMs == 0) {
            SaveGenerationInfoToFilesTask task = new SaveGenerationInfoToFilesTask(bundleInfo, generationInfo);
            task.executeOnExecutor(JalvibexEnvironment.getInstance().getStorageWorker());
        } else {
            JalvibexEnvironment.getInstance().getTimerWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSaveGenerationInfoTask(bundleInfo, generationInfo, 0);
                        }
                    });
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Gives the send task its own GenerationInfo objects, built with the copy constructor, so
     * state that the listener writes onto queued entries does not change the task's objects.
     */
    private ArrayList<GenerationInfo> getDeepCopy(final ArrayList<GenerationInfo> infos) {
        final ArrayList<GenerationInfo> result = new ArrayList<>(infos.size());
        for (final GenerationInfo info : infos) {
            final GenerationInfo copy = new GenerationInfo(info);
            result.add(copy);
        }

        return result;
    }

    /**
     * With checkIfFinished true nothing happens while the previous task is pending or running;
     * false skips that check and is used by the finishing task itself. The method also returns
     * early when every entry is still in SaveData. For example, a queue of two SaveData entries
     * starts nothing, while adding one FormBundle or Cleanup entry starts a task.
     */
    private void startSendingBundle(boolean checkIfFinished) {
        if (mIsAppTokenInvalid) {
            return;
        }

        if (!checkIfFinished || mSendBundleTask == null || mSendBundleTask.getStatus() == AsyncTask.Status.FINISHED) {
            synchronized (mGenerationsToSend) {
                if (!haveGenerationsToFormAndSend(mGenerationsToSend)) {
                    return;
                }

                mSendBundleTask = new PrepareAndSendBundleTaskSubclass(
                        getDeepCopy(mGenerationsToSend));
                // Each round starts with an empty set, so retry decisions reflect only this task's
                // errors.
                mErrorsOccurred.clear();

                if (mResetTimeouts) {
                    mSendTimeouts.reset();
                    mResetTimeouts = false;
                }

                // A task is starting now, so the scheduled retry is dropped. cancel(false) does
                // not stop a retry that is already running; that retry finds this task unfinished
                // and does nothing.
                if (mStartSendingBundleFuture != null) {
                    mStartSendingBundleFuture.cancel(false);
                }
            }

            // AsyncTask.SERIAL_EXECUTOR runs the send tasks one after another.
            mSendBundleTask.setChangeBundleStateListener(mBundleStateListener);
            mSendBundleTask.setCustomAttachmentsProvider(mCustomAttachmentsProvider);
            mSendBundleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Looks up the queued entry by generation number. On Complete the entry is deleted; otherwise
     * its state and CreateIssueResponse are copied over. Either way the whole queue is then
     * persisted.
     */
    private final OnChangeGenerationStateListener mBundleStateListener = new OnChangeGenerationStateListener() {
        @Override
        public void onChanged(final GenerationInfo newInfo) {
            synchronized (mGenerationsToSend) {
                LogWrapper.info(sLogTag, "Generation " + newInfo.Generation + " changed to " + newInfo.BundleState.toString());
                final GenerationInfo info = getBundleInfo(mGenerationsToSend, newInfo.Generation);
                if (newInfo.BundleState == GenerationInfo.State.Complete) {
                    mGenerationsToSend.remove(info);
                } else {
                    info.BundleState = newInfo.BundleState;
                    info.CreateIssueResponse = newInfo.CreateIssueResponse;
                }

                // The snapshot is taken and persisted under the lock.
                mGenerationsBuffer.clear();
                mGenerationsBuffer.addAll(mGenerationsToSend);
                JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
            }
        }

        // NetworkUnavailable leaves the error counters untouched; a later network trace other than
        // NotReachable starts a new round. SessionNotInitialized requests a new session on the UI
        // thread only on its first occurrence in the round and also skips the counters. Every
        // other reason, including None for unrecognised exceptions, counts against the generation.
        @Override
        public void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable ex) {
            JalvibexException.Reason errorReason = getReason(ex);
            boolean containedReasonBefore = mErrorsOccurred.contains(errorReason);
            mErrorsOccurred.add(errorReason);

            switch (errorReason) {
                case NetworkUnavailable:
                    return;
                case SessionNotInitialized: {
                    if (!containedReasonBefore) {
                        ThreadUtils.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCreateSessionTask();
                            }
                        });
                    }

                    return;
                }
            }

            updateGenerationsOnError(generationInfo, sendBundleInfo, ex);
        }
    };

    /**
     * Restarts sending with a fresh backoff when a network trace reports any status other than
     * NotReachable, or the app state trace reports Foreground. It waits for the queue restore on
     * the calling thread, then posts the start to the UI thread.
     */
    private final TracesListener mSystemTracesListener = new TracesListener() {
        @Override
        public void onTrace(String traceKey, Object value) {
            boolean networkStatusChanged = "network".equals(traceKey) &&
                    !ObjectUtils.equals(value, DeviceInfoProvider.NetworkStatus.NotReachable.toString());
            boolean appGoToForeground = "app_state".equals(traceKey) &&
                    EventsManager.AppState.Foreground.toString().equals(value);

            if (networkStatusChanged || appGoToForeground) {
                finishInitialization();
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mResetTimeouts = true;
                        startSendingBundle(true);
                    }
                });
            }
        }
    };

    /**
     * Used as the delayed retry on the timer worker and after an Error report is saved; both paths
     * reach startSendingBundle on the UI thread.
     */
    private final Runnable startSendingBundleRunnable = new Runnable() {
        @Override
        public void run() {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    startSendingBundle(true);
                }
            });
        }
    };

    /**
     * Runs after a successful restore and turns every entry still in SaveData into Cleanup, so
     * haveGenerationsToFormAndSend counts those entries.
     */
    private void removeInvalidGenerations() {
        synchronized (mGenerationsToSend) {
            for (GenerationInfo info : mGenerationsToSend) {
                if (info.BundleState == GenerationInfo.State.SaveData) {
                    info.BundleState = GenerationInfo.State.Cleanup;
                }
            }
        }
    }

    /**
     * True as soon as one entry is in any state other than SaveData; an empty list gives false.
     */
    private boolean haveGenerationsToFormAndSend(final List<GenerationInfo> infos) {
        for (final GenerationInfo info : infos) {
            if (info.BundleState != GenerationInfo.State.SaveData) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear search returning the first entry with that generation number, or null when none
     * matches.
     */
    private GenerationInfo getBundleInfo(final List<GenerationInfo> infos, int generation) {
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).Generation == generation) {
                return infos.get(i);
            }
        }

        return null;
    }

    /**
     * Removes the matching entry and appends it again, so each failure moves it to the end of the
     * queue; the queue is then persisted. For a failure while forming the bundle, the
     * OutOfMemoryError case is retried up to getBundleFormMaxErrors times, or five times that when
     * the reported error was itself an OutOfMemoryError. With a limit of 3, the entry turns to
     * Cleanup on the 3rd or on the 15th failure. Failures in any other state count toward
     * getBundleSendMaxErrors. Always returns true.
     */
    private boolean updateGenerationsOnError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable ex) {
        synchronized (mGenerationsToSend) {
            LogWrapper.logException(sLogTag, "Send bundle failed for generation " + generationInfo.Generation, ex, Scope.Generation);
            final GenerationInfo oldInfo = getBundleInfo(mGenerationsToSend, generationInfo.Generation);
            mGenerationsToSend.remove(oldInfo);

            if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {
                if (!ExceptionUtils.hasSpecificException(ex, OutOfMemoryError.class)) {
                    // It doesn't make sense to try to create bundle again with this exception type
                    oldInfo.BundleState = GenerationInfo.State.Cleanup;
                } else {
                    int standardErrorCount = JalvibexEnvironment.getInstance().getGeneralSettings().getBundleFormMaxErrors();
                    int maxErrorCount = isOutOfMemoryHandledError(sendBundleInfo, ex) ? standardErrorCount * 5 : standardErrorCount;
                    ++oldInfo.FormBundleErrorCount;
                    if (oldInfo.FormBundleErrorCount >= maxErrorCount) {
                        oldInfo.BundleState = GenerationInfo.State.Cleanup;
                    }
                }
            } else {
                ++oldInfo.SendErrorCount;
                if (oldInfo.SendErrorCount >= JalvibexEnvironment.getInstance().getGeneralSettings().getBundleSendMaxErrors()) {
                    oldInfo.BundleState = GenerationInfo.State.Cleanup;
                }
            }

            mGenerationsToSend.add(oldInfo);

            mGenerationsBuffer.clear();
            mGenerationsBuffer.addAll(mGenerationsToSend);
            JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
        }

        return true;
    }

    /**
     * The store write comes first. Only if it succeeds is the state set to FormBundle and pushed
     * to the queue through onChanged, which also persists it. An IOException leaves the state
     * unchanged for the caller to handle.
     */
    private void saveGenerationInfoSync(SendBundleInfo bundleInfo, GenerationInfo generationInfo) throws IOException {
        JalvibexEnvironment.getInstance().getResourceStore().putBundleInfo(generationInfo.Generation, bundleInfo);
        generationInfo.BundleState = GenerationInfo.State.FormBundle;
        mBundleStateListener.onChanged(generationInfo);
    }

    /**
     * True only for an Error report whose own crash exception and the current failure both contain
     * an OutOfMemoryError; a null bundle info or crash info gives false.
     */
    private static boolean isOutOfMemoryHandledError(SendBundleInfo sendBundleInfo, Throwable ex) {
        if (sendBundleInfo == null || sendBundleInfo.CrashInfo == null || sendBundleInfo.Type != Report.Type.Error) {
            return false;
        }

        return ExceptionUtils.hasSpecificException(ex, OutOfMemoryError.class) &&
                ExceptionUtils.hasSpecificException(sendBundleInfo.CrashInfo.exception, OutOfMemoryError.class);
    }

    /**
     * UnknownHostException maps to NetworkUnavailable. Any other non-Jalvibex error maps to None.
     */
    private static JalvibexException.Reason getReason(Throwable ex) {
        if (ex instanceof JalvibexException) {
            JalvibexException castedEx = (JalvibexException)ex;
            return castedEx.getReason();
        } else if (ex instanceof UnknownHostException) {
            return JalvibexException.Reason.NetworkUnavailable;
        }

        return JalvibexException.Reason.None;
    }

    /**
     * Restores the persisted queue off the UI thread. On success it turns leftover SaveData
     * entries into Cleanup and starts the first send round; on failure it only logs.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                restoreGenerationsToSend();
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                LogWrapper.logException(sLogTag, "SendBundleManager.InitializeTask failed", result.getError(), Scope.Generation);
            } else {
                removeInvalidGenerations();
                startSendingBundle(true);
            }
        }
    }

    /**
     * Saves bundle info for report types other than Crash and Error on the storage worker. On
     * success it resets the backoff and starts sending; on failure it counts the error against the
     * generation and tries the save again after SEND_GENERATION_INFO_TIMEOUT_MS.
     */
    private class SaveGenerationInfoToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        private final SendBundleInfo mSendBundleInfo;
        private final GenerationInfo mGenerationInfo;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private volatile boolean mGenerationsUpdatedOnError;

        public SaveGenerationInfoToFilesTask(SendBundleInfo bundleInfo, GenerationInfo generationInfo) {
            mSendBundleInfo = bundleInfo;
            mGenerationInfo = generationInfo;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                saveGenerationInfoSync(mSendBundleInfo, mGenerationInfo);
            } catch (Exception ex) {
                LogWrapper.logException(sLogTag, "SaveGenerationInfoToFilesTask failed", ex);
                mGenerationsUpdatedOnError = updateGenerationsOnError(mGenerationInfo, mSendBundleInfo, ex);
                return new AsyncTaskResult<>(ex);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                if (mGenerationsUpdatedOnError) {
                    startSaveGenerationInfoTask(mSendBundleInfo, mGenerationInfo, SEND_GENERATION_INFO_TIMEOUT_MS);
                }
            } else {
                mResetTimeouts = true;
                startSendingBundle(true);
            }
        }
    }

    /**
     * Send task bound to this manager's token. Its completion decides whether the next round
     * starts now, later or not at all.
     */
    private class PrepareAndSendBundleTaskSubclass extends PrepareAndSendBundleTask {
        public PrepareAndSendBundleTaskSubclass(List<GenerationInfo> generations) {
            super(JalvibexEnvironment.getInstance().getApplication(), mAppToken, generations);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // With errors this round and no reset pending, the next round waits for
            // mSendTimeouts.next(); once that sequence is finished, nothing is scheduled until
            // another caller starts a round. Otherwise sending restarts at once with
            // checkIfFinished false, because during onPostExecute this task's status is not yet
            // FINISHED. startSendingBundle then stops by itself when no entry is eligible.
            if (!mResetTimeouts && !mErrorsOccurred.isEmpty()) {
                if (mErrorsOccurred.size() > 0 && !mSendTimeouts.isFinished()) {
                    mStartSendingBundleFuture = JalvibexEnvironment.getInstance().getTimerWorker()
                            .schedule(startSendingBundleRunnable, mSendTimeouts.next(), TimeUnit.MILLISECONDS);
                }
            } else {
                startSendingBundle(false);
            }
        }
    }

    /**
     * Sets mIsAppTokenInvalid when session creation fails with InvalidAppToken, which stops all
     * later send rounds.
     */
    private class CreateSessionTaskSubclass extends CreateSessionTask {
        public CreateSessionTaskSubclass(Context context, String appToken) {
            super(context, appToken);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            if (asyncTaskResult.hasError() && asyncTaskResult.getError() instanceof JalvibexException) {
                JalvibexException castedError = (JalvibexException)asyncTaskResult.getError();
                if (castedError.getReason() == JalvibexException.Reason.InvalidAppToken) {
                    mIsAppTokenInvalid = true;
                }
            }
        }
    }
}
