/*
 * Detects screenshots and runs every registered Runnable when one is seen. On API 34 and above,
 * when DETECT_SCREEN_CAPTURE is granted, one Activity screen capture callback is registered on the
 * current activity and moved along as ActivityTracker reports activity changes. Below API 34, a
 * ContentObserver watches MediaStore external images and judges the newest row by its path, age
 * and file header. Both paths end in notifyCallbacks, which drops events while disabled. On API
 * 34+ without the permission, neither path is set up.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;

import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ScreenshotDetector {
    /**
     * Volatile so that the unlocked first check in getInstance never sees a partly built detector.
     */
    private static volatile ScreenshotDetector instance = null;
    private static final Object LOCK = new Object();

    private static final String TAG = "r2";

    /**
     * Non-null only on API 34+ with the capture permission; every registration branch tests it to
     * choose the activity-callback path.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback = null;
    /**
     * Created only below API 34, so it and screenCaptureCallback are never both set.
     */
    private ScreenshotObserver observer = null;
    /**
     * Holds Runnables guarded by LOCK; duplicates are kept and each copy runs once per event.
     */
    private final ArrayList callbacks = new ArrayList();
    /**
     * Starts false, so nothing fires until setEnabled(true).
     */
    private volatile boolean enabled = false;
    /**
     * Weak so a stored activity can still be collected after it is destroyed.
     */
    private volatile WeakReference currentActivity = new WeakReference<Activity>(null);

    /**
     * Detaching first matters: it resets currentActivity when prev is the stored one, so
     * attachActivity does not return early.
     */
    private final ActivityTracker.ActivityChangeListener activityListener = (tracker, activity, prev) -> {
        detachActivity(prev);
        attachActivity(activity);
    };

    public static ScreenshotDetector getInstance() {
        if (instance == null) {
            synchronized(LOCK) {
                if (instance == null) {
                    instance = new ScreenshotDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to the content observer only when the capture callback cannot be set up.
     */
    private ScreenshotDetector() {
        if (!initScreenCaptureCallback()) {
            setupContentObserver();
        }
    }

    /**
     * Unregisters without checking that this activity was registered; any exception from the
     * platform call is logged, not thrown.
     */
    private void detachActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity == currentActivity.get()) {
            currentActivity = new WeakReference<Activity>(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallback != null) {
            if (hasCaptureDetectionPermission(activity.getApplication())) {
                try {
                    activity.unregisterScreenCaptureCallback(screenCaptureCallback);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to unregister screen capture callback", ex);
                }
            }
        }
    }

    /**
     * The method reference is stored once, so the object later unregistered is the same one that
     * was registered.
     */
    private boolean initScreenCaptureCallback() {
        Context ctx = AppContextProvider.getApplication();
        if (!hasCaptureDetectionPermission(ctx)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (screenCaptureCallback == null) {
                screenCaptureCallback = this::notifyCallbacks;
            }
            return true;
        }
        return false;
    }

    private void setupContentObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return; // No need for content observer
        }

        if (observer == null) {
            final Application ctx = AppContextProvider.getApplication();
            // The observer's onChange runs on this handler's thread, so its MediaStore queries and
            // file reads run there.
            final Handler handler = ThreadHelper.newHandler("BGSScreenshotObserverThread");
            final ScreenshotObserver screenshotObserver = new ScreenshotObserver(handler, ctx) {
                @Override
                protected void onScreenshot() {
                    notifyCallbacks();
                }
            };

            observer = screenshotObserver;

            // The observer starts with its own flag true; this syncs it with the detector. While
            // disabled, this only calls unregister, which returns at once because nothing is
            // registered yet.
            screenshotObserver.setEnabled(enabled);
        }
    }

    /**
     * Runs on the activity's main executor for capture callbacks, or on the observer's handler
     * thread otherwise. Each callback's exception is logged so the rest still run.
     */
    private void notifyCallbacks() {
        if (!enabled) {
            return;
        }

        synchronized(LOCK) {
            for (int index = 0; index < callbacks.size(); index++) {
                final Runnable callback = (Runnable) callbacks.get(index);
                if (callback != null) {
                    try {
                        callback.run();
                    } catch (Exception ex) {
                        Logger.logError(TAG, "Failed to execute screen capture callback", ex);
                    }
                }
            }
        }
    }

    private static boolean hasPermission(final Context context, final String permission) {
        if (context == null || permission == null) {
            return false;
        }
        // Below API 23 this always reports granted without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasCaptureDetectionPermission(Context context) {
        // Returning false here is what sends the constructor to the content observer below API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        if (context == null) {
            return false;
        }

        return hasPermission(context, "android.permission.DETECT_SCREEN_CAPTURE");
    }

    private static boolean hasStoragePermission(final Context context) {
        if (context == null) {
            return false;
        }

        // Only API 33 checks READ_MEDIA_IMAGES; every other level checks READ_EXTERNAL_STORAGE. If
        // the check fails, the observer stays unregistered.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            if (hasPermission(context, "android.permission.READ_MEDIA_IMAGES")) {
                return true;
            }
        } else {
            if (hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                return true;
            }
        }

        return false;
    }

    public ScreenshotDetector setEnabled(final boolean enabled) {
        // Repeating the current state does nothing.
        if (enabled == this.enabled) {
            return this;
        }

        this.enabled = enabled;

        // Falls back to the last attached activity when the tracker reports no top activity.
        Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
        if (currentActivity == null) {
            currentActivity = (Activity) this.currentActivity.get();
        }

        if (observer != null) {
            observer.setEnabled(enabled);
        }

        if (screenCaptureCallback != null) {
            if (enabled) {
                // Detach then attach forces a fresh registration; attachActivity alone would skip
                // an activity that is already current.
                detachActivity(currentActivity);
                attachActivity(currentActivity);
                ActivityTracker.getInstance().addActivityListener(activityListener);
            } else {
                // The callback stays registered on the activity; its events are dropped by
                // notifyCallbacks because enabled is now false.
                ActivityTracker.getInstance().removeActivityListener(activityListener);
            }
        }

        return this;
    }

    /**
     * Records the activity even when it is null or the detector is disabled, so a later
     * setEnabled(true) can fall back to it. Finishing activities are recorded but not registered.
     */
    public void attachActivity(final Activity activity) {
        if (currentActivity.get() == activity) {
            return;
        }

        currentActivity = new WeakReference<>(activity);
        if (activity == null) {
            return;
        }
        if (!enabled) {
            return;
        }

        if (screenCaptureCallback != null) {
            if (!activity.isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (hasCaptureDetectionPermission(activity.getApplication())) {
                        try {
                            activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
                        } catch (Exception ex) {
                            Logger.logError(TAG, "Failed to register screen capture callback", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null runner is ignored, so no null entry is ever added here.
     */
    public ScreenshotDetector addCallback(Runnable runner) {
        if (runner == null) {
            return this;
        }

        synchronized(LOCK) {
            callbacks.add(runner);
        }

        return this;
    }

    public ScreenshotDetector clearCallbacks() {
        synchronized (LOCK) {
            callbacks.clear();
        }

        return this;
    }

    /**
     * Registration follows its enabled flag through setEnabled. The newest image row is checked on
     * each change, and onScreenshot is called when it looks like a new screenshot.
     */
    private static abstract class ScreenshotObserver extends ContentObserver {
        private final Context context;
        /**
         * Path of the newest row at the last successful query; a repeat of it is not reported
         * twice.
         */
        private String lastPath;
        /**
         * Set after a failed query. The next successful query then only records lastPath and
         * reports nothing.
         */
        private boolean failed = false;
        private boolean enabled = true;
        private boolean registered = false;

        public ScreenshotObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        /**
         * Only calls super; detection happens in the overload that takes a Uri.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

        }

        private void dispatchChange() {
            if (enabled) {
                register();
            } else {
                unregister();
            }
        }

        /**
         * Without storage permission, registered stays false, so a later setEnabled(true) tries
         * again.
         */
        private void register() {
            if (registered) {
                return;
            }

            try {
                if (hasStoragePermission(context)) {
                    final ContentResolver resolver = context.getContentResolver();
                    if (resolver != null) {
                        // Descendant notifications are on, so changes to single image URIs under
                        // the collection arrive here.
                        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
                        registered = true;
                    }
                }
            } catch (Throwable error) {
                Logger.logError(TAG, "Failed to register content observer", error);
            }
        }

        private void unregister() {
            if (!registered) {
                return;
            }

            try {
                final ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    resolver.unregisterContentObserver(this);
                    registered = false;
                }
            } catch (Throwable error) {
                Logger.logError(TAG, "Failed to unregister content observer", error);
            }
        }

        /**
         * Reads the DATA column of the cursor's last row. For example, two changes reporting the
         * same path fire at most once, because the second matches lastPath.
         */
        private boolean checkMediaUri(Uri uri) {
            boolean result = false;

            try (Cursor cur = context.getContentResolver().query(uri, new String[] {
                    MediaStore.Images.ImageColumns.DATA
            }, null, null, null)) {
                if (cur != null) {
                    if (cur.moveToLast()) {
                        final String path = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        if (!failed && (lastPath == null || !lastPath.equals(path))) {
                            result = isScreenshotPath(path);
                        }
                        lastPath = path;
                        failed = false;
                    }
                }
            } catch (Throwable error) {
                Logger.logError(TAG, "Failed to query content resolver", error);
                failed = true;
            }
            return result;
        }

        /**
         * Builds the path from RELATIVE_PATH and DISPLAY_NAME, so it is relative and File may not
         * find it on disk.
         */
        private boolean checkScopedUri(Uri uri) {
            boolean result = false;
            try (Cursor cur = context.getContentResolver().query(uri, new String[] {
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH
            }, null, null, null)) {
                if (cur != null) {
                    if (cur.moveToLast()) {
                        final String name = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                        final String folder = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                        String path = PathUtils.concat(folder, name);
                        // If PathUtils.concat returns null, the parts are joined directly, e.g.
                        // "Pictures/Screenshots" and "a.png" give "Pictures/Screenshots/a.png".
                        if (path == null) {
                            path = folder + File.separator + name;
                        }
                        if (!failed && (lastPath == null || !lastPath.equals(path))) {
                            result = isScreenshotPath(path);
                        }
                        lastPath = path;
                        failed = false;
                    }
                }
            } catch (Throwable error) {
                Logger.logError(TAG, "Failed to query content resolver", error);
                failed = true;
            }
            return result;
        }

        /**
         * A path must contain "screenshot" in any case. If a file exists there, it must be
         * modified in the last 5000 ms and carry a ".pending" name or a PNG or JPEG header. If no
         * file exists, only the name counts: "Pictures/Screenshots/Screenshot_1.png" passes,
         * "Pictures/Screenshots/a.png" does not.
         */
        private boolean isScreenshotPath(final String path) {
            if (path == null) {
                return false;
            }

            final String lowerPath = path.toLowerCase();
            if (!lowerPath.contains("screenshot")) {
                return false;
            }
            final File file = new File(path);
            if (file.exists()) {
                // For example, a file modified 6000 ms ago is below maxTime and rejected.
                final long maxTime = System.currentTimeMillis() - 5000;
                if (file.lastModified() < maxTime) {
                    return false;
                }

                if (lowerPath.contains(".pending")) {
                    return true;
                }

                // Files shorter than four bytes fall through to false.
                if (file.length() >= 4) {
                    try {
                        final byte[] data = FastFileUtils.readBytes(file, 4);
                        if (data == null) {
                            return false;
                        }

                        // PNG signature
                        if (data[0] == (byte) 0x89) {
                            if (data[1] == 0x50) {
                                if (data[2] == 0x4e) {
                                    if (data[3] == 0x47) {
                                        return true;
                                    }
                                }
                            }
                            // A first byte that matches PNG but later bytes that do not is
                            // rejected outright rather than tried as JPEG.
                            return false;
                        } else if (data[0] != (byte)0xff) {
                            return false;
                        }

                        // JPEG signature
                        if (data[1] != (byte)0xd8) {
                            return false;
                        }

                        // Only three header bytes are compared for JPEG; the fourth is ignored.
                        if (data[2] == (byte)0xff) {
                            return true;
                        }
                        return false;
                    } catch (Exception ex) {
                        // A read failure is logged and the path is rejected.
                        Logger.logError(TAG, "Failed to read file header from possible screenshot file: " + path, ex);
                    }
                }

                return false;
            }

            if (lowerPath.contains(".pending")) {
                return true;
            }

            return lowerPath.contains("screenshots/screenshot");
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Registers or unregisters right away, so callers need no separate start call.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;

            dispatchChange();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (!enabled) {
                return;
            }

            boolean result;
            // Chooses the query from the API level: scoped columns on API 29 and above, DATA
            // before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = checkScopedUri(uri);
            } else {
                result = checkMediaUri(uri);
            }

            if (result) {
                onScreenshot();
            }
        }

        protected abstract void onScreenshot();
    }
}
