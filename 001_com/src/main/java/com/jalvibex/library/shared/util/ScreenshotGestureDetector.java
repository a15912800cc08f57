/*
 * Detects screenshots through two routes that end in the same place. On API 34+ with
 * DETECT_SCREEN_CAPTURE, an Activity.ScreenCaptureCallback is kept registered on the tracked top
 * activity. Independently, a MediaStore image ContentObserver on the aux handler inspects the
 * newest row of each change. Both call onScreenCaptureDetected, which is gated by enabled,
 * debounced for 2000 ms and runs the added Runnables under a static lock. setEnabled drives
 * everything: it toggles the observer and moves the activity registration as the top activity
 * changes.
 */
package com.jalvibex.library.shared.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public final class ScreenshotGestureDetector {
    private static final String TAG = "ScreenshotGestureDetector";
    /**
     * Static, so every detector instance shares it; it guards the callbacks list and the debounce
     * timestamp.
     */
    private static final Object LOCK = new Object();

    private static final long SCREEN_CAPTURE_DEBOUNCE_MS = 2000;

    /**
     * Long.MIN_VALUE marks that no capture has been handled yet; isWithinDebounce tests for it
     * before subtracting.
     */
    private long lastCaptureElapsedMs = Long.MIN_VALUE;

    /**
     * All field initializers, including enabled = false and the explicit null fields, run before
     * this body. So the callback assigned here is not overwritten, and the observer starts in the
     * not-observing state.
     */
    public ScreenshotGestureDetector() {
        initScreenCaptureCallback();
        initScreenshotObserver();
    }

    /**
     * Clears the recorded activity only if it is this one, so a later register call for the same
     * activity is not skipped by the identity check. It then returns quietly below API 34, without
     * a callback or without DETECT_SCREEN_CAPTURE. IllegalStateException is swallowed, and other
     * failures are logged.
     */
    private void unregisterScreenCaptureDetection(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity == registeredActivity.get()) {
            registeredActivity = new WeakReference<>(null);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }

        Activity.ScreenCaptureCallback currentCallback = screenCaptureCallback;
        if (currentCallback == null) {
            return;
        }

        if (!canDetectScreenCapture(activity.getApplication())) {
            return;
        }

        try {
            activity.unregisterScreenCaptureCallback(currentCallback);
        } catch (IllegalStateException ignored) { } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to unregister screen capture callback", t);
        }
    }

    /**
     * For each change, reads the newest row of the changed URI and decides whether it is a
     * screenshot. lastPath holds the last row seen, so repeated notifications that yield the same
     * row are reported once. resetPending, set after a failed query, makes the next successful
     * query only record its row without reporting it. registered tracks whether the observer is
     * currently attached to the resolver.
     */
    private abstract static class ScreenshotObserver extends ContentObserver {
        private final Context context;
        private boolean resetPending = false;
        private String lastPath;
        private boolean observing;
        private boolean registered;

        public ScreenshotObserver(Handler handler, Context context) {
            super(handler);
            // Observing starts true, but nothing is attached until setObserving runs; the outer
            // class calls it with enabled right after construction.
            observing = true;
            registered = false;
            this.context = context;
        }

        private void updateRegistration() {
            if (observing) {
                registerObserver();
                return;
            }

            unregisterObserver();
        }

        /**
         * Without media read permission it returns with registered still false, so a later
         * setObserving(true) tries again. The registered flag makes repeated calls no-ops.
         */
        private void registerObserver() {
            if (registered) {
                return;
            }

            try {
                if (!hasMediaReadPermission(context)) {
                    return;
                }

                ContentResolver resolver = context.getContentResolver();
                if (resolver == null) {
                    return;
                }

                // true for notifyForDescendants, so changes to individual image URIs below the
                // collection are delivered as well.
                resolver.registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        true,
                        this
                );

                registered = true;
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to register content observer", t);
            }
        }

        private void unregisterObserver() {
            if (!registered) {
                return;
            }

            try {
                ContentResolver resolver = context.getContentResolver();
                if (resolver == null) {
                    return;
                }

                resolver.unregisterContentObserver(this);
                registered = false;
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to unregister content observer", t);
            }
        }

        /**
         * Used before API 29: reads the DATA column of the last row. That path counts as a
         * screenshot when isScreenshotFile accepts it or containsScreenshotCharacters matches.
         */
        private boolean queryLegacyPath(Uri uri) {
            boolean screenCaptureDetected = false;
            try (Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[] {MediaStore.Images.ImageColumns.DATA},
                    null,
                    null,
                    null
                    )) {
                if (cursor != null && cursor.moveToLast()) {
                    @SuppressLint("Range") String path =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    // Skipped after a failed query or when the path equals the one seen last;
                    // lastPath and resetPending are updated either way.
                    if (!resetPending && (lastPath == null || !lastPath.equals(path))) {
                        if (ScreenshotObserver.isScreenshotFile(path)) {
                            screenCaptureDetected = true;
                        } else if (containsScreenshotCharacters(path)) {
                            screenCaptureDetected = true;
                        }
                    }
                    lastPath = path;
                    resetPending = false;
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to query content resolver", t);
                // Any failure while querying or reading the row lands here, and detection is held
                // back for the next successful query.
                resetPending = true;
            }
            return screenCaptureDetected;
        }

        /**
         * Used on API 29 and above: combines RELATIVE_PATH with DISPLAY_NAME and also reads the
         * bucket name. The bucket name is read only when getColumnIndex finds its column, and is
         * otherwise null.
         */
        private boolean queryScopedPath(Uri uri) {
            boolean screenCaptureDetected = false;
            try (Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[] {
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.RELATIVE_PATH,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    },
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToLast()) {
                    @SuppressLint("Range") String displayName =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    @SuppressLint("Range") String relativePath =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
                    @SuppressLint("Range") String bucketDisplayName =
                            cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) >= 0
                                    ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                                    : null;
                    // When FilenameUtils.concat returns null, the two parts are joined with
                    // File.separator, so path is not null from here on.
                    String path = FilenameUtils.concat(relativePath, displayName);
                    if (path == null) {
                        path = relativePath + File.separator + displayName;
                    }

                    if (!resetPending && (lastPath == null || !lastPath.equals(path))) {
                        if (isScreenshotEntry(path, displayName, bucketDisplayName)) {
                            screenCaptureDetected = true;
                        }
                    }
                    lastPath = path;
                    resetPending = false;
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to query content resolver", t);
                resetPending = true;
            }
            return screenCaptureDetected;
        }

        /**
         * Accepts an entry when any of four tests passes. Example: display name
         * "Screenshot_01.png" in bucket "Camera" passes by isScreenshotDisplayName alone, and
         * bucket "Screenshots" passes by isScreenshotBucket whatever the file is called.
         */
        static boolean isScreenshotEntry(String combinedPath, String displayName, String bucketDisplayName) {
            return isScreenshotFile(combinedPath)
                    || isScreenshotBucket(bucketDisplayName)
                    || isScreenshotDisplayName(displayName)
                    || containsScreenshotCharacters(combinedPath);
        }

        private static boolean isScreenshotBucket(String bucketDisplayName) {
            // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is, so the
            // "screenshot" comparisons behave alike everywhere.
            return bucketDisplayName != null
                    && bucketDisplayName.toLowerCase(Locale.ENGLISH).contains("screenshot");
        }

        private static boolean isScreenshotDisplayName(String displayName) {
            return displayName != null
                    && displayName.toLowerCase(Locale.ENGLISH).startsWith("screenshot");
        }

        private static boolean containsScreenshotCharacters(String path) {
            // Matches either of two fixed escaped character sequences anywhere in the path.
            return path != null && (path.contains("\u622A\u5C4F") || path.contains("\u622A\u56FE"));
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
         * Stores the flag, then attaches or detaches to match it. Calling again with the same
         * value does nothing more because of the registered flag.
         */
        public void setObserving(boolean observing) {
            this.observing = observing;
            updateRegistration();
        }

        /**
         * The lowercased path must contain "screenshot". For a file that exists, it must be
         * modified within 5 * TimeUtils.MILLISECONDS_IN_SECOND ms; a ".pending" path then passes
         * without being read, and a file under four bytes fails. Otherwise the header must match
         * PNG or JPEG. For a path not found on disk, such as a scoped relative path, ".pending" or
         * "screenshots/screenshot" decides.
         */
        static boolean isScreenshotFile(String filePath)
        {
            if (filePath == null) {
                return false;
            }

            String lowerPath = filePath.toLowerCase(Locale.ENGLISH);
            if (lowerPath.contains("screenshot")) {
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.lastModified() < System.currentTimeMillis() - 5 * TimeUtils.MILLISECONDS_IN_SECOND) {
                        return false;
                    }

                    if (lowerPath.contains(".pending")) {
                        return true;
                    }

                    // Anything shorter cannot hold the four header bytes compared below, so it is
                    // rejected before reading.
                    if (file.length() < 4) {
                        return false;
                    }

                    try {
                        // A null result or any exception while reading counts as not a screenshot.
                        byte[] magicNumber = FileUtils.readBytesFromFile(file, 4);
                        if (magicNumber == null) {
                            return false;
                        }

                        // PNG signature
                        if (magicNumber[0] == (byte) 0x89 &&
                                magicNumber[1] == (byte) 0x50 &&
                                magicNumber[2] == (byte) 0x4E &&
                                magicNumber[3] == (byte) 0x47) {
                            return true;
                        }

                        // JPEG signature
                        if (magicNumber[0] == (byte) 0xFF &&
                                magicNumber[1] == (byte) 0xD8 &&
                                magicNumber[2] == (byte) 0xFF) {
                            return true;
                        }

                        return false;
                    } catch (Exception exc) {
                        JalvibexLogger.e(TAG, "Failed to read file header from possible screenshot file: " + filePath, exc);
                        return false;
                    }
                } else {
                    if (lowerPath.contains(".pending")) {
                        return true;
                    }

                    return lowerPath.contains("screenshots/screenshot");
                }
            }

            return false;
        }

        /**
         * Runs on the handler given to the constructor. It ignores notifications while observing
         * is false, chooses the scoped or legacy query by API level, and reports through
         * onScreenshotTaken only on a positive result.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (!observing) {
                return;
            }

            boolean screenCaptureDetected = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                screenCaptureDetected = queryScopedPath(uri);
            } else {
                screenCaptureDetected = queryLegacyPath(uri);
            }

            if (screenCaptureDetected) {
                onScreenshotTaken();
            }
        }

        /**
         * Implemented by the outer class to forward into onScreenCaptureDetected.
         */
        protected abstract void onScreenshotTaken();
    }
    /**
     * Non-null only when initScreenCaptureCallback found API 34+ and DETECT_SCREEN_CAPTURE. While
     * it is null, setEnabled skips all activity registration, and only the observer detects.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback = null;
    private ScreenshotObserver screenshotObserver = null;

    /**
     * Checks the process-wide context from JalvibexContextProvider and returns true when a
     * callback exists afterwards.
     */
    private boolean initScreenCaptureCallback() {
        if (!canDetectScreenCapture(JalvibexContextProvider.getContext())) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (screenCaptureCallback == null) {
                screenCaptureCallback = this::onScreenCaptureDetected;
            }
            return true;
        }

        return false;
    }

    private void initScreenshotObserver() {
        if (screenshotObserver == null) {
            Context context = JalvibexContextProvider.getContext();
            Handler handler = JalvibexHandlers.getAux();
            screenshotObserver = new ScreenshotObserver(handler, context) {
                @Override
                protected void onScreenshotTaken() {
                    ScreenshotGestureDetector.this.onScreenCaptureDetected();
                }
            };
            // enabled is still false during construction, so this leaves the observer unregistered
            // until setEnabled(true).
            screenshotObserver.setObserving(enabled);
        }
    }

    /**
     * Raw list of Runnable instances, guarded by LOCK.
     */
    private final ArrayList callbacks = new ArrayList();

    private volatile boolean enabled = false;
    /**
     * A weak reference, so the detector does not keep an activity from being collected; get() may
     * return null.
     */
    private volatile WeakReference registeredActivity = new WeakReference(null);

    /**
     * Both routes end here: the activity callback on the main executor, and the observer on the
     * aux handler. Callbacks run on the calling thread while LOCK is held, so addCallback,
     * removeCallback and removeAllCallbacks wait until they finish.
     */
    private void onScreenCaptureDetected() {
        if (!enabled) {
            return;
        }

        synchronized (ScreenshotGestureDetector.LOCK) {
            final long nowElapsedMs = SystemClock.elapsedRealtime();
            // Example: last capture at 10000 ms, now 11500: suppressed. Now 12000: 2000 is not
            // below 2000, so the callbacks run and 12000 is stored. A capture reported by both
            // routes within 2000 ms therefore runs the callbacks once.
            if (isWithinDebounce(lastCaptureElapsedMs, nowElapsedMs)) {
                return;
            }
            lastCaptureElapsedMs = nowElapsedMs;

            for (int i = 0; i < callbacks.size(); ++i) {
                // A throwing callback is logged, and the remaining callbacks still run.
                Runnable callback = (Runnable) callbacks.get(i);

                try {
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    JalvibexLogger.e(TAG, "Failed to execute screen capture callback", e);
                }
            }
        }
    }

    /**
     * Without the sentinel test, now minus Long.MIN_VALUE would overflow to a negative number and
     * suppress the very first capture.
     */
    static boolean isWithinDebounce(long lastCaptureElapsedMs, long nowElapsedMs) {
        return lastCaptureElapsedMs != Long.MIN_VALUE
                && nowElapsedMs - lastCaptureElapsedMs < SCREEN_CAPTURE_DEBOUNCE_MS;
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }

        // Below API 23 no runtime check is made and the permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int result = context.checkPermission(permission, Process.myPid(), Process.myUid());

        return result == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean canDetectScreenCapture(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        if (context == null) {
            return false;
        }

        return hasPermission(context, Manifest.permission.DETECT_SCREEN_CAPTURE);
    }

    /**
     * API 33 and above check READ_MEDIA_IMAGES; older versions check READ_EXTERNAL_STORAGE.
     */
    private static boolean hasMediaReadPermission(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        }

        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Acts only when the flag actually changes. It prefers the tracker's top activity and falls
     * back to the recorded one. The observer follows the flag in every case, while activity
     * registration and the listener are touched only when a capture callback exists.
     */
    public ScreenshotGestureDetector setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;

            Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity();
            if (activity == null) {
                activity = (Activity) registeredActivity.get();
            }

            if(screenshotObserver != null) {
                screenshotObserver.setObserving(enabled);
            }

            if (screenCaptureCallback != null) {
                if (enabled) {
                    // Registers on the current activity first, then listens, so later top-activity
                    // switches move the registration.
                    registerScreenCaptureDetection(activity);
                    JalvibexTrackerActivity.getInstance().addTopActivityChangeListener(topActivityChangeListener);
                } else {
                    // Removing the listener first keeps a top-activity change from registering
                    // again after the unregister below.
                    JalvibexTrackerActivity.getInstance().removeTopActivityChangeListener(topActivityChangeListener);
                    unregisterScreenCaptureDetection((Activity) registeredActivity.get());
                }
            }
        }
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Records the activity, or null for a non-activity context, even while disabled. It returns at
     * once when that same value is already recorded. The callback is registered on the activity's
     * main executor only when enabled, the callback exists, the activity is not finishing, and API
     * 34+ with DETECT_SCREEN_CAPTURE holds.
     */
    @SuppressLint("MissingPermission")
    public void registerScreenCaptureDetection(@Nullable final Context context) {
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (registeredActivity.get() == activity) {
            return;
        }
        registeredActivity = new WeakReference(activity);

        if (activity == null) {
            return;
        }

        if (!enabled) {
            return;
        }

        final Activity.ScreenCaptureCallback currentCaptureCallback = screenCaptureCallback;
        if (currentCaptureCallback != null && !activity.isFinishing()) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && canDetectScreenCapture(activity.getApplication())) {
                try {
                    activity.registerScreenCaptureCallback(activity.getMainExecutor(), currentCaptureCallback);
                } catch (Exception e) {
                    JalvibexLogger.e(TAG, "Failed to register screen capture callback", e);
                }
            }
        }
    }

    /**
     * Moves the registration from the previous top activity to the new one; added only while
     * enabled with a capture callback.
     */
    private final JalvibexTrackerActivity.TopActivityChangeListener topActivityChangeListener = (displayId, activity, previousActivity) -> {
        unregisterScreenCaptureDetection(previousActivity);
        registerScreenCaptureDetection(activity);
    };

    /**
     * Null is ignored. The same Runnable added twice is stored twice and runs twice per capture.
     */
    public ScreenshotGestureDetector addCallback(@Nullable Runnable screenCaptureCallback) {
        if (screenCaptureCallback != null) {
            synchronized (LOCK) {
                callbacks.add(screenCaptureCallback);
            }
        }
        return this;
    }

    /**
     * ArrayList.remove takes out only the first matching entry, so a Runnable added twice needs
     * two calls.
     */
    public ScreenshotGestureDetector removeCallback(@Nullable Runnable screenCaptureCallback) {
        if (screenCaptureCallback != null) {
            synchronized (LOCK) {
                callbacks.remove(screenCaptureCallback);
            }
        }
        return this;
    }

    public ScreenshotGestureDetector removeAllCallbacks() {
        synchronized (LOCK) {
            callbacks.clear();
        }
        return this;
    }
}
