/*
 * Queues reported issues as numbered generations, persists the queue and drives their upload to a
 * reporting server. Callers must call startSession first: it stores the app token, loads the
 * persisted generations on a background thread and starts a session task. addBundle and
 * addCleanupGeneration add entries, and sendBundles hands a filtered copy of the queue to a
 * SendBundleTask. That task reports back through generationListener, which updates the shared list
 * and persists it. Failed sends are retried with a backoff, and network or foreground events from
 * eventListener restart sending.
 */
package com.jalvibex.library.send;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.lifecycle.Lifecycle;
import com.jalvibex.library.network.converter.GzipJsonConverterFactory;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.session.CreateSessionTask;
import com.jalvibex.library.task.session.SendBundlesTask;
import com.jalvibex.library.util.Backoff;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.MainThreadExecutor;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Process-wide singleton. The shared generations list is also the lock for every read or write of
 * the queue, its persisted snapshot and the send task setup.
 */
public class SendBundleManager {
	private static final String TAG = SendBundleManager.class.getSimpleName();

	/**
	 * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile SendBundleManager instance;
	public static SendBundleManager getInstance()
	{
		if (instance == null)
		{
			synchronized(SendBundleManager.class)
			{
				if (instance == null) {
					instance = new SendBundleManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Loads the persisted generations off the main thread. awaitInitialization blocks on this
	 * task, so public entry points wait until loading has finished.
	 */
	private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
	{
		protected AsyncTaskResult<Boolean> loadInBackground(Void... voids)
		{
			try {
				loadGenerations();
			}
			catch(Exception | OutOfMemoryError e) {
				return new AsyncTaskResult<>(e);
			}
			return new AsyncTaskResult<>(true);
		}

		protected void onInitialized(AsyncTaskResult<Boolean> result) 
		{
			super.onPostExecute(result);
			if (result.hasError())
			{
				Logger.error(TAG, "SendBundleManager.InitializeTask failed", result.getError());
			}
			else
			{
				// Entries still in SaveData after loading are moved to Cleanup before the first
				// send pass, so that pass does not treat them as waiting for data.
				resetSaveDataGenerations();
				sendBundles(true);
			}
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
			return loadInBackground(voids);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> booleanAsyncTaskResult) {
			onInitialized(booleanAsyncTaskResult);
		}
	}

	/**
	 * Records an InvalidAppToken failure. From then on sendBundles only passes generations in
	 * Cleanup state to the send task; nothing in this class clears the flag.
	 */
	private class TokenAwareCreateSessionTask extends CreateSessionTask
	{
		public TokenAwareCreateSessionTask(String appToken, boolean isNewApplicationRun)
		{
			super(appToken, isNewApplicationRun);
		}

		@Override
		protected void handleResult(AsyncTaskResult<Boolean> result)
		{
			super.handleResult(result);

			if (result.hasError())
			{
				Throwable error = result.getError();
				if (error instanceof JalvibexException)
				{
					JalvibexException.ErrorCode errorCode = ((JalvibexException) error).getErrorCode();
					if (errorCode == JalvibexException.ErrorCode.InvalidAppToken)
					{
						invalidAppToken = true;
					}
				}
			}
		}
	}

	/**
	 * Captures the app token that is current when the task is built, not when it runs.
	 */
	private class SendBundleTask extends SendBundlesTask
	{
		public SendBundleTask(List<GenerationInfo> generationInfos)
		{
			super(appToken, generationInfos);
		}

		protected void onSendCompleted(AsyncTaskResult<Boolean> result)
		{
			super.onPostExecute(result);

			// With no new send requested and errors reported during this pass, a retry is
			// scheduled after the next backoff delay, until the backoff is exhausted. Otherwise
			// another pass starts at once; it stops by itself once hasSendableGenerations finds
			// nothing outside SaveData.
			if (!pendingSend && !errorTypes.isEmpty()) {

				if (errorTypes.size() > 0 && !retryBackoff.isExhausted()) {
					retryFuture = JalvibexCore.getInstance().getBackgroundExecutor().schedule(
							sendRunnable, retryBackoff.nextDelay(), TimeUnit.MILLISECONDS);
				}
			} else {
				// restart is false because this runs inside the finishing task's own completion
				// callback, where the still-running check in sendBundles must be skipped.
				sendBundles(false);
			}
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> booleanAsyncTaskResult) {
			onSendCompleted(booleanAsyncTaskResult);
		}
	}

