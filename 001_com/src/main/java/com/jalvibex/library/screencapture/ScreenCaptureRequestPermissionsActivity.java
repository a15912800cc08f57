/*
 * Invisible step that asks the user for screen capture permission and passes the outcome to the
 * registered ScreenCaptureController as a result code. onCreate checks that the SDK is launched
 * and the activity watcher is ready. On a fresh start with the video request, it then either
 * reports a remembered refusal or launches the system capture prompt. onActivityResult delivers a
 * grant with its data as 1000 on the main thread, or 1001 on refusal, and always finishes. Until a
 * grant arrives, onStop reports 1001 along with whether the app is going to the background.
 */
package com.jalvibex.library.screencapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jalvibex.library.ActivityWatcher;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.data.NoVideoReason;

import java.lang.ref.WeakReference;

public final class ScreenCaptureRequestPermissionsActivity extends Activity {

    private final static String sLogTag = ScreenCaptureRequestPermissionsActivity.class.getSimpleName();

    private final static boolean sIsVerbose = false;

    private final static int REQUEST_MEDIA_PROJECTION_CODE = 100;
    private final static String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";
    /**
     * Static and weak, so the service can reach the controller without keeping it alive. It stays
     * null until setMediaProjectionHandler receives a non-null value.
     */
    private static WeakReference<ScreenCaptureController> sMediaProjectionHandlerRef;

    // Stays true until the screen capture permission is granted in onActivityResult.
    private boolean mCaptureIntentFailed = true;

