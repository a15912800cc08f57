/*
 * Detects screen captures in two ways and runs the registered Runnables once for each capture. On
 * API 34+ with DETECT_SCREEN_CAPTURE granted, a platform ScreenCaptureCallback is registered on
 * the current activity and moved along as ActivityTracker reports activity changes. Separately, a
 * ContentObserver watches MediaStore images and treats new rows that look like screenshots as
 * captures. Both paths lead into onScreenCaptured, which drops events while disabled and debounces
 * them under the shared LOCK; setEnabled turns both paths on or off.
 */
package com.jalvibex.library;

import android.Manifest;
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
import android.os.SystemClock;
import android.provider.MediaStore;

import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public final class ScreenCaptureDetector {
    private static final String TAG = "r2";

    /**
     * Captures less than this apart count as one, so a capture reported by both the platform
     * callback and the media observer runs the callbacks once.
     */
    private static final long CAPTURE_DEBOUNCE_INTERVAL_MS = 2_000L;
    /**
     * Guards singleton creation as well as callbacks and lastCallbackTime.
     */
    private static final Object LOCK = new Object();

    private static volatile ScreenCaptureDetector INSTANCE;

    /**
     * Long.MIN_VALUE means no capture yet; isWithinDebounce checks for it because now minus
     * MIN_VALUE would overflow.
     */
    private long lastCallbackTime = Long.MIN_VALUE;
    /**
     * Stays null unless the platform callback is usable, and every platform register or unregister
     * step is skipped while it is null.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback = null;
    private ScreenshotObserver screenshotObserver = null;

    private final ArrayList<Runnable> callbacks = new ArrayList<>();

    private volatile boolean enabled = false;
    /**
     * Held weakly so this process-wide singleton does not keep a finished activity reachable.
     */
    private volatile WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Added only while enabled; on each switch it first takes the callback off the old activity,
     * then registers it on the new one.
     */
    private final ActivityTracker.ActivityChangeListener activityListener = (tracker, newActivity, oldActivity) -> {
        unregisterCaptureCallback(oldActivity);

        setActivity(newActivity);
    };


    /**
     * Both paths are prepared here, but nothing is registered yet because enabled starts false.
     */
    private ScreenCaptureDetector() {
        initCaptureCallback();
        initScreenshotObserver();
    }

    /**
     * Double-checked locking; INSTANCE is volatile so other threads see a fully constructed
     * detector.
     */
    public static ScreenCaptureDetector getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new ScreenCaptureDetector();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Clears activityRef only when it points at this activity, so unregistering an older activity
     * does not drop the newer one. Unregister failures are logged, not thrown.
     */
    private void unregisterCaptureCallback(final Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity == activityRef.get()) {
            activityRef = new WeakReference<>(null);
        }

        if (Build.VERSION.SDK_INT >= 34 && screenCaptureCallback != null) {
            if (hasScreenCaptureDetectionPermission(activity.getApplication())) {
                try {
                    activity.unregisterScreenCaptureCallback(screenCaptureCallback);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to unregister screen capture callback", ex);
                }
            }
        }
    }

    /**
     * Creates the method-reference callback once. It returns true only on API 34+ when the
     * permission is held, because the permission check already fails below API 34.
     */
    private boolean initCaptureCallback() {
        if (!hasScreenCaptureDetectionPermission(AppContextProvider.getApplication())) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 34) {
            if (screenCaptureCallback == null) {
                screenCaptureCallback = this::onScreenCaptured;
            }

            return true;
        }

        return false;
    }

    /**
     * onChange is delivered through the handler from ThreadHelper.newHandler, so the MediaStore
     * queries in it run there rather than on the caller's thread.
     */
    private void initScreenshotObserver() {
        if (screenshotObserver == null) {
            final Application application = AppContextProvider.getApplication();
            final LooperHandler executor = ThreadHelper.newHandler("BGSScreenshotObserverThread");

            screenshotObserver = new ScreenshotObserver(executor, application) {
                @Override
                protected void onScreenshotDetected() {
                    onScreenCaptured();
                }
            };

            // With enabled still false this only sets observing; the observer is not registered.
            screenshotObserver.setObserving(enabled);
        }
    }

    /**
     * Reached from the platform callback on the activity's main executor and from the observer's
     * handler, so shared state is touched only under LOCK.
     */
    private void onScreenCaptured() {
        if (!enabled) {
            return;
        }

        synchronized (LOCK) {
            final long now = SystemClock.elapsedRealtime();

            // Ignore repeated notifications for the same capture
            if (isWithinDebounce(lastCallbackTime, now)) {
                return;
            }

            lastCallbackTime = now;

            // An index loop lets a callback call addCallback or clearCallbacks during the pass
            // without an iteration error, since the lock is reentrant. Each failure is logged so
            // later callbacks still run.
            for (int i = 0; i < callbacks.size(); i++) {
                Runnable runnable = callbacks.get(i);

                if (runnable != null) {
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        Logger.logError(TAG, "Failed to execute screen capture callback", ex);
                    }
                }
            }
        }
    }

    /**
     * Example: last 10_000 and now 11_500 gives 1_500 < 2_000, so the capture is ignored; now
     * 12_000 gives 2_000, which is not less, so it fires.
     */
    static boolean isWithinDebounce(long lastCallbackTime, long now) {
        return lastCallbackTime != Long.MIN_VALUE
                && now - lastCallbackTime < CAPTURE_DEBOUNCE_INTERVAL_MS;
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }

        // Checks the grant for this process's own pid and uid.
        return (context.checkPermission(permission,
                    android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean hasScreenCaptureDetectionPermission(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        if (context == null) {
            return false;
        }

        return ScreenCaptureDetector.hasPermission(context, Manifest.permission.DETECT_SCREEN_CAPTURE);
    }

    /**
     * API 33+ needs READ_MEDIA_IMAGES and older versions need READ_EXTERNAL_STORAGE. Without it
     * the observer never registers.
     */
    private static boolean hasMediaReadPermission(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Does nothing when the flag is unchanged. The tracker's top activity is preferred, and the
     * stored one is the fallback.
     */
    public ScreenCaptureDetector setEnabled(final boolean enabled) {
        if (enabled != this.enabled) {
            // Set before setActivity runs below, since setActivity registers nothing while
            // disabled.
            this.enabled = enabled;

            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity == null) {
                activity = activityRef.get();
            }

            final ScreenshotObserver screenshotObserver = this.screenshotObserver;
            if (screenshotObserver != null) {
                screenshotObserver.setObserving(enabled);
            }

            if (screenCaptureCallback != null) {
                if (enabled) {
                    // Unregistering first clears activityRef when it holds this activity, so
                    // setActivity does not return early on its same-activity check and does
                    // register. When disabling, only the listener is removed; onScreenCaptured
                    // then drops events because enabled is false.
                    unregisterCaptureCallback(activity);
                    setActivity(activity);

                    ActivityTracker.getInstance().addActivityListener(activityListener);
                } else {
                    ActivityTracker.getInstance().removeActivityListener(activityListener);
                }
            }
        }

        return this;
    }

    /**
     * Returns early for the same activity. The reference is stored even while disabled, so a later
     * setEnabled(true) can fall back to it. Nothing is registered for a null, finishing or
     * disabled case.
     */
    public void setActivity(Activity activity) {
        if (activityRef.get() == activity) {
            return;
        }

        activityRef = new WeakReference<>(activity);

        if (activity == null) {
            return;
        }

        if (!enabled) {
            return;
        }

        if (screenCaptureCallback == null || activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 34) {
            if (hasScreenCaptureDetectionPermission(activity.getApplication())) {
                try {
                    // The activity's main executor makes the platform callback run on the main
                    // thread.
                    activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to register screen capture callback", ex);
                }
            }
        }
    }

    /**
     * Null is ignored; adding the same Runnable twice makes it run twice per capture.
     */
    public ScreenCaptureDetector addCallback(final Runnable callback) {
        if (callback != null) {
            synchronized (LOCK) {
                callbacks.add(callback);
            }
        }

        return this;
    }

    public ScreenCaptureDetector clearCallbacks() {
        synchronized (LOCK) {
            callbacks.clear();
        }

        return this;
    }

    /**
     * observing starts true, but setObserving syncs it right after creation.
     */
    private static abstract class ScreenshotObserver extends ContentObserver {
        private final Context context;

        private boolean observing = true;
        /**
         * Prevents a second registration and makes unregister a no-op when nothing was registered.
         */
        private boolean registered = false;
        /**
         * The path of the newest row last seen; repeat notifications for the same row are not
         * reported again.
         */
        private String lastPath;
        /**
         * Set after a failed query. The next successful query records its path but reports
         * nothing.
         */
        private boolean retryPending = false;

        public ScreenshotObserver(Handler handler, final Context context) {
            super(handler);

            this.context = context;
        }

        private void updateRegistration() {
            if (observing) {
                register();
            } else {
                unregister();
            }
        }

        /**
         * Missing media permission leaves registered false, so a later setObserving(true) tries
         * again. Descendants are observed so per-image URIs notify too.
         */
        private void register() {
            if (registered) {
                return;
            }

            try {
                if (!hasMediaReadPermission(context)) {
                    return;
                }

                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
                    registered = true;
                }
            } catch (Throwable ex) {
                Logger.logError(TAG, "Failed to register content observer", ex);
            }
        }

        private void unregister() {
            if (!registered) {
                return;
            }

            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.unregisterContentObserver(this);
                    registered = false;
                }
            } catch (Throwable ex) {
                Logger.logError(TAG, "Failed to unregister content observer", ex);
            }
        }

        /**
         * Before API 29 this reads the DATA path of the last row of the notified uri. lastPath is
         * updated whether or not a screenshot was found.
         */
        private boolean checkLegacyUri(Uri uri) {
            boolean result = false;

            try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
                if (cursor == null) {
                    return false;
                }

                if (cursor.moveToLast()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    if (!retryPending &&
                            (lastPath == null || !lastPath.equals(path)) &&
                            (isScreenshotFile(path) || hasLocalizedScreenshotName(path))) {
                        result = true;
                    }

                    lastPath = path;
                    retryPending = false;
                }
            } catch (Throwable ex) {
                Logger.logError(TAG, "Failed to query content resolver", ex);

                retryPending = true;
            }

            return result;
        }

        /**
         * From API 29 the path is rebuilt from RELATIVE_PATH and DISPLAY_NAME instead of DATA. The
         * bucket column is read only when the cursor has it.
         */
        private boolean checkMediaStoreUri(Uri uri) {
            boolean result = false;

            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            }, null, null, null)) {

                if (cursor == null) {
                    return false;
                }

                if (cursor.moveToLast()) {
                    final String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    final String relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));

                    final int bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    final String bucketName;
                    if (bucketNameColumnIndex >= 0) {
                        bucketName = cursor.getString(bucketNameColumnIndex);
                    } else {
                        bucketName = null;
                    }

                    String path = PathUtils.concat(relativePath, displayName);

                    if (path == null) {
                        // Fallback join, e.g. "Pictures/Screenshots/" and "a.png" give
                        // "Pictures/Screenshots//a.png" on a "/" separator, which still contains
                        // "screenshot".
                        path = relativePath + File.separator + displayName;
                    }

                    if (!retryPending && (lastPath == null || !lastPath.equals(path))) {
                        result = isScreenshot(path, displayName, bucketName);
                    }

                    lastPath = path;
                    retryPending = false;
                }
            } catch (Throwable ex) {
                Logger.logError(TAG, "Failed to query content resolver", ex);

                retryPending = true;
            }

            return result;
        }

        protected abstract void onScreenshotDetected();

        /**
         * Any one of the four tests is enough. For example, a display name "Screenshot_1.jpg"
         * matches even when the file checks fail.
         */
        static boolean isScreenshot(String path, String displayName, String bucketName) {
            return isScreenshotFile(path)
                    || nameContainsScreenshot(bucketName)
                    || nameStartsWithScreenshot(displayName)
                    || hasLocalizedScreenshotName(path);
        }

        private static boolean nameContainsScreenshot(final String name) {
            return name != null && name.toLowerCase(Locale.ENGLISH).contains("screenshot");
        }

        private static boolean nameStartsWithScreenshot(final String name) {
            return name != null && name.toLowerCase(Locale.ENGLISH).startsWith("screenshot");
        }

        /**
         * Matches either of the two fixed non-English terms; no case folding is applied.
         */
        private static boolean hasLocalizedScreenshotName(final String path) {
            return path != null && (path.contains("截屏") || path.contains("截图"));
        }

        /**
         * The path must contain "screenshot" in any case. A missing file passes only when the path
         * has ".pending" or "screenshots/screenshot". An existing file passes only if it was
         * modified within 5 s and then is pending or starts with a PNG or JPEG header.
         */
        static boolean isScreenshotFile(final String path) {
            if (path == null) {
                return false;
            }

            final String lowerCasePath = path.toLowerCase(Locale.ENGLISH);

            if (!lowerCasePath.contains("screenshot")) {
                return false;
            }

            final File file = new File(path);

            if (!file.exists()) {
                if (lowerCasePath.contains(".pending")) {
                    return true;
                }

                return lowerCasePath.contains("screenshots/screenshot");
            }

            // Example: a file modified 6_000 ms ago is older than now minus 5_000, so it is
            // rejected.
            if (file.lastModified() < (System.currentTimeMillis() - 5_000L)) {
                return false;
            }

            if (lowerCasePath.contains(".pending")) {
                return true;
            }

            if (file.length() < 4) {
                return false;
            }

            try {
                final byte[] data = FastFileUtils.readBytes(file, 4);

                // Accept only PNG or JPEG file signatures
                if (data != null) {
                    if (data[0] == (byte) 0x89
                            && data[1] == (byte) 0x50
                            && data[2] == (byte) 0x4E
                            && data[3] == (byte) 0x47) {
                        return true;
                    } else if (data[0] != (byte) 0xFF) {
                        return false;
                    } else if (data[1] != (byte) 0xD8) {
                        return false;
                    } else if (data[2] == (byte) 0xFF) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                Logger.logError(TAG, "Failed to read file header from possible screenshot file: " + path, ex);
            }

            return false;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        /**
         * The flag is set before registration changes, so onChange ignores events once turned off
         * even if unregister fails.
         */
        public void setObserving(final boolean observing) {
            this.observing = observing;

            updateRegistration();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (!observing) {
                return;
            }

            final boolean result;

            // API 29+ reads MediaStore columns, and older versions read the DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = checkMediaStoreUri(uri);
            } else {
                result = checkLegacyUri(uri);
            }

            if (result) {
                onScreenshotDetected();
            }
        }
    }
}