	/**
	 * Writes a non-crash bundle to storage in the background, then triggers a send. On failure it
	 * reschedules itself while updateGenerationsOnError2 still allows it.
	 */
	private class SaveGenerationInfoToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
	{
		private final SendBundleInfo sendBundleInfo;
		private final GenerationInfo generationInfo;

		/**
		 * Written on the background thread and read in the completion callback, hence volatile.
		 */
		private volatile boolean saveFailed;

		public SaveGenerationInfoToFilesTask(SendBundleInfo sendBundleInfo, GenerationInfo generationInfo)
		{
			this.sendBundleInfo = sendBundleInfo;
			this.generationInfo = generationInfo;
		}

		protected AsyncTaskResult<Boolean> saveInBackground(Void... voids)
		{
			try {
				formBundle(sendBundleInfo, generationInfo);
			}
			catch(Exception | OutOfMemoryError e) {
				Logger.error(TAG, "SaveGenerationInfoToFilesTask failed", e);
				// True only when the generation is still queued and has not been moved to Cleanup,
				// which makes the callback retry the save.
				saveFailed = updateGenerationsOnError2(generationInfo, sendBundleInfo, e);
				return new AsyncTaskResult<>(e);
			}
			return new AsyncTaskResult<>(true);
		}

		protected void onSaveCompleted(AsyncTaskResult<Boolean> result)
		{
			super.onPostExecute(result);
			if (result.hasError())
			{
				if (saveFailed) {
					// Retries the same save one second later; the error counters in
					// updateGenerationsOnError2 bound how often this repeats.
					saveGenerationInfo(sendBundleInfo, generationInfo, 1000);
				}
			}
			else
			{
				// Marks a fresh send request so sendBundles resets the retry backoff.
				pendingSend = true;
				sendBundles(true);
			}
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
			return saveInBackground(voids);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> booleanAsyncTaskResult) {
			onSaveCompleted(booleanAsyncTaskResult);
		}
	}

	private Retrofit retrofit;
	private volatile ReportAttachmentsProvider attachmentsProvider;

	private final Object retrofitLock = new Object();
	/**
	 * Live queue, mutated only while holding its own monitor. Entries are matched by their
	 * Generation number.
	 */
	private final ArrayList<GenerationInfo> generations = new ArrayList<>();
	/**
	 * Reused buffer that receives a copy of generations each time the queue is persisted.
	 */
	private final ArrayList<GenerationInfo> savedGenerations = new ArrayList<>();
	/**
	 * Error codes reported by the current send pass. sendBundles clears it, and onGenerationError
	 * uses it to react only once per code.
	 */
	private final Set<JalvibexException.ErrorCode> errorTypes = new HashSet<>();
	/**
	 * Guards creation and start of sessionTask.
	 */
	private final Object taskLock = new Object();
	private Future retryFuture;
	/**
	 * Set whenever new work arrives; the next sendBundles resets the backoff and clears the flag.
	 */
	private volatile boolean pendingSend;
	private volatile boolean invalidAppToken;
	private final Backoff retryBackoff = new Backoff(1000L, 10, 2.0f, true);

	private volatile String appToken;
	private SendBundlesTask sendTask;
	private InitializeTask initializeTask;
	private volatile CreateSessionTask sessionTask;
	private boolean sessionExpired;
	private boolean started;
	private boolean generationsLoaded;

	private SendBundleManager()
	{
	}

	public boolean isInvalidAppToken()
	{
		return invalidAppToken;
	}

	public String getAppToken()
	{
		return appToken;
	}

