/*
 * Activity that asks the user for screen-capture permission through MediaProjectionManager and
 * reports the outcome to the handler held in a static weak reference. onCreate opens the system
 * dialog only on a fresh creation with the video-recording extra. onActivityResult maps cancel or
 * OK to result codes and may store the user's decision. onStop reports a skip as long as no grant
 * has arrived. A stored refusal can bypass the dialog entirely. finish is overridden so that every
 * exit has no animation.
 */
package com.jalvibex.library.capture.providers.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;

import java.lang.ref.WeakReference;

public final class ScreenCaptureRequestPermissionsActivity extends Activity 
{ 
	private final static String TAG = "ScreenCaptureRequestPermissionsActivity";
	private final static boolean sIsVerbose = false;

	private static final int  REQUEST_MEDIA_PROJECTION_CODE  = 100;
	private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";
	
	/**
	 * Weak so that this class does not keep the handler alive. get returns null once the handler
	 * is collected.
	 */
	private static WeakReference<MediaProjectionHandler> sMediaProjectionHandlerRef;

	/**
	 * Starts true, and only RESULT_OK clears it. Any onStop before a grant therefore reports
	 * SKIP_THIS_SESSION.
	 */
	private boolean mCaptureIntentFailed = true;

	public static Intent getIntent(@NonNull Activity activity, boolean requestVideoRecording)
	{
		Intent intent = new Intent(activity, ScreenCaptureRequestPermissionsActivity.class);
		intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);
		return intent;
	}

	static void setMediaProjectionHandler(@Nullable MediaProjectionHandler handler)
	{
		// A null handler is ignored, so the previously registered handler stays in place.
		if (handler != null)
			sMediaProjectionHandlerRef = new WeakReference<>(handler);
	}
	
	@Nullable
	static MediaProjectionHandler getMediaProjectionHandler()
	{
		return sMediaProjectionHandlerRef != null ? sMediaProjectionHandlerRef.get() : null;
	}

	/**
	 * Either opens the system dialog and waits for onActivityResult, or reports a reason and
	 * finishes. A stored refusal becomes UserDisabled and is reported as SKIP_THIS_SESSION. A
	 * failed launch becomes MediaProjectionUnsupported and is reported as NO_CAPTURE.
	 */
	private void startScreenCaptureActivityOrFinish() 
	{
		NoVideoReason noVideoReason = null;
		MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
		UserDecisionStore userDecisionStore = UserDecisionStore.getInstance();

		// Only a stored refusal skips the dialog. A stored grant still shows it, so the system can
		// issue fresh result data.
		if (isRememberUserDecisionEnabled(mediaProjectionHandler) && userDecisionStore.hasUserDecision() && !userDecisionStore.isUserDecisionGranted())
		{
			JalvibexLogger.i(TAG, "startScreenCaptureActivityOrFinish: NoVideoReason.UserDisabled");
			noVideoReason = NoVideoReason.UserDisabled;
		}
		else if (!safeStartScreenCaptureActivity())
		{
			JalvibexLogger.i(TAG, "startScreenCaptureActivityOrFinish: NoVideoReason.MediaProjectionUnsupported");
			noVideoReason = NoVideoReason.MediaProjectionUnsupported;
		}

		if (noVideoReason != null)
		{
			if (mediaProjectionHandler != null)
				mediaProjectionHandler.setNoVideoReason(noVideoReason);

			informListenerWithoutScreenCapture(noVideoReason == NoVideoReason.UserDisabled ?
					/*SKIP_THIS_SESSION*/1001 : /*NO_CAPTURE*/1003, false);
			finish();
		}
	}
	
	private boolean safeStartScreenCaptureActivity()
	{
		try
		{
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			Intent screenCaptureActivityIntent;

			// From API 34 the intent is built with a config for the default display.
			if (Build.VERSION.SDK_INT >= 34)
			{
				MediaProjectionConfig opts = MediaProjectionConfig.createConfigForDefaultDisplay();
				screenCaptureActivityIntent = mediaProjectionManager.createScreenCaptureIntent(opts);
			}
			else
			{
				//noinspection deprecation
				screenCaptureActivityIntent = mediaProjectionManager.createScreenCaptureIntent();
			}

			startActivityForResult(screenCaptureActivityIntent, REQUEST_MEDIA_PROJECTION_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
		catch (Throwable e)
		{
			JalvibexLogger.e(TAG, "Failed to start screen capture activity", e);
			return false;
		}

		return true;
	}

	/**
	 * Defaults to true when there is no handler, no settings, or reading the settings throws.
	 * Remembering is on unless the settings explicitly turn it off.
	 */
	private static boolean isRememberUserDecisionEnabled(@Nullable MediaProjectionHandler mediaProjectionHandler)
	{
		if (mediaProjectionHandler == null)
			return true;

		try
		{
			MediaProjectionSettings settings = mediaProjectionHandler.getSettings();
			return settings != null ? settings.fullscreenRememberUserDecision : true;
		}
		catch (Throwable e)
		{
			JalvibexLogger.e(TAG, "Failed to read fullscreenRememberUserDecision", e);
			return true;
		}
	}

	/**
	 * Stores the decision only while remembering is enabled. Store errors are logged rather than
	 * thrown.
	 */
	private static void persistUserDecision(boolean consented)
	{
		MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
		if (!isRememberUserDecisionEnabled(mediaProjectionHandler))
			return;

		try
		{
			UserDecisionStore.getInstance()
				.setHasUserDecision(true)
				.setUserDecisionGranted(consented);
		}
		catch (Throwable e)
		{
			JalvibexLogger.e(TAG, "Failed to persist MediaProjection user decision", e);
		}
	}
	
	/**
	 * Catches exceptions from the handler so the activity can still finish.
	 */
	private void informListenerWithoutScreenCapture(int reason, boolean goingToBackground)
	{
		final MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
		if (mediaProjectionHandler == null)
			return;

		try 
		{
			mediaProjectionHandler.onPermissionResult(reason, null, goingToBackground);
		} 
		catch (Exception e) 
		{
			JalvibexLogger.e(TAG, "ScreenCapture.informListenerWithoutScreenCapture() method failed", e);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try
		{
			JalvibexTrackerActivity tracker = JalvibexTrackerActivity.getInstance();
			boolean isActivityStarted = tracker.isActivityStarted(ScreenCaptureRequestPermissionsActivity.class);
			// When the tracker reports this activity as already started, the activity finishes
			// without telling the handler anything.
			if (isActivityStarted)
			{
				finish();
				return; 
			}

			Intent intent = getIntent();
			final boolean requestVideoRecording = intent.getBooleanExtra(EXTRA_VIDEO_RECORDING, false);

			// A fresh creation without the video extra falls through to finish and reports
			// nothing.
			if (savedInstanceState == null)
			{
				if (requestVideoRecording)
				{
					startScreenCaptureActivityOrFinish();
					return;
				}
			}
			else
			{
				// informs that we are skipping this session
				informListenerWithoutScreenCapture(/*SKIP_THIS_SESSION*/1001, false);
			}

			finish();
		}
		catch (Exception | OutOfMemoryError e)
		{
			JalvibexLogger.e(TAG, "ScreenCaptureRequestPermissionsActivity.onCreate() method failed", e);
			// OutOfMemoryError is caught too, so the handler still gets NO_CAPTURE and the
			// activity closes.
			informListenerWithoutScreenCapture(/*NO_CAPTURE*/1003, false);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of the screen capture permission dialog
		if (requestCode == REQUEST_MEDIA_PROJECTION_CODE)
		{
			// Cancel, or OK without data, counts as a refusal and is stored as one.
			if(resultCode == RESULT_CANCELED || data == null)
			{
				persistUserDecision(false);
				MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
				if(mediaProjectionHandler != null)
				{
					try
					{
						mediaProjectionHandler.onPermissionResult(/*SKIP_THIS_SESSION*/1001, null, /*goingToBackground*/false);
					}
					catch (Exception | OutOfMemoryError e) 
					{
						JalvibexLogger.e(TAG, "Failed to notify ScreenCapture.", e);
					}
				}
			}
			else if(resultCode == RESULT_OK)
			{
				// Cleared before notifying, so the onStop that follows finish does not also report
				// a skip.
				mCaptureIntentFailed = false;
				persistUserDecision(true);
				MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
				if(mediaProjectionHandler != null)
				{
					try
					{
						mediaProjectionHandler.onPermissionResult(/*GOT_PERMISSION*/1000, data, /*goingToBackground*/false);
					}
					catch (Exception | OutOfMemoryError e) 
					{
						JalvibexLogger.e(TAG, "Failed to notify ScreenCapture.", e);
					}
				}
			}
		}

		// Finishes for every request code, not only the capture request.
		finish();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The activity counts as going to the background when no tracked activity is resumed.
		final boolean goingToBackground = !JalvibexTrackerActivity.getInstance().hasResumedActivities();
		try
		{
			if (mCaptureIntentFailed)
			{
				informListenerWithoutScreenCapture(/*SKIP_THIS_SESSION*/1001, goingToBackground);
			}
		}
		catch (Exception | OutOfMemoryError e)
		{
			informListenerWithoutScreenCapture(/*NO_CAPTURE*/1003, goingToBackground);
			JalvibexLogger.e(TAG, "ScreenCaptureRequestPermissionsActivity.onStop() method failed", e);
		}
	}

	@Override
	public void finish() 
	{
		super.finish();
		// Removes the close animation for every finish path.
		overridePendingTransition(0, 0);
	}
}
