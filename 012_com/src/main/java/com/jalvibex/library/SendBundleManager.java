/*
 * Keeps a shared queue of generations waiting to be uploaded, saves it to preferences after each
 * change, and runs upload passes with growing retry delays. initialize restores the saved queue on
 * a background task and starts session creation; every public entry point first waits for that
 * restore through finishInitialization. A new generation's bundle info is written to the resource
 * store, and the entry is then marked FormBundle through mBundleStateListener, which starts a pass
 * over a copy of the queue. Each pass reports state changes and errors back through the same
 * listener, which edits the queue under its lock. After a pass, the next one starts at once if
 * there were no errors or the delays were reset, and otherwise after the next backoff delay;
 * network or foreground traces also reset the delays and restart sending.
 */
package com.jalvibex.library;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.send.OnChangeGenerationStateListener;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.concrete.CreateSessionTask;
import com.jalvibex.library.task.concrete.PrepareAndSendBundleTask;
import com.jalvibex.library.util.DeviceInfoProvider;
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
     * Base delay for the send backoff in mSendTimeouts, and the fixed wait of 1000 ms before a
     * failed save of generation info is tried again.
     */
    private static final int SEND_GENERATION_INFO_TIMEOUT_MS = 1 * 1000;

    private static SendBundleManager sInstance = null;

    /**
     * Created on first call, under the class lock.
     */
    public static synchronized SendBundleManager getInstance() {
        if (sInstance == null) {
            sInstance = new SendBundleManager();
        }

        return sInstance;
    }

    /**
     * Pending generations in queue order; its monitor also guards mGenerationsRestored and
     * mGenerationsBuffer. Send tasks get copies, so their changes reach this list only through
     * mBundleStateListener, which matches entries by generation number.
     */
    private final ArrayList<GenerationInfo> mGenerationsToSend = new ArrayList<>();
    private final Retrofit mJalvibexRetrofit;
    /**
     * Backoff schedule: next() gives the delay after a pass that ended with errors, and reset()
     * restarts it from the base delay.
     */
    private final Timeouts mSendTimeouts = new Timeouts(SEND_GENERATION_INFO_TIMEOUT_MS, 10, 2.f, true);

    private InitializeTask mInitializeTask;
    private PrepareAndSendBundleTask mSendBundleTask;
    private CreateSessionTask mCreateSessionTask;
    /**
     * Pending delayed restart from the backoff; it is cancelled when a new pass starts, so a later
     * delay cannot start an extra pass.
     */
    private Future mStartSendingBundleFuture;

    /**
     * Written from UI-thread runnables and from the state listener, and read when a pass starts or
     * ends. When set, the next pass resets the backoff and clears the flag, and a finishing pass
     * starts the next one at once even if errors occurred.
     */
    private volatile boolean mResetTimeouts;
    /**
     * Set only when session creation fails with InvalidAppToken and never cleared, so from then on
     * startSendingBundle does nothing.
     */
    private boolean mIsAppTokenInvalid;

    private Context mApp;
    private String mAppToken;

    private boolean mIsInitialized;
    private boolean mGenerationsRestored;

    /**
     * Scratch list refilled from the queue under its lock before each write to preferences.
     */
    private final ArrayList<GenerationInfo> mGenerationsBuffer = new ArrayList<>();
    /**
     * Error reasons reported during the current pass; cleared whenever a pass starts. Empty at the
     * end of a pass means the next pass starts without delay.
     */
    private final Set<JalvibexException.Reason> mErrorsOccurred = new HashSet<>();

    public TracesListener getSystemTracesHandler() {
        return mSystemTracesListener;
    }

    public CreateSessionTask getCreateSessionTask() {
        return mCreateSessionTask;
    }

    public Retrofit getJalvibexRetrofit() {
        return mJalvibexRetrofit;
    }

    private SendBundleManager() {
        // Base URL comes from the "endpoint" launch option, with the public API host as the
        // default.
        mJalvibexRetrofit = new Retrofit.Builder()
                .baseUrl(JalvibexEnvironment.getInstance().getStringLaunchOption("endpoint",
                        "https://api.jalvibex.com"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Only the first call counts; later calls change neither the token nor the context. The
     * restore task is started before session creation, and both run on the thread pool, so session
     * creation does not wait for the restore.
     */
    public void initialize(String appToken, Context context) {
        if (mIsInitialized) {
            return;
        }

        mAppToken = appToken;
        mApp = context;

        mInitializeTask = new InitializeTask();
        mInitializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        startCreateSessionTask();

        mIsInitialized = true;
    }

    /**
     * Queues a Cleanup entry with no storage type, then resets the backoff and starts a pass
     * unless one is already running. The call to startSendingBundle re-enters this same monitor,
     * which Java allows because monitors are reentrant.
     */
    public void addGenerationToRemove(int generation) {
        finishInitialization();

        GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;

        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(generationInfo);
            mResetTimeouts = true;
            startSendingBundle(true);
        }
    }

    public void addGenerationToSend(final SendBundleInfo info, int generation) {
        finishInitialization();

        // Records the storage type that is active now. The queue gets a copy, so saving changes
        // only this local object, and the state listener then copies its new state into the queued
        // entry with the same generation.
        final GenerationInfo generationInfo =
                new GenerationInfo(generation,
                        JalvibexEnvironment.getInstance().getResourceStore().getActiveStorageType());

        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(new GenerationInfo(generationInfo));
        }

        // Crash bundles are saved on the calling thread through ThreadUtils.tryToRun. Other types
        // are saved on the storage worker at once, without delay.
        if (info.Type == CreateIssueRequest.Type.Crash) {
            ThreadUtils.tryToRun(new ThreadUtils.ThrowingRunnable() {
                @Override
                public void run() throws Exception {
                    saveGenerationInfoSync(info, generationInfo);
                }
            }, 100, 10, sLogTag);
        } else {
            startSaveGenerationInfoTask(info, generationInfo, 0);
        }
    }

    private void startCreateSessionTask() {
        // Starts session creation only when none exists or the last one has finished, so two
        // session tasks never run at the same time.
        if (mCreateSessionTask == null || mCreateSessionTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCreateSessionTask = new CreateSessionTaskSubclass(mApp, mAppToken);
            mCreateSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void finishInitialization() {
        // Blocks until the restore task finishes. If get throws for any reason, the restore runs
        // here on the calling thread instead.
        try {
            mInitializeTask.get();
        } catch (Exception ex) {
            restoreGenerationsToSend();
        }
    }

    /**
     * Can be reached from the background restore task and from finishInitialization; the flag,
     * checked under the lock, makes the load happen at most once. Restored entries go after any
     * already queued, and a null result still marks the restore as done.
     */
    private void restoreGenerationsToSend() {
        synchronized (mGenerationsToSend) {
            if (mGenerationsRestored) {
                return;
            }
            ArrayList<GenerationInfo> restoredGenerationInfos =
                    JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend();

            if (restoredGenerationInfos != null) {
                mGenerationsToSend.addAll(restoredGenerationInfos);
            }
            mGenerationsRestored = true;
        }
    }

    private void startSaveGenerationInfoTask(final SendBundleInfo bundleInfo,
                                             final GenerationInfo generationInfo,
                                             int timeout) {
        // A zero timeout saves now on the storage worker. Any other value waits on the timer
        // worker and then moves to the UI thread before calling again with 0, because AsyncTask
        // execution must be started from the UI thread.
        if (timeout == 0) {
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
            }, timeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds a new list holding each entry made by the GenerationInfo copy constructor, which is
     * what a send pass receives.
     */
    private ArrayList<GenerationInfo> getDeepCopy(ArrayList<GenerationInfo> infos) {
        ArrayList<GenerationInfo> result = new ArrayList<>(infos.size());

        for (GenerationInfo info : infos) {
            result.add(new GenerationInfo(info));
        }

        return result;
    }

    /**
     * With restartsOnly true, a pass starts only if no send task exists or the last one has
     * finished. False skips that check, which onPostExecute needs because a task is not yet
     * FINISHED while its own onPostExecute runs. An empty queue returns without clearing errors or
     * cancelling a pending restart.
     */
    private void startSendingBundle(boolean restartsOnly) {
        if (mIsAppTokenInvalid) {
            return;
        }

        if (!restartsOnly || mSendBundleTask == null || mSendBundleTask.getStatus() == AsyncTask.Status.FINISHED) {
            synchronized (mGenerationsToSend) {
                if (mGenerationsToSend.size() == 0) {
                    return;
                }

                mSendBundleTask = new PrepareAndSendBundleTaskSubclass(getDeepCopy(mGenerationsToSend));
                mErrorsOccurred.clear();

                if (mResetTimeouts) {
                    mSendTimeouts.reset();
                    mResetTimeouts = false;
                }

                if (mStartSendingBundleFuture != null) {
                    // cancel(false) drops a restart that is still waiting, without interrupting
                    // one that is already running.
                    mStartSendingBundleFuture.cancel(false);
                }
            }

            // The listener is attached before execution so that no report is lost. The serial
            // executor runs passes one after another.
            mSendBundleTask.setChangeBundleStateListener(mBundleStateListener);
            mSendBundleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Linear search by generation number; returns the first match, or null when none matches.
     */
    private GenerationInfo getBundleInfo(List<GenerationInfo> infos, int generation) {
        for (int i = 0; i < infos.size(); ++i) {
            if (infos.get(i).Generation == generation) {
                return infos.get(i);
            }
        }

        return null;
    }

    /**
     * Adds one to the queued entry's error count and moves it to the end of the queue by removing
     * and re-adding it. It becomes Cleanup if the failure happened in FormBundle state or the
     * count reached the configured maximum. For example, with a maximum of 3, the third failure of
     * a generation switches it to Cleanup, and the queue is then saved. Always returns true.
     */
    private boolean updateGenerationsOnError(GenerationInfo info, Exception ex) {
        synchronized (mGenerationsToSend) {
            LogWrapper.logException(sLogTag, "Send bundle failed for generation " + info.Generation, ex, Scope.Generation);

            GenerationInfo oldInfo = getBundleInfo(mGenerationsToSend, info.Generation);

            ++oldInfo.SendErrorCount;

            mGenerationsToSend.remove(oldInfo);

            if (info.BundleState == GenerationInfo.State.FormBundle ||
                    oldInfo.SendErrorCount >= JalvibexEnvironment.getInstance().getGeneralSettings().getBundleSendMaxErrors()) {
                oldInfo.BundleState = GenerationInfo.State.Cleanup;
            }

            mGenerationsToSend.add(oldInfo);

            mGenerationsBuffer.clear();
            mGenerationsBuffer.addAll(mGenerationsToSend);
            JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
        }

        return true;
    }

    /**
     * Writes the bundle info first and only then reports FormBundle. If the write throws
     * IOException, the state is not changed and no report is sent.
     */
    private void saveGenerationInfoSync(SendBundleInfo bundleInfo, GenerationInfo generationInfo) throws IOException {
        JalvibexEnvironment.getInstance().getResourceStore().putBundleInfo(generationInfo.Generation, bundleInfo);
        generationInfo.BundleState = GenerationInfo.State.FormBundle;
        mBundleStateListener.onChanged(generationInfo);
    }

    private final OnChangeGenerationStateListener mBundleStateListener = new OnChangeGenerationStateListener() {
        @Override
        public void onChanged(GenerationInfo newInfo) {
            // Runs on whatever thread the reporting task uses, so all edits happen under the queue
            // lock. Complete removes the entry; any other state copies the new state and issue
            // response onto the queued entry.
            synchronized (mGenerationsToSend) {
                LogWrapper.info(sLogTag, "Generation " + newInfo.Generation + " changed to " + newInfo.BundleState.toString());

                GenerationInfo info = getBundleInfo(mGenerationsToSend, newInfo.Generation);

                if (newInfo.BundleState == GenerationInfo.State.Complete) {
                    mGenerationsToSend.remove(info);
                } else {
                    info.BundleState = newInfo.BundleState;
                    info.CreateIssueResponse = newInfo.CreateIssueResponse;
                }

                // copying to another list will ensure that only updated data will be stored to preferences
                mGenerationsBuffer.clear();
                mGenerationsBuffer.addAll(mGenerationsToSend);
                JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
            }
        }

        @Override
        public void onError(GenerationInfo info, Exception ex) {
            // NetworkUnavailable is only recorded: no error is counted, but the pass ends with
            // errors and so falls back to the backoff. SessionNotInitialized posts one session
            // restart per pass, on its first occurrence only. Every other reason, including None,
            // counts against the generation.
            final JalvibexException.Reason errorReason = getReason(ex);
            final boolean containedReasonBefore = mErrorsOccurred.contains(errorReason);
            mErrorsOccurred.add(errorReason);

            if (errorReason == JalvibexException.Reason.NetworkUnavailable) {
                return;
            } else if (errorReason == JalvibexException.Reason.SessionNotInitialized) {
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

            updateGenerationsOnError(info, ex);
        }
    };

    /**
     * A JalvibexException keeps its own reason, an UnknownHostException means NetworkUnavailable,
     * and any other exception maps to None.
     */
    private static JalvibexException.Reason getReason(Exception ex) {
        if (ex instanceof JalvibexException) {
            JalvibexException castedEx = (JalvibexException) ex;

            return castedEx.getReason();
        } else if (ex instanceof UnknownHostException) {
            return JalvibexException.Reason.NetworkUnavailable;
        }

        return JalvibexException.Reason.None;
    }

    private final TracesListener mSystemTracesListener = new TracesListener() {
        @Override
        public void onTrace(String key, Object value) {
            // Triggers on a "network" trace whose value is anything except the NotReachable text,
            // or on an "app_state" trace equal to Foreground. It waits for the restore on the
            // reporting thread, then resets the delays and starts sending on the UI thread if no
            // pass is running.
            boolean networkStatusChanged = "network".equals(key) &&
                    !ObjectUtils.equals(value, DeviceInfoProvider.NetworkStatus.NotReachable.toString());
            boolean appGoToForeground = "app_state".equals(key) &&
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

    private class CreateSessionTaskSubclass extends CreateSessionTask {
        public CreateSessionTaskSubclass(Context context, String appToken) {
            super(context, appToken);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            // Only an InvalidAppToken JalvibexException stops sending for good. Other failures
            // leave sending on, and a later SessionNotInitialized error starts a new session.
            if (asyncTaskResult.hasError() && asyncTaskResult.getError() instanceof JalvibexException) {
                final JalvibexException castedError = (JalvibexException) asyncTaskResult.getError();
                if (castedError.getReason() == JalvibexException.Reason.InvalidAppToken) {
                    mIsAppTokenInvalid = true;
                }
            }
        }
    }

    private class PrepareAndSendBundleTaskSubclass extends PrepareAndSendBundleTask {
        public PrepareAndSendBundleTaskSubclass(List<GenerationInfo> generations) {
            super(mApp, mAppToken, generations);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // Starts the next pass at once when delays were reset, for example because a
            // generation was added during this pass, or when this pass had no errors. Otherwise it
            // waits for the next backoff delay; once the backoff is finished, nothing is scheduled
            // until a new generation, a trace or a save restarts sending.
            if (mResetTimeouts || mErrorsOccurred.isEmpty()) {
                startSendingBundle(false);
            } else if (mErrorsOccurred.size() > 0 && !mSendTimeouts.isFinished()) {
                mStartSendingBundleFuture = JalvibexEnvironment.getInstance().getTimerWorker()
                        .schedule(startSendingBundleRunnable, mSendTimeouts.next(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Moves from the timer thread to the UI thread. Using restartsOnly true means it does nothing
     * if another pass has already started.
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
     * Saves one generation's bundle info off the UI thread. A failure is counted through
     * updateGenerationsOnError and the save is tried again after SEND_GENERATION_INFO_TIMEOUT_MS;
     * a success resets the delays and starts sending if no pass is running.
     */
    private class SaveGenerationInfoToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        private final SendBundleInfo mSendBundleInfo;
        private final GenerationInfo mGenerationInfo;
        /**
         * Written in doInBackground on the storage worker and read in onPostExecute on the UI
         * thread.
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
                mGenerationsUpdatedOnError = updateGenerationsOnError(mGenerationInfo, ex);
                return new AsyncTaskResult<>(ex);
            }

            return new AsyncTaskResult<>(Boolean.TRUE);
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
    };

    /**
     * Loads the saved queue on the thread pool; the result's get is what finishInitialization
     * waits for. On success it starts sending if no pass is running; a failure is only logged.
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
                LogWrapper.logException(sLogTag, "SendBundleManager.InitializeTask failed",
                        result.getError(), Scope.Generation);
            } else {
                startSendingBundle(true);
            }
        }
    }
}