    public static Intent getIntent(final Activity activity, final boolean requestVideoRecording) {
        final Intent intent = new Intent(activity, ScreenCaptureRequestPermissionsActivity.class);
        intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);
        return intent;
    }

    /**
     * A null argument is ignored, so the previous controller stays registered.
     */
    static void setMediaProjectionHandler(@Nullable final ScreenCaptureController mediaProjectionHandler) {
        if (mediaProjectionHandler != null) {
            sMediaProjectionHandlerRef = new WeakReference<>(mediaProjectionHandler);
        }
    }

    @Nullable
    static ScreenCaptureController getMediaProjectionHandler() {
        // Called from ScreenCaptureMediaProjectionService onStartCommand
        return sMediaProjectionHandlerRef != null ? sMediaProjectionHandlerRef.get() : null;
    }

    private void startScreenCaptureActivityOrFinish() {
        NoVideoReason noVideoReason = null;

        final JalvibexCore jalvibexCore = JalvibexCore.getInstance();
        // The prefs flag is cleared in onActivityResult when the user cancels while the decision
        // is remembered. After that, the prompt is skipped and 1001 is reported straight away.
        if (jalvibexCore.getSettings().isRememberUserDecisionForScreenCapture() && !jalvibexCore.getPreferences().isScreenCapturePermissionGranted()) {
            JalvibexLog.logInfoAndReport(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.UserDisabled", true);
            noVideoReason = NoVideoReason.UserDisabled;
        } else if (!safeStartScreenCaptureActivity()) {
            JalvibexLog.logInfoAndReport(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.MediaProjectionUnsupported", true);
            noVideoReason = NoVideoReason.MediaProjectionUnsupported;
        }

        // UserDisabled maps to 1001 and MediaProjectionUnsupported to 1003, and either one
        // finishes the activity. A launched prompt keeps the activity open for onActivityResult.
        if (noVideoReason != null) {
            jalvibexCore.setNoVideoReason(noVideoReason);

            final int resultCode = noVideoReason == NoVideoReason.UserDisabled ? 1001 : 1003;
            informListenerWithoutScreenCapture(resultCode, false);

            finish();
        }
    }

    private boolean safeStartScreenCaptureActivity() {
        try {
            final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Android 14 and later build the intent with a config for the default display, while
            // earlier versions use the plain intent.
            final Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ?
                    mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) :
                    mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, REQUEST_MEDIA_PROJECTION_CODE);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }

        return false;
    }

    private void informListenerWithoutScreenCapture(final int resultCode, final boolean isAppGoingToBackground) {
        final ScreenCaptureController mediaProjectionHandler = getMediaProjectionHandler();

        // Exceptions from the controller are logged rather than rethrown, so finishing and onStop
        // still go ahead.
        if (mediaProjectionHandler != null) {
            try {
                mediaProjectionHandler.onActivityResult(resultCode, null, isAppGoingToBackground);
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "ScreenCapture.informListenerWithoutScreenCapture() method failed", e);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!JalvibexInternalAdapter.isLaunched()) {
            // Started while the SDK is not launched, e.g. restored by the system after the process was killed.
            JalvibexInternalAdapter.markRestoredAfterKill(getApplication());
            finish();
            return;
        }

        try {
            final ActivityWatcher activityWatcher = JalvibexCore.getInstance().getLifecycleInfo();
            if (activityWatcher == null || activityWatcher.isIgnored(ScreenCaptureRequestPermissionsActivity.class)) {
                // The activity watcher is not ready or ignores this activity
                if (activityWatcher == null) {
                    JalvibexLog.logWarning(sLogTag, "JalvibexEnvironment is not initialized: " + JalvibexCore.getInstance().getInitStatus());
                }
                finish();
                return;
            }

            final boolean requestVideoRecording = getIntent().getBooleanExtra(EXTRA_VIDEO_RECORDING, false);
            if (savedInstanceState == null && requestVideoRecording) {
                startScreenCaptureActivityOrFinish();
            } else {
                // A recreated activity or one started without the video request does nothing.
                finish();
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any failure here, OutOfMemoryError included, is reported as 1003 before the activity
            // finishes.
            JalvibexLog.logError(sLogTag, "ScreenCaptureRequestPermissionsActivity.onCreate() method failed", e);
            informListenerWithoutScreenCapture(1003, false);
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION_CODE) {
            // RESULT_OK with null data counts as a refusal and reports 1001. The remembered
            // preference, however, is cleared only on an explicit cancel.
            if (resultCode == RESULT_CANCELED || data == null) {
                final JalvibexCore core = JalvibexCore.getInstance();
                if (core.getSettings().isRememberUserDecisionForScreenCapture() && resultCode == RESULT_CANCELED) {
                    core.getPreferences().setScreenCapturePermissionGranted(false);
                }

                final ScreenCaptureController mediaProjectionHandler = getMediaProjectionHandler();
                if (mediaProjectionHandler != null) {
                    mediaProjectionHandler.onActivityResult(1001, null, false);
                }
            } else if (resultCode == RESULT_OK) {
                // Cleared before posting, so onStop, which follows finish, does not report 1001
                // for a granted request.
                mCaptureIntentFailed = false;
                // The grant is delivered on the main thread. The controller is looked up again
                // inside the task, so a controller that has been collected by then gets nothing.
                ThreadUtils.runOnMainThread(() -> {
                    final ScreenCaptureController mediaProjectionHandler = getMediaProjectionHandler();
                    if (mediaProjectionHandler != null) {
                        try {
                            mediaProjectionHandler.onActivityResult(1000, data, false);
                        } catch (Exception | OutOfMemoryError e) {
                            JalvibexLog.logError(sLogTag, "Failed to notify ScreenCapture.", e);
                        }
                    }
                });
            }
        }
        // Finishes for every request code, including ones this activity did not start.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        boolean isAppGoingToBackground = false;

        final ActivityWatcher activityWatcher = JalvibexCore.getInstance().getLifecycleInfo();
        // With no activities left, the app is treated as going to the background, and that is
        // passed along with the report.
        if (activityWatcher.getActivityCount() == 0) {
            isAppGoingToBackground = true;
        }

        try {
            // Stays set unless a grant arrived, so a refusal or an abandoned prompt reports 1001
            // here.
            if (mCaptureIntentFailed) {
                informListenerWithoutScreenCapture(1001, isAppGoingToBackground);
            }
        } catch (Exception | OutOfMemoryError e) {
            // A failure while reporting is itself reported as 1003.
            informListenerWithoutScreenCapture(1003, isAppGoingToBackground);
            JalvibexLog.logError(sLogTag, "ScreenCaptureRequestPermissionsActivity.onStop() method failed", e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the closing animation for each finish, including those in onCreate and
        // onActivityResult.
        overridePendingTransition(0, 0);
    }
}