	public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider)
	{
		this.attachmentsProvider = attachmentsProvider;
	}

	public EventListener getEventListener()
	{
		return eventListener;
	}

	/**
	 * Builds a new session task when none exists, or when the last one finished without leaving a
	 * stored session. It may return a task that is still running or that could not be started.
	 */
	public CreateSessionTask getSessionTask()
	{
		synchronized(taskLock)
		{
			if (sessionTask == null || (sessionTask.getStatus() == AsyncTask.Status.FINISHED
					&& (JalvibexCore.getInstance().getResourceStore().getSession() == null)))
			{
				createSessionIfNeeded();
			}
			return sessionTask;
		}
	}

	/**
	 * Lazily builds one shared Retrofit instance with double-checked locking on retrofitLock.
	 */
	public Retrofit getRetrofit()
	{
		if (retrofit == null)
		{
			synchronized(retrofitLock)
			{
				if (retrofit == null) {
					// Pins come from a resource string array and apply to every host matching the
					// wildcard pattern.
					String[] jalvibexPins = JalvibexCore.getInstance().getApplication().getResources().getStringArray(R.array.jalvibex_pins);

					CertificatePinner certificatePinner = new CertificatePinner.Builder()
							.add("*.reports.example", jalvibexPins)
							.build();

					OkHttpClient client = new OkHttpClient.Builder()
							.certificatePinner(certificatePinner)
							.build();

					// The base URL can be overridden by the "endpoint" setting; the literal is
					// only the default.
					String endpoint = JalvibexCore.getInstance().getStringSetting("endpoint", "https://api.reports.example");

					retrofit = new Retrofit.Builder()
							.baseUrl(endpoint)
							.addConverterFactory(new GzipJsonConverterFactory())
							.client(client)
							.build();
				}
			}
		}
		return retrofit;
	}

	/**
	 * Only the first call has any effect. It stores the token, decides whether the session counts
	 * as expired, and starts loading and session creation.
	 */
	public void startSession(String appToken, Long sessionStartTime)
	{
		if (started) {
			return;
		}

		this.appToken = appToken;

		// A missing start time becomes 0. The elapsed time is then the whole epoch offset, so the
		// session is always treated as expired.
		if (sessionStartTime == null) {
			sessionStartTime = 0L;
		}

		// session is considered expired after 30 minutes
		sessionExpired = (System.currentTimeMillis() - sessionStartTime) > 1800000L;

		JalvibexPreferences resourceStore = JalvibexCore.getInstance().getResourceStore();

		String lastAppToken = resourceStore.getLastAppToken();
		// A change is detected only when an earlier token was stored and differs. On a first run
		// (null or empty) the stored session is kept.
		boolean detectedAppTokenChange =
				!StringUtils.isNullOrEmpty(lastAppToken) && !ObjectUtils.equals(lastAppToken, this.appToken);

		if (detectedAppTokenChange)
		{
			resourceStore.setSpecialSessionErrorCode(0);
			resourceStore.setSession((CreateSessionResponse) null);
		}

		resourceStore.setLastAppToken(this.appToken);

		// The load task starts before the session so awaitInitialization has a task to wait on
		// once started is true.
		initializeTask = new InitializeTask();
		initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		createSessionIfNeeded();

		started = true;
	}

	public void createSession()
	{
		createSessionIfNeeded();
	}

	/**
	 * Linear scan for the smallest generation number, for example 5, 3, 8 gives 3. It returns null
	 * for an empty queue.
	 */
	public Integer getMinGeneration()
	{
		synchronized (generations)
		{
			if (generations.size() == 0)
			{
				return null;
			}

			int minGeneration = generations.get(0).Generation;
			for (int i = 1; i < generations.size(); ++i)
			{
				if (generations.get(i).Generation < minGeneration)
				{
					minGeneration = generations.get(i).Generation;
				}
			}

			return minGeneration;
		}
	}

	/**
	 * Queues an entry that only needs cleanup and starts sending at once, under the queue lock.
	 */
	public void addCleanupGeneration(int generation)
	{
		awaitInitialization();

		GenerationInfo generationInfo = new GenerationInfo(generation, null);
		generationInfo.BundleState = GenerationInfo.State.Cleanup;

		synchronized (generations)
		{
			generations.add(generationInfo);
			pendingSend = true;
			sendBundles(true);
		}
	}

	/**
	 * Crash and error bundles are formed synchronously on the calling thread; other types are
	 * saved by a background task.
	 */
	public void addBundle(final SendBundleInfo sendBundleInfo, int generation)
	{
		awaitInitialization();

		final GenerationInfo generationInfo =
				new GenerationInfo(generation, JalvibexCore.getInstance().getScreenshotStore().getCurrentState());
		
		synchronized (generations)
		{
			// The queue holds its own copy, so later changes to the local object reach the queue
			// only through generationListener.
			generations.add(new GenerationInfo(generationInfo));
		}

		boolean isCrashOrError = sendBundleInfo.Type == IssueType.Crash || sendBundleInfo.Type == IssueType.Error;

		if (isCrashOrError)
		{
			formBundleWithRetry(sendBundleInfo, generationInfo);

			boolean isHandledCrash = sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.processAsHandled;
			boolean isCrashOnly = sendBundleInfo.Type == IssueType.Crash;

			// An unhandled crash is formed now but not sent; it stays queued for a later send
			// pass.
			if (isCrashOnly && !isHandledCrash)
			{
				// do not send automatic bundle for crash yet
			}
			else
			{
				pendingSend = true;
				// Runs sendRunnable directly, which posts the send to the main thread.
				sendRunnable.run();
			}
		}
		else
		{
			saveGenerationInfo(sendBundleInfo, generationInfo, 0);
		}
	}

	/**
	 * Callbacks from SendBundleTask and formBundle that apply state changes to the matching queue
	 * entry.
	 */
	private final GenerationListener generationListener = new GenerationListener() {

		@Override
		public void onGenerationChanged(GenerationInfo generationInfo) {
			synchronized (generations) {
				Logger.info(TAG, "Generation " + generationInfo.Generation + " changed to " + generationInfo.BundleState.toString(), true);

				// The lookup is by generation number because the reported object is a copy, not
				// the queued instance.
				GenerationInfo generation = findGeneration(generations, generationInfo.Generation);

				// A Complete generation is dropped from the queue; any other state is copied
				// together with the issue response.
				if (generationInfo.BundleState == GenerationInfo.State.Complete) {
					generations.remove(generation);
				} else {
					generation.BundleState = generationInfo.BundleState;
					generation.CreateIssueResponse = generationInfo.CreateIssueResponse;
				}

				// The snapshot is refreshed and persisted under the lock.
				savedGenerations.clear();
				savedGenerations.addAll(generations);
				JalvibexCore.getInstance().getResourceStore().setGenerationsToSend(savedGenerations);
			}
		}

		@Override
		public void onGenerationError(final GenerationInfo generationInfo, final SendBundleInfo sendBundleInfo, Throwable error) {
			// The code is recorded in errorTypes before branching, which makes onSendCompleted
			// schedule a backoff retry for every kind of error.
			JalvibexException.ErrorCode errorCode = JalvibexException.ErrorCode.fromThrowable(error);

			boolean hasPreviousError = errorTypes.contains(errorCode);
			errorTypes.add(errorCode);

			if (errorCode == JalvibexException.ErrorCode.NetworkUnavailable
					|| errorCode == JalvibexException.ErrorCode.DeadSystem) {
				// ignore exception. Execution will continue when network status changes.
			} else if (errorCode == JalvibexException.ErrorCode.SessionNotInitialized) {
				// Session creation is posted to the main thread only for the first
				// SessionNotInitialized in a pass, so several failing generations start one task.
				if (!hasPreviousError) {
					MainThreadExecutor.post(new Runnable() {
						@Override
						public void run() {
							try {
								createSessionIfNeeded();
							} catch (Exception | OutOfMemoryError e) {
								Logger.error(TAG, "Failed to start CreateSessionTask.", e);
							}
						}
					});
				}
			} else {
				// Any other error counts against the generation and may move it to Cleanup.
				updateGenerationsOnError2(generationInfo, sendBundleInfo, error);
			}
		}
	};

	/**
	 * Restarts sending when the network becomes reachable or the app comes to the foreground.
	 */
	private final EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(String name, Object value) {
			boolean isNetworkChange =
					"network".equals(name) &&
							!ObjectUtils.equals(value, NetworkStatus.NotReachable.toString());

			boolean isAppEnter =
					"app_state".equals(name) &&
							Lifecycle.AppState.Foreground.toString().equals(value);

			if (isNetworkChange || isAppEnter) {
				// Blocks the caller until generations are loaded, so the posted send sees the
				// persisted queue.
				awaitInitialization();
				MainThreadExecutor.post(new Runnable() {
					@Override
					public void run() {
						pendingSend = true;
						try {
							sendBundles(true);
						} catch (Exception | OutOfMemoryError e) {
							Logger.error(TAG, "Failed to start sending bundle.", e);
						}
					}
				});
			}
		}
	};

	/**
	 * Starts a TokenAwareCreateSessionTask only when no task is running and an app id is stored.
	 */
	private void createSessionIfNeeded()
	{
		JalvibexCore core = JalvibexCore.getInstance();
		// Either condition means no new session is needed.
		if (core.isSessionRegistered() || core.isStoreIntact())
		{
			return;
		}

		boolean executeRequired = false;
		synchronized(taskLock)
		{
			if ((sessionTask == null || sessionTask.getStatus() == AsyncTask.Status.FINISHED)
					&& core.getResourceStore().getAppId() != null)
			{
				sessionTask = new TokenAwareCreateSessionTask(appToken, sessionExpired);

				if (MainThreadExecutor.isMainThread()) { // the task has to be started from the main thread
					sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					executeRequired = true;
				}

				// After the first task is built, later tasks get true for the second constructor
				// argument.
				sessionExpired = true;
			}
		}
		// The task is posted to the main thread outside taskLock, but is started under the lock to
		// keep it consistent with getSessionTask.
		if (executeRequired) {
			MainThreadExecutor.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					synchronized(taskLock) {
						sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
		}
	}

	/**
	 * Waits for InitializeTask. If get throws, including when startSession has not yet created the
	 * task, the queue is loaded directly instead.
	 */
	private void awaitInitialization()
	{
		try
		{
			initializeTask.get();
		}
		catch(Exception e)
		{
			loadGenerations();
		}
	}

	/**
	 * Idempotent: generationsLoaded makes a second call, for example from awaitInitialization's
	 * fallback, return without adding duplicates.
	 */
	private void loadGenerations()
	{
		synchronized(generations) {
			if (generationsLoaded) {
				return;
			}
			ArrayList<GenerationInfo> loadedGeneartions =
					JalvibexCore.getInstance().getResourceStore().getGenerationsToSend();
			if (loadedGeneartions != null) {
				generations.addAll(loadedGeneartions);
			}
			generationsLoaded = true;
		}
	}

	/**
	 * With delayMs 0 the save task starts on the core executor at once. Otherwise a background
	 * timer fires after the delay and posts back to the main thread, where this method runs again
	 * with 0.
	 */
	private void saveGenerationInfo(final SendBundleInfo sendBundleInfo,
									final GenerationInfo generationInfo, int delayMs)
	{
		if (delayMs == 0) {
			new SaveGenerationInfoToFilesTask(sendBundleInfo, generationInfo).executeOnExecutor(
					JalvibexCore.getInstance().getExecutor());
		} else {
			JalvibexCore.getInstance().getBackgroundExecutor().schedule(new Runnable() {
				@Override
				public void run() {
					MainThreadExecutor.post(new Runnable() {
						@Override
						public void run() {
							try {
								saveGenerationInfo(sendBundleInfo, generationInfo, 0);
							} catch (Exception | OutOfMemoryError e) {
								Logger.error(TAG, "Failed to start SaveGenerationInfoTask.", e);
							}
						}
					});
				}
			}, delayMs, TimeUnit.MILLISECONDS);
		}
	}

	// Deep copy of generations, optionally filtered by state
	private ArrayList<GenerationInfo> copyGenerations(ArrayList<GenerationInfo> srcGenerations,
													  GenerationInfo.State stateFilter)
	{
		ArrayList<GenerationInfo> result = new ArrayList<>(srcGenerations.size());
		for (GenerationInfo generation : srcGenerations) {
			if (stateFilter == null || stateFilter == generation.BundleState) {
				// Copies let the send task change its entries without touching the shared queue;
				// its changes come back only through generationListener.
				result.add(new GenerationInfo(generation));
			}
		}
		return result;
	}

	/**
	 * Builds a copy of the sendable queue and starts one SendBundleTask on the serial executor.
	 */
	private void sendBundles(boolean restart)
	{
		JalvibexCore core = JalvibexCore.getInstance();

		// With restart true, a task that has not finished yet blocks a new pass.
		if (restart && sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			// already sending
			return;
		}

		synchronized(generations)
		{
			cleanupExcessBundles();

			if (!hasSendableGenerations(generations)) {
				return;
			}
			// In these states every queued generation is switched to Cleanup before copying.
			if (core.isSessionRegistered() || core.isStoreIntact()) {
				for (GenerationInfo generationInfo : generations) {
					generationInfo.BundleState = GenerationInfo.State.Cleanup;
					Logger.info(TAG, "Generation " + generationInfo.Generation + " changed to " +
							generationInfo.BundleState.toString(), true);
				}
			}

			// if app token is invalid then accept only generations in Cleanup state.
			// the same if config allows uploading over Wifi only and Wifi network is not available.
			GenerationInfo.State stateFilter = (!invalidAppToken &&
					(!core.getReportConfig().isWifiOnly() ||
					core.getDeviceInfo().getNetworkStatus(core.getApplication()) == NetworkStatus.Wifi)) ?
						null : GenerationInfo.State.Cleanup;
			// A null filter copies every entry; Cleanup copies only entries being cleaned up. If
			// nothing is copied, sendTask becomes null and no task starts.
			ArrayList<GenerationInfo> copiedGenerations = copyGenerations(generations, stateFilter);

			if (copiedGenerations.size() > 0) {
				sendTask = new SendBundleTask(copiedGenerations);
			} else {
				sendTask = null;
			}

			// Errors from the previous pass are forgotten, and a pending retry is cancelled
			// because this pass replaces it.
			errorTypes.clear();
			if (pendingSend) {
				retryBackoff.reset();
				pendingSend = false;
			}

			if (retryFuture != null) {
				retryFuture.cancel(false);
			}
		}

		// The task is configured and started outside the queue lock.
		if (sendTask != null)
		{
			sendTask.setGenerationListener(generationListener);
			sendTask.setAttachmentsProvider(attachmentsProvider);
			sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	// it is expected that this procedure is called form synchronized(generations) block only
	private void cleanupExcessBundles()
	{
		// when too many generations are still being formed or uploaded,
		// the first ones in GenerationComparator order beyond the limit are moved to Cleanup.
		final int saveMaxCount = 2;

		// For example, a max report count of 10 gives 5 and a count of 3 gives max(2, 1) = 2.
		final int dropMaxCount = Math.max(saveMaxCount, JalvibexCore.getInstance().getReportConfig().getMaxReportCount() / 2);

		int generationToDropCount = 0;
		for (GenerationInfo generation : generations) {
			if (generation.BundleState == GenerationInfo.State.FormBundle ||
					generation.BundleState == GenerationInfo.State.CreateIssue ||
					generation.BundleState == GenerationInfo.State.UploadBundle) {

				generationToDropCount++;
			}
		}

		generationToDropCount -= dropMaxCount;

		// With a limit of 5 and 7 entries in FormBundle, CreateIssue or UploadBundle, the first 2
		// in sorted order go to Cleanup. Sorting covers all entries, so entries in other states
		// can be among them.
		if (generationToDropCount > 0) {
			ArrayList<GenerationInfo> sortedGenerations = new ArrayList<>(generations);
			Collections.sort(sortedGenerations, GenerationInfo.GenerationComparator);
			for (int i = 0; i < generationToDropCount; ++i) {
				sortedGenerations.get(i).BundleState = GenerationInfo.State.Cleanup;
			}
		}
	}

	/**
	 * Called once after loading; it does not persist the change.
	 */
	private void resetSaveDataGenerations()
	{
		synchronized (generations)
		{
			for (GenerationInfo generationInfo : generations)
			{
				if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
					generationInfo.BundleState = GenerationInfo.State.Cleanup;
				}
			}
		}
	}

	/**
	 * True when any entry is outside SaveData; an empty list gives false.
	 */
	private boolean hasSendableGenerations(List<GenerationInfo> generations)
	{
		for(GenerationInfo generationInfo : generations)
		{
			if (generationInfo.BundleState != GenerationInfo.State.SaveData)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first entry with that number, or null.
	 */
	private GenerationInfo findGeneration(List<GenerationInfo> generations, int generation)
	{
		for (int i = 0; i < generations.size(); ++i)
		{
			if (generations.get(i).Generation == generation)
			{
				return generations.get(i);
			}
		}

		return null;
	}

	/**
	 * Counts a failure for the queued entry matching the reported generation and may move it to
	 * Cleanup, then persists the queue. It returns true only if the entry exists and is still not
	 * in Cleanup.
	 */
	private boolean updateGenerationsOnError2(GenerationInfo errorGenerationInfo, SendBundleInfo errorSendBundleInfo,
	                                          Throwable error)
	{
		boolean saveGenerations = false;

		synchronized (generations)
		{
			Logger.error(TAG, "Send bundle failed for generation " + errorGenerationInfo.Generation, error);

			GenerationInfo generationInfo = findGeneration(generations, errorGenerationInfo.Generation);
			if (generationInfo == null)
			{
				Logger.warn(TAG, "Generation info " + errorGenerationInfo +
						" not found in updateGenerationsOnError() method.");
				return false;
			}
			else
			{
				saveGenerations = true;
			}

			// Removing and re-adding moves the entry to the end of the list.
			generations.remove(generationInfo);

			if (errorGenerationInfo.BundleState == GenerationInfo.State.FormBundle) {
				// only OOM errors while forming a bundle are retried
				if (!ExceptionUtils.hasSpecificException(error, OutOfMemoryError.class)) {
					generationInfo.BundleState = GenerationInfo.State.Cleanup;
					saveGenerations = false;
				} else {
					int maxFormBundleErrorCount = JalvibexCore.getInstance().getReportConfig().getMaxFormBundleErrorCount();
					// For example, a limit of 3 becomes 15, and the 15th failed formation moves
					// the generation to Cleanup.
					if (isOutOfMemoryCrash(errorSendBundleInfo, error)) {
						// the reported error is an OOM itself, so allow more attempts
						maxFormBundleErrorCount *= 5;
					}
					generationInfo.FormBundleErrorCount++;
					if (generationInfo.FormBundleErrorCount >= maxFormBundleErrorCount) {
						generationInfo.BundleState = GenerationInfo.State.Cleanup;
						saveGenerations = false;
					}
				}
			}
			else
			{
				generationInfo.SendErrorCount++;

				int maxUploadBundleErrorCount = JalvibexCore.getInstance().getReportConfig().getMaxSendErrorCount();

				// The larger of the reported and queued counts is used. With a limit of 10, a
				// SaveData failure gives up at 2 (10 / 5) and others at 10.
				int maxErrorCount = Math.max(errorGenerationInfo.SendErrorCount, generationInfo.SendErrorCount);
				// generations failing while saving data get a fifth of the allowed attempts
				if (errorGenerationInfo.BundleState == GenerationInfo.State.SaveData && maxErrorCount >= maxUploadBundleErrorCount / 5)
				{
					generationInfo.BundleState = GenerationInfo.State.Cleanup;
					saveGenerations = false;
				}

				if (maxErrorCount >= maxUploadBundleErrorCount)
				{
					generationInfo.BundleState = GenerationInfo.State.Cleanup;
					saveGenerations = false;
				}
			}

			generations.add(generationInfo);

			savedGenerations.clear();
			savedGenerations.addAll(generations);
			JalvibexCore.getInstance().getResourceStore().setGenerationsToSend(savedGenerations);
		}

		return saveGenerations;
	}

	/**
	 * The screenshot store writes the bundle first; the state moves to FormBundle only after that
	 * succeeds, and the listener persists it.
	 */
	private void formBundle(SendBundleInfo bundleInfo, GenerationInfo generationInfo) throws IOException {
		JalvibexCore.getInstance().getScreenshotStore().saveBundle(generationInfo.Generation, bundleInfo);
		generationInfo.BundleState = GenerationInfo.State.FormBundle;
		generationListener.onGenerationChanged(generationInfo);
	}

	/**
	 * Shared by addBundle and the backoff retry; it always starts the send from the main thread.
	 */
	private final Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			MainThreadExecutor.post(new Runnable() {
				@Override
				public void run() {
					try {
						sendBundles(true);
					} catch (Exception | OutOfMemoryError e) {
						Logger.error(TAG, "Failed to start sending bundle.", e);
					}
				}
			});
		}
	};

	/**
	 * True only for Error bundles with crash info where both the failure and the reported
	 * exception contain an OutOfMemoryError.
	 */
	private static boolean isOutOfMemoryCrash(SendBundleInfo errorSendBundleInfo, Throwable error) {
		if (errorSendBundleInfo != null && errorSendBundleInfo.CrashInfo != null
				&& errorSendBundleInfo.Type == IssueType.Error) {

			return ExceptionUtils.hasSpecificException(error, OutOfMemoryError.class) &&
					ExceptionUtils.hasSpecificException(errorSendBundleInfo.CrashInfo.exception, OutOfMemoryError.class);
		}
		return false;
	}

	/**
	 * Hands formBundle to MainThreadExecutor.runWithRetry with fixed retry parameters and this
	 * class's log tag.
	 */
	private void formBundleWithRetry(final SendBundleInfo sendBundleInfo, final GenerationInfo generationInfo) {
		MainThreadExecutor.runWithRetry(new MainThreadExecutor.Action() {
			@Override
			public void perform() throws Exception {
				formBundle(sendBundleInfo, generationInfo);
			}
		}, 100, 10, TAG);
	}
}
