/*
 * Runs a permission step between the app and ScreenCaptureController. It first asks for
 * WRITE_EXTERNAL_STORAGE and then, when the starting intent asks for video, opens the system
 * screen capture dialog. Outcomes reach the controller through onActivityResult with a code: 1000
 * with the grant data, 1001 from onStop after a cancelled or empty result, and 1003 when no
 * capture will follow. The activity finishes itself on each path, with no transition animation.
 */
package com.jalvibex.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.screencapture.ScreenCaptureController;
import com.jalvibex.library.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RequestPermissionsActivity extends Activity {

    private static final String sLogTag = RequestPermissionsActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;
    /**
     * Shared by the storage permission request and the screen capture dialog; onActivityResult
     * handles only results that carry it.
     */
    private static final int REQUEST_CODE = 100;
    private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";

    /**
     * Read from the intent extra on each onCreate; once the storage step ends, it decides between
     * opening the capture dialog and reporting that no capture will follow.
     */
    private boolean mRequestVideoRecording;

    /**
     * Media projection is added in Android 5.0
     */
    private MediaProjectionManager mProjectionManager;

    /**
     * Result code is returned from the activity
     */
    private Integer mResultCode;

    /**
     * User permission for this application
     */
    private Intent mResultIntent;

    /**
     * The boolean extra decides whether the screen capture dialog follows the storage permission
     * step.
     */
    public static Intent getIntent(Activity activity, boolean requestVideoRecording) {
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);
        return intent;
    }

    public static boolean isPermissionGranted(String permission) {
        return isPermissionGranted(AppContextProvider.getApplication(), permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Below Android 6 permissions are granted at install, so true is returned without
        // checking; from Android 6 on, a null context counts as not granted.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            if (context == null) {
                return false;
            }

            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /*
     *********
     * LIFECYCLE METHODS
     *********
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ActivityWatcher tracker = JalvibexCore.getInstance().getLifecycleInfo();
            // An ignored activity class or an uninitialised core ends the activity at once,
            // without telling the controller.
            if (tracker == null || tracker.isIgnored(RequestPermissionsActivity.class)) {
                if(tracker == null) {
                    Logger.warn(sLogTag, "JalvibexEnvironment is not initialized: " + JalvibexCore.getInstance().getInitStatus());
                }
                finish();
                return;
            }

            mRequestVideoRecording = getIntent().getBooleanExtra(EXTRA_VIDEO_RECORDING, false);
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Only the first creation starts the permission step. After recreation, the earlier
            // request is still pending and its result reaches onRequestPermissionsResult (or, once
            // the capture dialog is started, onActivityResult). A granted permission goes on at once.
            if (savedInstanceState == null) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // An already granted permission skips the system prompt: the result handler is
                // called directly with a granted result, so both cases continue along one path.
                if (isPermissionGranted(this, permissions[0])) {
                    onRequestPermissionsResult(REQUEST_CODE, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
                } else {
                    requestPermissions(permissions, REQUEST_CODE);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(sLogTag, "ScreenCapture.onCreate() method failed", e);
            informListenerWithoutScreenCapture();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A grant arrives with data; a cancel or missing data falls to the else branch, whose
            // result onStop reports after finish.
            if (resultCode != Activity.RESULT_CANCELED && data != null) {
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScreenCaptureController.getInstance().onActivityResult(1000, data, false);
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.error(sLogTag, "Failed to notify ScreenCapture.", e);
                        }
                    }
                });
            } else {
                // Kept for onStop, which sends them with code 1001 once the activity stops after
                // finish.
                mResultCode = resultCode;
                mResultIntent = data;
                JalvibexCore core = JalvibexCore.getInstance();
                // A cancelled dialog is saved as a denial only when the settings ask for it; later
                // runs then skip the dialog with NoVideoReason.UserDisabled.
                if (core.getSettings().isRememberUserDecisionForScreenCapture() && resultCode == Activity.RESULT_CANCELED) {
                    core.getPreferences().setScreenCapturePermissionGranted(false);
                }
            }
        }

        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mResultCode != null) {
                // Passes whether the tracker counts zero activities at the moment this activity
                // stops.
                boolean isPausedImmediately = JalvibexCore.getInstance().getLifecycleInfo().getActivityCount() == 0;
                ScreenCaptureController.getInstance().onActivityResult(1001, mResultIntent, isPausedImmediately);
            }
        } catch (Exception | OutOfMemoryError e) {
            informListenerWithoutScreenCapture();
            Logger.error(sLogTag, "ScreenCapture.onStop() method failed", e);
        }

        // Cleared after each stop, so a later stop of the same instance does not report the result
        // a second time.
        mResultCode = null;
        mResultIntent = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // An empty grantResults array throws here and lands in the catch, which reports that
            // no capture will follow and finishes.
            boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(isGranted) {
                Logger.info(sLogTag, "Permission: " + permissions[0] + " was " + grantResults[0]);
            } else {
                Logger.warn(sLogTag, "User didn't grant WRITE_EXTERNAL_STORAGE permission.");
            }

            // Listeners resume with the grant outcome before the video decision, and that decision
            // does not depend on it, so a denied storage permission still lets a requested screen
            // capture go ahead.
            JalvibexInternal.getInstance().resumeListeners(isGranted);

            if(mRequestVideoRecording) {
                startScreenCaptureActivityOrFinish();
            } else {
                informListenerWithoutScreenCapture();
                finish();
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(sLogTag, "ScreenCapture.onRequestPermissionsResult() method failed", e);
            informListenerWithoutScreenCapture();
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources remove the closing transition.
        overridePendingTransition(0, 0);
    }

    /*
     *********
     * PRIVATE METHODS
     *********
     */
    private void startScreenCaptureActivityOrFinish() {
        // From Android 10 the FOREGROUND_SERVICE permission is checked against the application
        // context, and without it no capture dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isPermissionGranted(Manifest.permission.FOREGROUND_SERVICE)) {
            informListenerWithoutScreenCapture();
            finish();
            return;
        }

        NoVideoReason noVideoReason = null;

        JalvibexCore core = JalvibexCore.getInstance();
        // A saved denial is checked before the dialog is tried; a failed start means the device
        // has no activity for the capture intent.
        if (core.getSettings().isRememberUserDecisionForScreenCapture() && !core.getPreferences().isScreenCapturePermissionGranted()) {
            noVideoReason = NoVideoReason.UserDisabled;
        } else if (!safeStartScreenCaptureActivity()) {
            noVideoReason = NoVideoReason.MediaProjectionUnsupported;
        }

        if (noVideoReason != null) {
            core.setNoVideoReason(noVideoReason);

            informListenerWithoutScreenCapture();
            finish();
        }
    }

    private boolean safeStartScreenCaptureActivity() {
        try {
            // On success this activity stays open until onActivityResult brings the dialog's
            // answer.
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (ActivityNotFoundException exception) {
            return false;
        }

        return true;
    }

    private void informListenerWithoutScreenCapture() {
        try {
            // 1003 (unsupported) with null data is the signal to the controller that no capture
            // will follow.
            ScreenCaptureController.getInstance().onActivityResult(1003, null, false);
        } catch (Exception e) {
            Logger.error(sLogTag, "ScreenCapture.informListenerWithoutScreenCapture() method failed", e);
        }
    }
}
