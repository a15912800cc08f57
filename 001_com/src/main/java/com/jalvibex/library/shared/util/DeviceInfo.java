/*
 * Gathers facts about the device for the library: hardware class, identifiers, GPU strings, CPU
 * and RAM figures, foldable postures, root status and a rough performance tier. Many of these
 * values are cached in two places: in static fields for the life of the process, and in the
 * "device" preferences store so later launches can reuse them. Each public static method returns a
 * cached value or computes one from platform APIs or /sys files, reaching the platform through
 * getContext and getPackageManager. getDeviceTier combines isLowRamDevice, getTotalRamMb and
 * getMaxCpuFreqMhz, and isFoldableDevice falls back to getDisplayFeatures. Most failures are
 * caught and become null, empty, false, 0 or -1 results instead of exceptions.
 */
package com.jalvibex.library.shared.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.preferences.Preferences;
import com.jalvibex.library.shared.util.root.RootChecker;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class DeviceInfo {
    private abstract static class DeviceIdentifiers {
        /**
         * Process-wide copy of the identifier array; once it is set, getIdentifiers returns it
         * without reading storage again.
         */
        private static String[] cachedIdentifiers;

        /**
         * Always returns the ids in the fixed order androidId, gsfId, mediaDrmId. On first use the
         * stored "identifiers" entry is read; if it is missing, each lookup runs, nulls become "",
         * and the ';'-joined string is saved. For example, ids "a1", null and "f9" are stored as
         * "a1;;f9" and later split back into three elements, with an empty middle one.
         */
        static String[] getIdentifiers() {
            if (cachedIdentifiers != null) {
                return cachedIdentifiers;
            }

            Preferences prefs = getPreferences();
            String cache = prefs.getString("identifiers", null);
            // An empty or missing entry counts as absent. Three empty ids join to ";;", which is
            // not empty, so that value is kept and reused rather than looked up again.
            if (StringUtils.isNullOrEmpty(cache)) {
                String androidId = StringUtils.nullToEmpty(getAndroidId());
                String gsfId = StringUtils.nullToEmpty(getGsfAndroidId());
                String mediaDrmId = StringUtils.nullToEmpty(getMediaDrmId());

                cachedIdentifiers = new String[] { androidId, gsfId, mediaDrmId };
                prefs.put("identifiers", String.join(";", cachedIdentifiers));
            } else {
                // The limit of 3 keeps trailing empty strings, so ";;" splits into three empty
                // elements. A plain split would drop them. A stored value with fewer separators
                // yields a shorter array.
                cachedIdentifiers = cache.split(";", 3);
            }

            return cachedIdentifiers;
        }

        /**
         * Reads the secure-settings ANDROID_ID; returns null when no context is available.
         */
        private static String getAndroidId() {
            Context context = getContext();
            if (context == null) {
                return null;
            }

            ContentResolver cr = context.getContentResolver();
            return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        }

        /**
         * Opens a MediaDrm session for the UUID built from the two constants, reads its
         * device-unique-id bytes and returns their SHA-256 digest as hex. Any failure gives null.
         * The session is closed right after the bytes are read, because only the bytes are needed:
         * close is used from API 28 and release before that.
         */
        private static String getMediaDrmId() {
            MediaDrm md = null;
            try {
                UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                md = new MediaDrm(WIDEVINE_UUID);
                byte[] widevineId = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                final String hexId;
                // A failure from this point on, whether in close, release or the digest, returns
                // null here. The outer catch only covers failures up to the byte read.
                try {
                    if (Build.VERSION.SDK_INT >= 28) {
                        md.close();
                    } else {
                        md.release();
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(widevineId);
                    hexId = StringUtils.encodeHex(digest.digest());
                } catch (final Throwable t) {
                    return null;
                }
                return hexId;
            } catch (final Throwable t) {
                // md is still null when the MediaDrm constructor itself threw, so in that case
                // there is nothing to close.
                if (md != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= 28) {
                            md.close();
                        } else {
                            md.release();
                        }
                    } catch (Throwable ignore) {
                    }
                }
                return null;
            }
        }

        /**
         * Looks up the "android_id" row in the gservices content provider and re-encodes its
         * decimal value as hex; for example "1234" becomes "4d2". Returns null when there is no
         * context, when the permission is missing on API 23+, when the cursor is null or empty,
         * when it has fewer than two columns, or on any error, including a value that is not a
         * number.
         */
        private static String getGsfAndroidId() {
            Context context = getContext();
            if (context == null) {
                return null;
            }

            // Read the GSF id only if the permission is granted.
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("com.google.android.providers.gsf.permission.READ_GSERVICES") != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            try {
                final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
                final String ID_KEY = "android_id";

                // The key is passed as the selection arguments with no selection string. The code
                // reads the value from the second column, which is why the column count is checked
                // before that read.
                Cursor cursor = context.getContentResolver().query(URI, null, null, new String[] { ID_KEY }, null);
                try {
                    if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
                        return null;
                    }

                    return Long.toHexString(Long.parseLong(cursor.getString(1)));
                } finally {
                    // Closing the cursor in finally releases it on the early return and on parse
                    // errors as well.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            } catch (Throwable throwable) {
                return null;
            }
        }
    }

    /**
     * Immutable holder of the four GL strings; every field is null when the EGL query failed.
     */
    private static final class GpuInfo {
        public final String vendor;
        public final String renderer;
        public final String version;
        public final String extensions;

        GpuInfo(String vendor, String renderer, String version, String extensions) {
            this.vendor = vendor;
            this.renderer = renderer;
            this.version = version;
            this.extensions = extensions;
        }

        /**
         * The map keys differ from the preference keys: version and extensions appear as
         * "gl_version" and "gl_extensions". A capacity of 4 with load factor 1 holds exactly the
         * four entries without resizing.
         */
        public HashMap toMap() {
            HashMap<String, String> map = new HashMap<>(4, 1);

            map.put("vendor", vendor);
            map.put("renderer", renderer);
            map.put("gl_version", version);
            map.put("gl_extensions", extensions);

            return map;
        }

        @Override
        public String toString() {
            // Extensions are left out here, presumably because the string is long; only vendor,
            // renderer and version are shown.
            return "GPU[vendor=" + vendor + ", renderer=" + renderer + ", version=" + version + "]";
        }
    }

    private abstract static class GpuInfoProvider {
        private static GpuInfo cachedInfo;

        /**
         * Lookup order is the memory field, then stored preferences, then a live EGL query whose
         * result is saved. A failed query yields an all-null GpuInfo, which still fills the memory
         * field, so this process does not query again.
         */
        static GpuInfo getGpuInfo() {
            // try from memory
            if (cachedInfo == null) {
                // try from persistent storage
                cachedInfo = loadCachedInfo();
            }

            if (cachedInfo == null) {
                cachedInfo = queryGpuInfo();
                saveGpuInfo(cachedInfo);
            }

            return cachedInfo;
        }

        /**
         * Builds a throwaway offscreen GL ES 2 context: default display, initialize, one 8-bit RGB
         * pbuffer config, a context, a 1x1 pbuffer surface, make it current, then read the four
         * glGetString values. Any failed step returns emptyGpuInfo. The handles start as the
         * EGL_NO_* sentinels so that the finally block can tell which resources were actually
         * created before it frees them.
         */
        private static GpuInfo queryGpuInfo() {
            EGLDisplay display = EGL14.EGL_NO_DISPLAY;
            EGLContext context = EGL14.EGL_NO_CONTEXT;
            EGLSurface surface = EGL14.EGL_NO_SURFACE;

            try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

                if (display == EGL14.EGL_NO_DISPLAY) {
                    return emptyGpuInfo();
                }

                int[] version = new int[2];
                // EGL writes the major and minor version into slots 0 and 1 of the same array; the
                // values are not used afterwards.
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                    return emptyGpuInfo();
                }

                int[] configAttribs = {
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_NONE
                };

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];

                // Asks for at most one matching config; numConfigs receives how many were found,
                // and 0 means none fits.
                EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);

                if (numConfigs[0] == 0) {
                    return emptyGpuInfo();
                }

                int[] contextAttribs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };

                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);

                if (context == EGL14.EGL_NO_CONTEXT) {
                    return emptyGpuInfo();
                }

                int[] surfaceAttribs = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };

                surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);

                if (surface == EGL14.EGL_NO_SURFACE) {
                    return emptyGpuInfo();
                }

                // glGetString reads from the context that is current on the calling thread, so
                // this binding must happen before the reads.
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    return emptyGpuInfo();
                }

                return new GpuInfo(
                        GLES20.glGetString(GLES20.GL_VENDOR),
                        GLES20.glGetString(GLES20.GL_RENDERER),
                        GLES20.glGetString(GLES20.GL_VERSION),
                        GLES20.glGetString(GLES20.GL_EXTENSIONS)
                );

            } catch (Throwable t) {
                // Errors are logged; control then passes through the cleanup and reaches the empty
                // result at the end of the method.
                JalvibexLogger.e(LOG_TAG, "Unable to get GPU info", t);
            } finally {
                try {
                    if (display != EGL14.EGL_NO_DISPLAY) {
                        // Unbinding first ensures the surface and context are no longer current
                        // when they are destroyed, and eglTerminate then releases the display.
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        if (surface != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, surface);
                        }

                        if (context != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(display, context);
                        }

                        EGL14.eglTerminate(display);
                    }
                } catch (Throwable error) {
                    JalvibexLogger.e(LOG_TAG, "Unable to release EGL resources", error);
                }
            }

            return emptyGpuInfo();
        }

        /**
         * Returns null unless both vendor and renderer are stored and non-empty; version and
         * extensions may still be null.
         */
        private static GpuInfo loadCachedInfo() {
            Preferences prefs = getPreferences();
            String vendor = prefs.getString("gpu_vendor", null);
            String renderer = prefs.getString("gpu_renderer", null);
            String version = prefs.getString("gpu_version", null);
            String extensions = prefs.getString("gpu_extensions", null);

            if (StringUtils.isNullOrEmpty(vendor)
                    || StringUtils.isNullOrEmpty(renderer)) {
                return null;
            }

            return new GpuInfo(vendor, renderer, version, extensions);
        }

        /**
         * Writes all four fields under "gpu_" keys, which are the keys loadCachedInfo reads back.
         */
        private static void saveGpuInfo(GpuInfo gpuInfo) {
            Preferences prefs = getPreferences();
            prefs.put("gpu_vendor", gpuInfo.vendor);
            prefs.put("gpu_renderer", gpuInfo.renderer);
            prefs.put("gpu_version", gpuInfo.version);
            prefs.put("gpu_extensions", gpuInfo.extensions);
        }

        private static GpuInfo emptyGpuInfo() {
            return new GpuInfo(null, null, null, null);
        }
    }

    public enum DeviceType {
        SmartphoneOrTablet,
        TV,
        Wearable,
        Automotive,
        Unknown;

        public boolean isWearable()  { return this == Wearable; }
        public boolean isAutomotive(){ return this == Automotive; }
        public boolean isDefaultMobile()  { return this == SmartphoneOrTablet; }
        public boolean isTV() { return this == TV; }
    }

    public enum DeviceTier {
        LOW, MEDIUM, HIGH;
        public boolean isLowEnd() { return this == LOW; }
    }

    private static final String LOG_TAG = "DeviceInfo";

    /**
     * Lazily filled process caches. The boxed types let null mean "not computed yet".
     */
    private static Preferences preferences;
    private static PackageManager packageManager;
    private static Boolean rooted;
    private static Boolean lowRamDevice;
    private static Boolean foldable;

    private static DeviceType deviceType;
    private static Long totalRamMb;
    private static Integer maxCpuFreqMhz;

    /**
     * Features are checked in a fixed priority order: watch, automotive, leanback, and otherwise
     * phone or tablet. The first match wins, so a device that reports both watch and leanback is
     * Wearable. Unknown is returned when there is no package manager and is not cached, so a later
     * call tries again.
     */
    @NonNull
    public static DeviceType getDeviceType() {
        if (deviceType != null) {
            return deviceType;
        }
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return DeviceType.Unknown;
        }
        deviceType =
                checkSystemFeature(pm, PackageManager.FEATURE_WATCH)? DeviceType.Wearable :
                        checkSystemFeature(pm, PackageManager.FEATURE_AUTOMOTIVE)? DeviceType.Automotive :
                                checkSystemFeature(pm, PackageManager.FEATURE_LEANBACK)? DeviceType.TV :
                                        DeviceType.SmartphoneOrTablet;
        return deviceType;
    }

    public static boolean hasSystemFeature(@NonNull String featureName) {
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return false;
        }
        return checkSystemFeature(pm, featureName);
    }

    /**
     * Any exception from the package manager is treated as the feature being absent.
     */
    private static boolean checkSystemFeature(PackageManager pm, String feature) {
        try {
            return pm.hasSystemFeature(feature);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Double-checked lazy creation under the class lock. The second read inside the lock keeps two
     * threads from each creating the "device" store.
     */
    private static Preferences getPreferences() {
        Preferences result = preferences;
        if (result == null) {
            synchronized (DeviceInfo.class) {
                result = preferences;
                if (result == null) {
                    // Storage for consistent device info
                    preferences = result = JalvibexPreferencesProvider.getPreferences("device", true);
                }
            }
        }
        return result;
    }

    public static String[] getIdentifiers() {
        return DeviceIdentifiers.getIdentifiers();
    }

    /**
     * The RootChecker result is cached in memory only, so the check runs once per process.
     */
    public static boolean isRootedDevice() {
        if (rooted != null) {
            return rooted;
        }

        RootChecker checker = new RootChecker(getContext());
        rooted = checker.isRooted();

        return rooted;
    }

    /**
     * Looks up a platform resource string by name and returns "" when there is no context, when
     * the lookup fails, when the id is 0 (no such resource) or when reading the string fails.
     */
    @NonNull
    public static String getDisplayFeatures() {
        final String DISPLAY_FEATURES = "config_display_features"; // internal resource name in the "android" package
        Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(LOG_TAG, "Context is null in getDisplayFeatures");
            return "";
        }

        Resources res = context.getResources();
        int resId = 0;
        try {
            resId = res.getIdentifier(DISPLAY_FEATURES, "string", "android");
        } catch (Throwable t) {
            JalvibexLogger.e(LOG_TAG,"Unable to read display features", t);
        }
        if (resId == 0) {
            return "";
        }
        try {
            return StringUtils.nullToEmpty(res.getString(resId));
        } catch (Throwable ignore) { }
        return "";
    }

    @NonNull
    public static List<String> getDevicePostures() {
        final String DEVICE_POSTURES = "config_device_state_postures"; // internal resource name in the "android" package
        Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(LOG_TAG,"Context is null in getDevicePostures");
            return Collections.emptyList();
        }

        Resources res = context.getResources();
        // An id of 0 means the platform package defines no array with this name.
        int resId = res.getIdentifier(DEVICE_POSTURES, "array", "android");
        if (resId == 0) {
            return Collections.emptyList();
        }

        String[] postures = null;
        try {
            postures = res.getStringArray(resId);
        } catch (Throwable t) {
            JalvibexLogger.e(LOG_TAG,"Unable to read device postures", t);
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to
        // it.
        return postures != null ? Arrays.asList(postures) : Collections.emptyList();
    }

    @NonNull
    public static SparseIntArray getOrFillDevicePosturesMap(@Nullable SparseIntArray devicePosturesMap) {
        return parsePostures(getDevicePostures(), devicePosturesMap);
    }

    /**
     * Parses "key:value" integer pairs into the map. Entries without exactly one colon, or with a
     * non-integer side, are skipped, and a later duplicate key overwrites an earlier one. For
     * example, ["0:1", "2:3", "x:4", "5"] yields {0→1, 2→3}. With no postures at all, a new empty
     * map is returned instead of the given one.
     */
    static SparseIntArray parsePostures(List<String> postures, SparseIntArray map) {
        if (postures.isEmpty()) {
            return new SparseIntArray();
        }
        if (map == null) {
            map = new SparseIntArray();
        }
        for (String posture : postures) {
            String[] components = posture.split(":");
            if (components.length != 2) {
                continue;
            }
            try {
                int key = Integer.parseInt(components[0]);
                int value = Integer.parseInt(components[1]);
                map.put(key, value);
            } catch (NumberFormatException ignore) {
                // skip
            }
        }
        return map;
    }

    /**
     * Returns the stored count first; otherwise it counts the cpuN directories under /sys. For
     * example, cpu0 through cpu7 give 8, while "cpufreq" and "cpuidle" do not match the pattern.
     * The availableProcessors fallback is not stored, so the next call tries /sys again.
     */
    public static int getCpuCount() {
        int count = -1;
        Preferences prefs = getPreferences();
        int cachedCount = prefs.getInt("cpu_count", -1);

        // -1 is the "not stored" sentinel. Only a non-empty listing is ever saved, so any stored
        // count is positive.
        if (cachedCount > -1) {
            return cachedCount;
        }

        try {
            File[] files = new File("/sys/devices/system/cpu/").listFiles(f -> f.getName().matches("cpu[0-9]+"));
            if (files != null && files.length > 0) {
                count = files.length;
                prefs.put("cpu_count", count);
                return count;
            }
        } catch (Throwable error) {
            JalvibexLogger.e(LOG_TAG, "Unable to read CPU count from /sys/devices/system/cpu/", error);
        }

        count = Runtime.getRuntime().availableProcessors();

        return count;
    }

    /**
     * On API 30+ a hinge-angle sensor feature marks the device as foldable. Otherwise, or when
     * that feature is absent, a display-features string containing "fold" does. The result is
     * cached in memory only.
     */
    public static boolean isFoldableDevice() {
        if (foldable != null) {
            return foldable;
        }

        boolean isFoldable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context context = getContext();

            if (context != null) {
                try {
                    isFoldable = context.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle");
                } catch (Throwable ignore) {
                }
            }
        }

        if (!isFoldable) {
            String feature = DeviceInfo.getDisplayFeatures();
            isFoldable = feature.contains("fold");
        }

        foldable = isFoldable;

        return foldable;
    }

    /**
     * Without a context this returns false without caching it, so a later call can still check.
     * FALSE is set before the try so that a failure leaves a cached false.
     */
    public static boolean isLowRamDevice() {
        if (lowRamDevice != null) {
            return lowRamDevice;
        }

        Context context = getContext();
        if (context == null) {
            return false;
        }

        lowRamDevice = Boolean.FALSE;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {
                lowRamDevice = am.isLowRamDevice();
            }
        } catch (Throwable ignore) {
        }

        return lowRamDevice;
    }

    /**
     * True for low-RAM devices. On API 31+, a media performance class of 0 (none declared) gives
     * false, 1 to 30 gives true and 31 or more gives false. For example, a class of 30 returns
     * true and 33 returns false. Below API 31 only the low-RAM check counts.
     */
    public static boolean isPotentiallySlowDevice() {
        if (isLowRamDevice()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int mpc = Build.VERSION.MEDIA_PERFORMANCE_CLASS;
            if (mpc >= Build.VERSION_CODES.S) {
                return false;
            }

            return mpc > 0;
        }

        return false;
    }

    @Nullable
    public static Date getBootTime() {
        try {
            // An IllegalArgumentException from the date conversion is logged and leads to a null
            // result.
            return TimeUtils.getDateTime(getBootTimestamp());
        } catch (IllegalArgumentException ex) {
            JalvibexLogger.e(LOG_TAG,"Error getting the device's boot time.", ex);
        }
        return null;
    }

    /**
     * Subtracts the time since boot from the wall clock; for example, 1,000,000 ms now with
     * 400,000 ms of uptime gives 600,000. The result moves whenever the wall clock is changed.
     */
    public static long getBootTimestamp() {
        try {
            long ts = System.currentTimeMillis();
            return ts - SystemClock.elapsedRealtime();
        } catch (IllegalArgumentException ex) {
            JalvibexLogger.e(LOG_TAG,"Error getting the device's boot time.", ex);
        }
        return 0;
    }

    /**
     * The order matters. A declared performance class of 33 or more gives HIGH, and 31 or 32 gives
     * MEDIUM. Otherwise API below 26 gives LOW, a low-RAM device gives LOW, and after that RAM and
     * CPU thresholds decide. For example, 4000 MB with 2000 MHz is MEDIUM, 8000 MB with 2400 MHz
     * is HIGH, and 8000 MB with 1700 MHz is LOW.
     */
    @NonNull
    public static DeviceTier getDeviceTier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int mpc = Build.VERSION.MEDIA_PERFORMANCE_CLASS;
            if (mpc >= Build.VERSION_CODES.TIRAMISU) {
                return DeviceTier.HIGH;
            }
            if (mpc >= Build.VERSION_CODES.S) {
                return DeviceTier.MEDIUM;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return DeviceTier.LOW;
        }

        // The context may be null. getTotalRamMb catches the resulting failure and returns 0
        // unless a cached value exists.
        Context context = getContext();

        if (isLowRamDevice()) {
            return DeviceTier.LOW;
        }

        long ramMb = getTotalRamMb(context);
        int cpuFreqMhz = getMaxCpuFreqMhz();

        // Classify by RAM and CPU frequency:
        // LOW (below the minimum),
        // MEDIUM (minimum RAM/CPU satisfied),
        // HIGH (well above the minimum)

        if (ramMb < 3000 || cpuFreqMhz < 1800) {
            return DeviceTier.LOW;
        }

        if (ramMb >= 6000 && cpuFreqMhz >= 2400) {
            return DeviceTier.HIGH;
        }

        return DeviceTier.MEDIUM;
    }

    /**
     * Checks the memory field first, then the stored value (-1 means absent), then
     * ActivityManager's totalMem in MiB. For example, 8,053,063,680 bytes / 1,048,576 gives 7680.
     * A failure returns 0 without caching it.
     */
    private static long getTotalRamMb(Context context) {
        if (totalRamMb != null) {
            return totalRamMb;
        }

        Preferences prefs = getPreferences();
        long cachedRam = prefs.getLong("total_ram_mb", -1);

        if (cachedRam >= 0) {
            totalRamMb = cachedRam;
            return cachedRam;
        }

        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0;
            }
            am.getMemoryInfo(memInfo);
            long ramMb = memInfo.totalMem / (1024 * 1024);

            prefs.put("total_ram_mb", ramMb);
            totalRamMb = ramMb;
            return ramMb;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * Integer.MIN_VALUE marks "not stored", so a stored -1 from an earlier failed read is reused
     * and not retried. Only cpu0's limits are read, trying the scaling limit before the hardware
     * limit.
     */
    private static int getMaxCpuFreqMhz() {
        if (maxCpuFreqMhz != null) {
            return maxCpuFreqMhz;
        }

        Preferences prefs = getPreferences();
        int cachedFreq = prefs.getInt("max_cpu_freq_mhz", Integer.MIN_VALUE);

        if (cachedFreq != Integer.MIN_VALUE) {
            maxCpuFreqMhz = cachedFreq;
            return cachedFreq;
        }

        final String[] cpufreqPaths = new String[] {
                "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
        };

        int freqMhz = -1;

        try {
            for (String path : cpufreqPaths) {
                try (RandomAccessFile reader = new RandomAccessFile(path, "r")) {
                    String value = reader.readLine();
                    if (value == null) {
                        continue;
                    }

                    long cpufreqKhz = Long.parseLong(value.trim());

                    // Normalize to MHz
                    if (cpufreqKhz >= 100) {
                        freqMhz = (int) (cpufreqKhz / 1000);
                    } else {
                        freqMhz = (int) (cpufreqKhz * 1000);
                    }
                    // A result that is not positive moves on to the next path; a missing file or a
                    // parse error is skipped by the inner catch in the same way.
                    if (freqMhz > 0) {
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Throwable ignore) {
            freqMhz = -1;
        }

        // The result is stored even when it is -1, so a failed read is remembered across launches.
        prefs.put("max_cpu_freq_mhz", freqMhz);
        maxCpuFreqMhz = freqMhz;

        return freqMhz;
    }

    @NonNull
    public static HashMap<String, String> getGpuInfo() {
        // A failed GPU query shows up as a map whose four values are all null.
        return GpuInfoProvider.getGpuInfo().toMap();
    }

    private static Context getContext() {
        return JalvibexContextProvider.getContext();
    }

    /**
     * The package manager is cached from the first non-null context; without a context the method
     * returns null and caches nothing.
     */
    private static PackageManager getPackageManager() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        PackageManager pm = packageManager;
        if (pm == null) {
            packageManager = pm = context.getPackageManager();
        }
        return pm;
    }
}
