/*
 * Gathers device facts and stats for the SDK. It covers display geometry and the capture frame
 * sizes derived from it, storage and RAM figures, battery, network and telephony details,
 * Bluetooth state, identity strings and platform traits. One lazily created instance holds
 * per-device caches: the display, StatFs objects, ActivityManager, package info, the battery
 * intent and permission flags, each filled on first use and reused afterwards. Frame geometry is
 * computed as one group in update(), which does work only while scaledSize is null.
 * setPresetFrameSize, setVideoQuality and reset clear that field, so the next size getter
 * recomputes everything. The context-free getters near the end resolve the application context
 * through AppContextProvider and delegate to the context-taking methods.
 */
package com.jalvibex.library.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.VideoEncoder;
import com.jalvibex.library.json.JsonConverter;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.serverapi.data.network.PhoneType;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides static properties and stats of a device Jalvibex is applied to.
 */
public class DeviceInfoProvider {

    /**
     * Log tag passed to every Logger.log call in this class.
     */
    private static final String TAG = DeviceInfoProvider.class.getSimpleName();

    /**
     * volatile makes double-checked locking in getInstance work: a thread that reads a non-null
     * reference also sees the fully constructed object.
     */
    private static volatile DeviceInfoProvider instance;

    /**
     * The SDK-wide instance; its context-free getters read the application context.
     */
    public static DeviceInfoProvider getInstance() {
        // The unlocked first check skips synchronization once the instance exists. The second
        // check under the lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (DeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new DeviceInfoProvider();
                }
            }
        }
        return instance;
    }

    /**
     * May return null. The static helpers below check for that before use, while the instance
     * getters pass it on unchecked.
     */
    private static Context context() {
        return AppContextProvider.getApplication();
    }

    /**
     * Candidate square side lengths in pixels: LARGE_SIZES for the normal video frame, SMALL_SIZES
     * when the configured scale factor is below 1. The selection loops take the first entry that
     * is at least the needed size, so both arrays must stay ascending. The last LARGE_SIZES entry
     * is the fallback when none fits.
     */
    private static final int[] LARGE_SIZES = new int[] {480, 640};
    private static final int[] SMALL_SIZES = new int[] {128, 240, 320, 480};

    /**
     * Square Size lists built once in the static block below from the arrays above. They are
     * handed to VideoEncoder, which picks or filters the sizes the encoder accepts.
     */
    private static final List<Size> largeFrameSizes = new ArrayList<>();
    private static final List<Size> smallFrameSizes = new ArrayList<>();

    static {
        for (int largeSize : LARGE_SIZES) {
            largeFrameSizes.add(new Size(largeSize, largeSize));
        }
        for (int smallSize : SMALL_SIZES) {
            smallFrameSizes.add(new Size(smallSize, smallSize));
        }
    }

    /**
     * Single buffer refilled by getDisplayMetrics and returned as the same object each time, so a
     * caller holding it sees later refills.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Created lazily by ensureStatFs. externalStat stays null while the application context is
     * restricted, and callers reading it must allow for that.
     */
    private volatile StatFs internalStat;
    private volatile StatFs externalStat;
    private volatile StatFs dataStat;
    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Starts as the sticky intent that registerReceiver returns, then is replaced by every battery
     * broadcast. It stays null if registration was skipped in a restricted context.
     */
    private volatile Intent batteryIntent;
    private PackageInfo packageInfo;
    /**
     * Cached Surface rotation constant and the wall-clock time it was read; getRotationDegrees
     * reuses it for up to 100 ms unless recording.
     */
    private volatile int lastRotation;
    private volatile long lastRotationTime;
    private Display display;

    private float scale;
    private float videoScale;
    /**
     * Screen size divided by the rounded density. It doubles as the staleness flag for all frame
     * geometry: null means update() must recompute every derived field.
     */
    private PointF scaledSize;
    private Size videoFrameSize; // density scaling applied
    /**
     * When both sides are non-zero, computeFrameSize returns this size unchanged instead of
     * computing one.
     */
    private volatile Size presetFrameSize;
    /**
     * Rotation in degrees at the last refill of metrics in getDisplayMetrics. null forces the next
     * call to refill.
     */
    private Integer cachedRotation;

    /**
     * Square frame used for non-video capture, at most 850 px a side, computed in update().
     */
    private volatile Size displayFrameSize;

    /**
     * Half of the band by which the frame's shorter side exceeds the scaled screen's shorter side,
     * for video and display capture respectively.
     */
    private int videoOffset;
    private volatile int displayOffset;
    /**
     * Longer side of the real display in pixels, stored by update().
     */
    private volatile int displayMaxDimension;
    /**
     * Boxed so that null means update() has not run yet; hasDensityChanged relies on this to
     * answer false before the first computation.
     */
    private Float density;

    /**
     * Shared static list that getCellularNetworkInfos clears and refills on every call. A list
     * returned earlier therefore changes when the method is called again.
     */
    private static final ArrayList<CellularNetworkInfo> cellularInfos = new ArrayList<>();

    /**
     * Permission results cached after the first check; null means not checked yet.
     */
    private volatile Boolean wifiPermission;
    private Boolean bluetoothPermission;
    /**
     * gpuDetected is set after the first detection attempt whether or not it succeeded, so
     * detection runs once and gpu may stay null.
     */
    private volatile Environment.Gpu gpu;
    private volatile boolean gpuDetected;

    /**
     * Clearing scaledSize makes the next geometry getter rerun update(), so the new preset takes
     * effect there. A size with a zero side is ignored by computeFrameSize.
     */
    public void setPresetFrameSize(Size frameSize) {
        presetFrameSize = frameSize;
        scaledSize = null;
    }

    /**
     * Reads GPU details once, through reflection, from an optional class and stores them in gpu.
     */
    public void detectGpu() {
        if (gpuDetected) {
            return;
        }

        try {
            // The producer class is looked up by name at run time. If it or its method is absent,
            // the resulting exception is swallowed without logging; any other failure is logged.
            Class<?> videoFrameProducerClass = Class.forName("com.jalvibex.opengl.VideoFrameProducer");
            Method getGpuInfo = videoFrameProducerClass.getMethod("getGpuInfo");
            // The Class object is passed as the receiver, which reflection ignores when the method
            // is static. The returned JSON string is parsed into Environment.Gpu.
            String gpuInfoJson = (String) getGpuInfo.invoke(videoFrameProducerClass);
            gpu = (Environment.Gpu) JsonConverter.fromJson(gpuInfoJson, Environment.Gpu.FROM_JSON_CREATOR);
        }
        catch (Exception e) {
            if (!(e instanceof ClassNotFoundException) && !(e instanceof NoSuchMethodException)) {
                Logger.log(TAG, "Failed to get GPU info.", e);
            }
        }
        // Set even after a failure, so later calls return at once and never retry.
        gpuDetected = true;
    }

    /**
     * Returns null until detectGpu has run, and also when detection failed.
     */
    public Environment.Gpu getGpu() {
        if (!gpuDetected) {
            return null;
        }
        return gpu;
    }

    /**
     * Retrieve the display metrics.
     *
     * @return Dimensions and density of the device display.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        // Refills the shared metrics only when the rotation in degrees differs from the cached
        // one. Outside recording, getRotationDegrees may return a value up to 100 ms old.
        // Display.getMetrics, unlike the real metrics used in update(), can leave out system
        // decoration areas.
        int rotationDegrees = getRotationDegrees(context);
        if (cachedRotation == null || cachedRotation != rotationDegrees) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            cachedRotation = rotationDegrees;
        }
        return metrics;
    }

    /**
     * The value comes from the last update(). Rotation does not change it, since it is the larger
     * of the two sides.
     */
    public int getMaxDimension(Context context) {
        update(context);
        return displayMaxDimension;
    }

    /**
     * Returns screen size in density independent pixels.
     *
     * @param context Context.
     * @return Size in density independent pixels.
     */
    public PointF getScaledSize(Context context) {
        // The PointF is in the display's natural orientation, because computeScaledSize swaps the
        // sides under 90 and 270 degree rotation.
        update(context);
        return scaledSize;
    }

    /**
     * Returns actual device display density.
     *
     * @return Display density.
     */
    public float getDensity(Context context) {
        // update() has set density by the time this returns, so unboxing the Float cannot meet
        // null here.
        update(context);
        return density;
    }

    /**
     * Returns size of video frame to which screen should be scaled by screen capturer.
     * Note that this contains density scaling in itself.
     *
     * @param context Context.
     * @return Size of video frame.
     */
    public Size getFrameSize(Context context, CaptureMode source) {
        // Video capture gets videoFrameSize; every other mode gets the square displayFrameSize.
        update(context);

        if (source == CaptureMode.Video) {
            return videoFrameSize;
        }

        return displayFrameSize;
    }

    public Size getVideoFrameSize(Context context) {
        return getFrameSize(context, CaptureMode.Video);
    }

    /**
     * Returns the X offset of video frame from the origin.
     * @param context Context.
     * @return Image offset.
     */
    public int getZeroOffset(Context context) {
        // Runs update() only for its side effect of computing the geometry, then answers 0 for
        // every display.
        update(context);
        return 0;
    }

    public int getVideoOffset(Context context) {
        return getOffset(context, CaptureMode.Video);
    }

    /**
     * Same mode split as getFrameSize: videoOffset for video, displayOffset for every other mode.
     */
    public int getOffset(Context context, CaptureMode source) {
        update(context);

        if (source == CaptureMode.Video) {
            return videoOffset;
        }

        return displayOffset;
    }

    /**
     * Rounds the real density to the nearest half step, using quarter-point thresholds. For
     * example 2.625 gives floor 2 and remainder 0.625, so 2.5; 2.75 gives 3.0; 1.2 gives 1.0; 0.75
     * gives floor 0 and remainder 0.75, so 1.0.
     */
    public float getRoundedDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = (float) Math.floor(metrics.density);
        float diff = metrics.density - density;
        if (diff >= 0.75f) {
            density += 1f;
        } else if (diff >= 0.25f) {
            density += 0.5;
        }
        return density;
    }

    /**
     * True when the video frame width equals 480, the first LARGE_SIZES entry, whichever branch of
     * computeFrameSize produced the frame. A preset or small-size frame of another width gives
     * false.
     */
    public boolean isVideoSmall(Context context) {
        update(context);
        return videoFrameSize.getWidth() == LARGE_SIZES[0];
    }

    /**
     * Returns the scale applied to the original frame size.
     * @param context Context.
     * @return Scale applied to the original frame size.
     */
    public float getScale(Context context, CaptureMode source) {
        // For video this is the number of screen pixels per frame pixel along the long side. For
        // other modes it is the plain display density from getDisplayMetrics, not a ratio to
        // displayFrameSize.
        update(context);

        if (source == CaptureMode.Video) {
            return videoScale;
        }

        return getDisplayMetrics(context).density;
    }

    /**
     * Clears both caches so that getDisplayMetrics and update() read the display again, then
     * recomputes the geometry at once.
     */
    public void reset(Context context) {
        scaledSize = null;
        cachedRotation = null;
        update(context);
    }

    /**
     * Compares the current real density with the one stored at the last update(). Any difference,
     * even a tiny float change, counts; before the first update() the answer is false.
     */
    public boolean hasDensityChanged(Context context) {
        if (density == null)
            return false;

        float currentDensity = getRealMetrics(context).density;
        return (currentDensity != density);
    }

    /**
     * synchronized so concurrent getters do not interleave a half-finished computation. The early
     * return below makes every call after the first cheap until scaledSize is cleared.
     */
    private synchronized void update(Context context) {
        if (scaledSize != null) {
            return;
        }

        // Uses the cached default display and its real metrics, i.e. the full pixel size in the
        // current rotation.
        Display display = getDisplay(context);
        DisplayMetrics metrics = getMetrics(display);

        // Falls back to Mixed, which yields a square frame, when there is no video config or it
        // sets no orientation.
        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        Orientation orientation = videoConfig != null && videoConfig.getVideoOrientation() != null
                ? videoConfig.getVideoOrientation() : Orientation.Mixed;

        // width = x, height = y
        density = metrics.density;
        scaledSize = computeScaledSize(context, metrics, display.getRotation());
        // The frame base is the scaled size rounded to whole units. Example: 1080x2400 px at
        // density 2.625 uses rounded density 2.5, giving 432x960 in portrait.
        videoFrameSize = computeFrameSize(
                new Size(Math.round(scaledSize.x), Math.round(scaledSize.y)),
                orientation
        );

        int maxDim = Math.max(metrics.widthPixels, metrics.heightPixels);
        displayMaxDimension = maxDim;
        int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Screen pixels per frame pixel along the long side. Continuing the example with a 640x640
        // frame: 2400 / 640 = 3.75.
        float videoScaleOne = maxDim / Math.max((float) videoFrameSize.getWidth(), (float)videoFrameSize.getHeight());
        // The scaled short side is 1080 / 3.75 = 288, so offset = 640 - 288 = 352. Half of that,
        // 176, pads each side to centre the screen in the square frame.
        int offset = Math.min(videoFrameSize.getWidth(), videoFrameSize.getHeight())
                - Math.round(minDim / videoScaleOne);

        videoOffset = offset / 2;
        videoScale = videoScaleOne;

        // The display frame side is capped at 850. At density below 1.5 with a long side of at
        // least 800 px it is half the long side; otherwise it is the long side divided by the
        // exact density. Example: 1920x1080 at density 3.0 gives min(850, 640) = 640.
        int resolutionCap = 850;
        if (maxDim >= 800 && metrics.density < 1.5f) {
            resolutionCap = Math.min(resolutionCap, Math.round(maxDim / 2));
        } else {
            resolutionCap = Math.min(resolutionCap, Math.round(maxDim / metrics.density));
        }

        // Screen pixels per display-frame pixel. In the example 1920 / 640 = 3.0, the short side
        // maps to 1080 / 3.0 = 360, offset = 640 - 360 = 280, and displayOffset = 140.
        float displayFrame = maxDim / (float)resolutionCap;

        displayFrameSize = new Size(resolutionCap, resolutionCap);

        offset = Math.max(displayFrameSize.getWidth(), displayFrameSize.getHeight())
                          - Math.round(minDim / displayFrame);

        displayOffset = offset / 2;
    }

    /**
     * Returns a new metrics object on each call, read from the cached display.
     */
    public DisplayMetrics getRealMetrics(Context context) {
        return getMetrics(getDisplay(context));
    }

    /**
     * Returns metrics of the supplied display.
     *
     * @param display Display.
     * @return Metrics of the display.
     */
    private DisplayMetrics getMetrics(Display display) {
        // From API 17 the real metrics include the full physical pixel area. Older versions fall
        // back to getMetrics.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics;
    }

    /**
     * Computes the scaled size of the frame the capturer will output.
     *
     * @param context Context.
     * @param metrics Display metrics.
     * @param rotation Display rotation.
     * @return Computed scaled size of the frame.
     */
    private PointF computeScaledSize(Context context, DisplayMetrics metrics, int rotation) {
        // Divides by the half-step rounded density rather than the exact one, so the result can
        // differ slightly from true density-independent pixels.
        float density = getRoundedDensity(context);
        // width = x, height = y

        float scaledHeight = (float) metrics.heightPixels / density;
        float scaledWidth = (float) metrics.widthPixels / density;
        // Real metrics follow the current rotation, so swapping the sides at 90 and 270 degrees
        // returns the size in the display's natural orientation.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new PointF(scaledHeight, scaledWidth);
        }

        return new PointF(scaledWidth, scaledHeight);
    }

    /**
     * Computes the actual size of the frame the capturer will output.
     *
     * @param frameBaseSize Base size of the frame before applying any scaling and filtering.
     * @return Actual output frame size.
     */
    private Size computeFrameSize(Size frameBaseSize, Orientation orientation) {
        // A usable preset is returned as is, without applying the scale factor or checking encoder
        // support.
        if (presetFrameSize != null && presetFrameSize.getWidth() != 0 && presetFrameSize.getHeight() != 0) {
            Logger.log(TAG, "Use preset frame size: " + presetFrameSize, true);
            return presetFrameSize;
        }

        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        // Scale factor from the video config, 1.0 when no config exists.
        float scale = videoConfig != null ? videoConfig.getScaleFactor() : 1.0f;

        // Fallback of 640 when no LARGE_SIZES entry matches in the loop below.
        int sizeSmall = LARGE_SIZES[LARGE_SIZES.length - 1];
        int maxDimension = Math.max(frameBaseSize.getWidth(), frameBaseSize.getHeight());
        Size calculatedFrameSize = null;

        // A scale below 1 first tries the small presets. If the encoder supports none of them, the
        // result is null and the normal path below runs.
        if (scale < 1.0f) {
            calculatedFrameSize = findNearestPresetSize(frameBaseSize, scale);
            if (calculatedFrameSize != null) {
                return calculatedFrameSize;
            }
        }

        // The encoder's choice among the 480 and 640 squares, or null.
        Size supportedSize = VideoEncoder.findSupportedSize(largeFrameSizes);

        // Picks the first size that holds the base's long side or that matches the encoder's
        // choice. Example: long side 960 with the encoder choosing 480 stops at 480; long side 960
        // with no choice falls through to 640.
        for (int i = 0; i < LARGE_SIZES.length; i++) {
            if (maxDimension <= LARGE_SIZES[i] ||
                (supportedSize != null && supportedSize.getWidth() == LARGE_SIZES[i])) {
                sizeSmall = LARGE_SIZES[i];
                break;
            }
        }

        // A fixed orientation gets a rectangle sized by sizeForOrientation; Mixed gets a square of
        // sizeSmall.
        if (orientation != Orientation.Mixed) {
            calculatedFrameSize = sizeForOrientation(frameBaseSize, orientation, sizeSmall, maxDimension);
        } else {
            // In V2 mode on the manufacturer checked by isSamsung, at exactly API 23, the square
            // is forced down to 480.
            if (isSamsungV2Mode()) {
                sizeSmall = LARGE_SIZES[0];
            }

            calculatedFrameSize = new Size(sizeSmall, sizeSmall);
        }
        return calculatedFrameSize;
    }

    /**
     * Example: long side 960 selects sizeSmall 640, so scale 0.5 targets 320. If the encoder
     * supports 240 and 480, the differences are 80 and 160, so 240 wins.
     */
    private Size findNearestPresetSize(Size frameBaseSize, float scale) {
        int maxDimension = Math.max(frameBaseSize.getWidth(), frameBaseSize.getHeight());
        int sizeSmall  = LARGE_SIZES[LARGE_SIZES.length - 1];
        for (int i = 0; i < LARGE_SIZES.length; i++) {
            if (maxDimension <= LARGE_SIZES[i]) {
                sizeSmall = LARGE_SIZES[i];
                break;
            }
        }

        int sizeToMatch = Math.round(sizeSmall * scale);

        List<Size> supported = VideoEncoder.filterSupportedSizes(smallFrameSizes);
        // null tells computeFrameSize to fall back to its normal path.
        if (supported.size() == 0)
            return null;

        int minDiffIdx = 0;
        // Strict comparison keeps the earlier entry on a tie. For a target of 360 with 240 and 480
        // supported, both differ by 120, and 240 is kept.
        for (int i = 1; i < supported.size(); i++) {
            if (Math.abs(supported.get(minDiffIdx).getWidth() - sizeToMatch) > Math.abs(supported.get(i).getWidth() - sizeToMatch)) {
                minDiffIdx = i;
            }
        }
        return supported.get(minDiffIdx);
    }

    /**
     * Scales the short side to sizeSmall's proportion and rounds it up to a multiple of 16.
     * Example: base 360x640 with sizeSmall 480 gives 270, remainder 14, so 272; Portrait returns
     * 272x480.
     */
    private Size sizeForOrientation(Size frameBaseSize, Orientation orientation, int sizeSmall, int maxDimension) {
        int otherSide = Math.round(sizeSmall * ((float)Math.min(frameBaseSize.getWidth(), frameBaseSize.getHeight()) / maxDimension));
        if (orientation != Orientation.Mixed) {
            // Align the other side up to a multiple of 16.
            int remain = otherSide % 16;
            if (remain != 0) {
                otherSide += 16 - remain;
            }
        }
        // Portrait puts the long side vertically and Landscape horizontally. computeFrameSize
        // calls this only for those two, so the Mixed case is not reached from there.
        switch (orientation) {
            case Portrait:
                return new Size(otherSide, sizeSmall);
            case Landscape:
                return new Size(sizeSmall, otherSide);
            case Mixed:
                // Should not be handled in this method.
            default:
                return null;
        }
    }

    /**
     * True only in V2 video mode, on the manufacturer matched by isSamsung, on API 23 exactly.
     */
    private static boolean isSamsungV2Mode() {
        InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoMode();
        if (videoMode != InternalVideoMode.V2) {
            return false;
        }

        return isSamsung() && Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * Case-insensitive comparison of Build.MANUFACTURER with a fixed literal; the static call on
     * the String literal avoids a null receiver.
     */
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns flag indicating whether the device is plugged to the charger.
     *
     * @return 'true' - plugged to the charger, 'false' - not.
     */
    public boolean isPlugged(Context context) {
        // Any non-zero EXTRA_PLUGGED value, for any power source, counts as plugged. No battery
        // intent yields false.
        updateBatteryIntent(context);
        Intent intent = batteryIntent;
        return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public @NonNull BatteryStatus getBatteryStatus(Context context) {
        // Plugged with a level that rounds to 100 or more is Full; plugged below that is Charging.
        if (!isPlugged(context)) {
            return BatteryStatus.Unplugged;
        }
        return Math.round(getBatteryLevel(context)) >= 100 ?
            BatteryStatus.Full : BatteryStatus.Charging;
    }

    /**
     * Returns current battery charge level in percents.
     *
     * @return Current battery charge level in percents.
     */
    public float getBatteryLevel(Context context) {
        // Expects batteryIntent to be set. The context-free getBatteryLevel() checks for null
        // before calling this.
        updateBatteryIntent(context);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing level or scale extras produce 0 instead of a division by a sentinel.
        if (level == -1 || scale == -1) {
            return 0.0f;
        }

        // Percentage from level and scale. For example level 45 of scale 100 gives 45.0, and level
        // 3 of scale 4 gives 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Registers the battery receiver if necessary.
     */
    private void updateBatteryIntent(Context context) {
        // Registers only once, and not in a restricted context. For this sticky broadcast,
        // registerReceiver returns the current battery intent right away, so a value exists before
        // any broadcast arrives.
        if (batteryIntent == null && !ContextChecks.isRestricted(context)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryIntent = context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // Each broadcast replaces the stored intent and records the new level as a
                        // "battery" system trace.
                        batteryIntent = intent;
                        TraceEvent te = new TraceEvent();
                        te.value = getBatteryLevel(context);
                        JalvibexCore.getInstance().getTraceLogger()
                                .addSystemTrace("battery", te);
                    }

                }
            }, filter);
        }
    }

    /**
     * Checked once, then served from the cache for the life of the instance.
     */
    private boolean hasWifiPermission(Context context) {
        if (wifiPermission == null) {
            wifiPermission = context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")
                == PackageManager.PERMISSION_GRANTED;
        }
        return wifiPermission;
    }

    /**
     * Returns free space of internal storage in megabytes.
     *
     * @return Free space on internal storage in megabytes.
     */
    public int getInternalFreeSpace() {
        // Available blocks times block size, converted to whole megabytes. For example 1,000,000
        // blocks of 4096 bytes is 4,096,000,000 bytes, which is 3906 MB.
        ensureStatFs();
        return toMegabytes(getAvailableBlocks(internalStat) * getBlockSize(internalStat));
    }

    /**
     * Returns free space of external storage in megabytes.
     *
     * @return Free space on external storage in megabytes.
     */
    public int getExternalFreeSpace() {
        // Relies on externalStat existing. getSdCardFree checks for that before calling here.
        return toMegabytes(getExternalFreeBytes());
    }

    /**
     * Returns free space of external storage in bytes.
     *
     * @return Free space on external storage in bytes.
     */
    private long getExternalFreeBytes() {
        ensureStatFs();
        return getAvailableBlocks(externalStat) * getBlockSize(externalStat);
    }

    /**
     * Returns total space of internal storage in megabytes.
     *
     * @return Total space on internal storage in megabytes.
     */
    public int getInternalTotalSpace() {
        ensureStatFs();
        return toMegabytes(getBlockCount(internalStat) * getBlockSize(internalStat));
    }

    /**
     * Returns total space of external storage in megabytes.
     *
     * @return Total space of external storage in megabytes.
     */
    public int getExternalTotalSpace() {
        ensureStatFs();
        return toMegabytes(getBlockCount(externalStat) * getBlockSize(externalStat));
    }

    /**
     * Returns free space of data partition in bytes.
     *
     * @return Free space on data partition in bytes.
     */
    private long getDataFreeBytes() {
        ensureStatFs();
        return getAvailableBlocks(dataStat) * getBlockSize(dataStat);
    }

    /**
     * The long variants from API 18 are used where available; older versions return int values
     * that are widened before any multiplication.
     */
    private long getBlockCount(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockCountLong();
        }
        return statFs.getBlockCount();
    }

    private long getBlockSize(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockSizeLong();
        }
        return statFs.getBlockSize();
    }

    private long getAvailableBlocks(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBlocksLong();
        }
        return statFs.getAvailableBlocks();
    }

    /**
     * Converts bytes to megabytes.
     *
     * @param bytes Number of bytes to convert.
     * @return Number of megabytes.
     */
    private int toMegabytes(long bytes) {
        // Integer division by 1,048,576 truncates; for example 1,572,864 bytes gives 1 MB.
        return (int)(bytes / (1024L * 1024L));
    }

    /**
     * Updates the stats for internal, external and data storage.
     */
    public void refreshStats() {
        // ensureStatFs runs first so every restat has an object. Each StatFs is re-read on the
        // same path it was created with, and external storage only when present.
        ensureStatFs();
        internalStat.restat(android.os.Environment.getRootDirectory().getAbsolutePath());
        if (externalStat != null)
            externalStat.restat(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        dataStat.restat("/data");
    }

    /**
     * Ensures that all necessary StatFs objects are created.
     */
    private void ensureStatFs() {
        // The root directory is the system partition. External storage is skipped while the
        // context is restricted and retried on later calls; /data is the data partition.
        if (internalStat == null) {
            internalStat = new StatFs(android.os.Environment.getRootDirectory().getAbsolutePath());
        }

        if (!ContextChecks.isRestricted(AppContextProvider.getApplication()) && externalStat == null) {
            externalStat = new StatFs(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        if (dataStat == null) {
            dataStat = new StatFs("/data");
        }
    }

    /**
     * Measures free bytes on the data partition. If reading fails, it logs and reports Normal
     * rather than throwing.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        long availableMemory;

        try {
            availableMemory = getDataFreeBytes();
        } catch (Exception e) {
            Logger.log(TAG, "Failed to get number of free bytes on external storage.", e);
            return DiskMemoryLevel.Normal;
        }

        return DiskMemoryLevel.getByFreeDiskMemorySize(availableMemory);
    }

    /**
     * Returns total RAM size in megabytes.
     *
     * @param context Application context.
     * @return Total RAM size, megabytes.
     */
    public int getTotalMemory(Context context) {
        // totalMem exists from API 16; older versions report 0. getMemoryInfo refills the shared
        // memoryInfo object on every call.
        ensureActivityManager(context);
        activityManager.getMemoryInfo(memoryInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return toMegabytes(memoryInfo.totalMem);
        }
        return 0;
    }

    /**
     * Returns current available RAM size in megabytes.
     *
     * @param context Application context.
     * @return Available RAM size, megabytes.
     */
    public int getAvailableMemory(Context context) {
        ensureActivityManager(context);
        // availMem is the system's current free-memory figure in bytes, converted to megabytes.
        activityManager.getMemoryInfo(memoryInfo);
        return toMegabytes(memoryInfo.availMem);
    }

    /**
     * Returns available application heap size in megabytes.
     *
     * @param context Application context.
     * @return Application available heap in megabytes.
     */
    public int getMemoryClass(Context context) {
        ensureActivityManager(context);
        // The per-application heap limit in megabytes, as reported by the system.
        return activityManager.getMemoryClass();
    }

    /**
     * Ensures that all necessary ActivityManager objects are created.
     *
     * @param context Application context.
     */
    private void ensureActivityManager(Context context) {
        // The system service and one MemoryInfo object are cached and reused, so getMemoryInfo()
        // returns an object that later calls overwrite.
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (memoryInfo == null) {
            memoryInfo = new ActivityManager.MemoryInfo();
        }
    }

    /**
     * Retrieves the version name of the host application.
     *
     * @param context Application context.
     * @return Application version name.
     */
    public String getAppVersionName(Context context) {
        ensurePackageInfo(context);

        // null when package info could not be loaded.
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * Retrieves the version code of the host application.
     *
     * @param context Application context.
     * @return Application version code.
     */
    public int getAppVersionCode(Context context) {
        ensurePackageInfo(context);

        // -1 when package info could not be loaded.
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    /**
     * Ensures that package information is loaded.
     *
     * @param context Application context.
     */
    private void ensurePackageInfo(Context context) {
        // A failed lookup leaves packageInfo null, so the next call tries again.
        if (packageInfo == null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log(TAG, "Failed to initialize mPackageInfo.", e);
            }
        }
    }

    /**
     * Returns the rotation of the screen from its "natural" orientation.
     *
     * @return The current screen rotation, in degrees.
     */
    public int getRotationDegrees(Context context) {
        // Reads the rotation again on every call while recording, and otherwise at most once per
        // 100 ms. Surface constants map to 90, 180 and 270, and everything else to 0.
        long now = System.currentTimeMillis();

        boolean isBusy = JalvibexCore.getInstance().isRecording();

        if (isBusy || now - lastRotationTime > 100) {
            lastRotation = getDisplay(context).getRotation();
            lastRotationTime = now;
        }
        switch (lastRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public int getOrientation(Context context) {
        // When width equals height the configuration orientation is not consulted and the square
        // constant is returned instead.
        DisplayMetrics metrics = getDisplayMetrics(context);

        if (metrics.widthPixels == metrics.heightPixels) {
            // Square screen. It seems you can not rely on orientation in this case
            return android.content.res.Configuration.ORIENTATION_SQUARE;
        }

        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Retrieves type of the active internet connection - Mobile, Wi-Fi, etc.
     *
     * @param context Application context.
     * @return Network status according to the  active network connection.
     */
    public NetworkStatus getNetworkStatus(Context context) {
        // NotReachable unless an active network exists and is connected; otherwise the status is
        // mapped from the network type.
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        NetworkStatus networkStatus = NetworkStatus.NotReachable;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkStatus = NetworkStatus.get(activeNetwork.getType());
        }
        return networkStatus;
    }


    /**
     * Retrieves the information about the active mobile network.
     * @param context Application context.
     * @return The active cellular network.
     */
    public CellularNetworkInfo getCellularNetworkInfo(Context context) {
        // The first entry of the list, or a Mobile placeholder with status no_sim when no entry
        // came back.
        List<CellularNetworkInfo> infos = getCellularNetworkInfos(context);
        if (CollectionUtils.isEmpty(infos)) {
            return new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
        } else {
            return infos.get(0);
        }
    }

    /**
     * Retrieves information about all available mobile networks
     * @param context Application context.
     * @return A list of available cellular network.
     */
    public List<CellularNetworkInfo> getCellularNetworkInfos(Context context) {
        // Unlike getNetworkStatus, the active network need not be connected here.
        // buildCellularInfo returns an object in every case, so the list ends with one entry
        // whenever a ConnectivityManager exists.
        cellularInfos.clear();

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        NetworkStatus networkStatus = NetworkStatus.NotReachable;
        if (activeNetwork != null) {
            networkStatus = NetworkStatus.get(activeNetwork.getType());
        }

        // Passes false, so this listing carries no subtype, bandwidth or roaming details.
        CellularNetworkInfo info = buildCellularInfo(context, cm, activeNetwork, networkStatus, false);
        if (info != null) {
            cellularInfos.add(info);
        }
        return cellularInfos;
    }

    /**
     * Retrieves the information about the active network connection.
     *
     * @param context Application context.
     * @return Information about the active network connection.
     */
    @NonNull
    public GeneralNetworkInfo getGeneralNetworkInfo(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return new GeneralNetworkInfo(NetworkStatus.NotReachable);
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return new GeneralNetworkInfo(NetworkStatus.NotReachable);
        }

        WifiInfo wifiInfo = null;
        NetworkStatus networkStatus = NetworkStatus.get(activeNetwork.getType());
        // Wi-Fi details are read only with the Wi-Fi state permission in an unrestricted context.
        // Without them wifiInfo stays null and bandwidth comes from network capabilities.
        if (networkStatus == NetworkStatus.Wifi) {
            WifiNetworkInfo wifiNetworkInfo = new WifiNetworkInfo(networkStatus);

            if (hasWifiPermission(context) && !ContextChecks.isRestricted(context)) {
                context = context.getApplicationContext();

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifiManager.getConnectionInfo();
                // calculateSignalLevel with 11 levels maps the RSSI onto 0 to 10.
                wifiNetworkInfo.Rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 11);
                String ssid = wifiInfo.getSSID();
                wifiNetworkInfo.Ssid = ssid;
                // Strips the surrounding quotes the platform adds to the SSID; "\"Home\"" becomes
                // Home. A string that is only two quotes is left as is.
                if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    wifiNetworkInfo.Ssid = ssid.substring(1, ssid.length() - 1);
                }
                wifiNetworkInfo.Bssid = wifiInfo.getBSSID();
            }

            // Passing wifiInfo makes fillBandwidth use the Wi-Fi link speed.
            fillGeneralInfo(cm, activeNetwork, wifiInfo, wifiNetworkInfo);
            return wifiNetworkInfo;
        } else if (networkStatus != null && networkStatus.isMobile()) {
            return buildCellularInfo(context, cm, activeNetwork, networkStatus, true);
        }

        // Any other network type, or a type with no mapped status, gets only the general fields.
        GeneralNetworkInfo generalNetworkInfo = new GeneralNetworkInfo(networkStatus);
        fillGeneralInfo(cm, activeNetwork, null, generalNetworkInfo);
        return generalNetworkInfo;
    }

    /**
     * Builds one cellular record. A non-mobile status is replaced by Mobile, and Status starts as
     * no_internet. General info and roaming are filled only when requested for a mobile network.
     * Status becomes no_sim when there is no TelephonyManager or no operator data.
     */
    private static CellularNetworkInfo buildCellularInfo(Context context,
                                                         ConnectivityManager cm,
                                                         NetworkInfo networkInfo,
                                                         NetworkStatus networkStatus,
                                                         boolean fillGeneralInfo) {
        NetworkStatus cellularStatus = networkStatus;
        if (cellularStatus == null || !cellularStatus.isMobile()) {
            cellularStatus = NetworkStatus.Mobile;
        }
        CellularNetworkInfo cellularNetworkInfo =
            new CellularNetworkInfo(cellularStatus, "no_internet");

        if (fillGeneralInfo && networkStatus != null && networkStatus.isMobile()) {
            fillGeneralInfo(cm, networkInfo, null, cellularNetworkInfo);
            // Safe to dereference here: the only caller passing true has already checked that the
            // network is non-null and connected.
            cellularNetworkInfo.IsRoaming = networkInfo.isRoaming();
        }

        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            cellularNetworkInfo.Status = "no_sim";
        } else {
            if (!fillTelephonyInfo(telephonyManager, cellularNetworkInfo)) {
                cellularNetworkInfo.Status = "no_sim";
            }
        }

        return cellularNetworkInfo;
    }

    /**
     * Returns false, leaving the record unchanged past the three name fields, when operator name
     * and both country codes are all empty or missing.
     */
    private static boolean fillTelephonyInfo(
            TelephonyManager telephonyManager, CellularNetworkInfo info) {
        info.NetworkOperatorName = StringUtils.emptyToNull(telephonyManager.getNetworkOperatorName());
        info.NetworkCountryCode = StringUtils.emptyToNull(telephonyManager.getNetworkCountryIso());
        info.SimCountryCode = StringUtils.emptyToNull(telephonyManager.getSimCountryIso());

        if (info.NetworkOperatorName == null
            && info.NetworkCountryCode == null
            && info.SimCountryCode == null) {
            return false;
        }

        // Only DATA_CONNECTED sets Status to connected. Any other state keeps the no_internet set
        // by buildCellularInfo.
        int dataState = telephonyManager.getDataState();
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            info.Status = "connected";
        }

        String networkOperator = telephonyManager.getNetworkOperator();
        fillMccMnc(networkOperator, info);

        info.PhoneTypeInfo = PhoneType.get(telephonyManager.getPhoneType());

        return true;
    }

    /**
     * Splits the operator string into country and network codes. "310260" gives MCC 310 and MNC
     * 260; "310" gives MCC only; shorter strings fill nothing.
     */
    private static void fillMccMnc(String networkOperator, CellularNetworkInfo cellularInfo) {
        if (StringUtils.isNullOrEmpty(networkOperator)  || networkOperator.length() < 3) {
            // Missing or has an unexpected format
            return;
        }
        cellularInfo.MobileCountryCode = networkOperator.substring(0, 3);
        if (networkOperator.length() >= 4){
            cellularInfo.MobileNetworkCode = networkOperator.substring(3);
        }
    }

    /**
     * Copies the subtype name, with empty treated as null, and the detailed state name, then fills
     * bandwidth.
     */
    private static void fillGeneralInfo(
        ConnectivityManager cm,
        NetworkInfo activeNetwork,
        WifiInfo wifiInfo,
        GeneralNetworkInfo generalInfo) {
        generalInfo.Subtype = StringUtils.emptyToNull(activeNetwork.getSubtypeName());
        NetworkInfo.DetailedState detailedState = activeNetwork.getDetailedState();
        if (detailedState != null) {
            generalInfo.DetailedState = detailedState.toString();
        }

        fillBandwidth(cm, wifiInfo, generalInfo);
    }

    /**
     * From API 23, without a WifiInfo, upstream and downstream come from the active network's
     * capabilities. With a WifiInfo, the capabilities step is skipped.
     */
    private static void fillBandwidth(
        ConnectivityManager cm,
        WifiInfo wifiInfo,
        GeneralNetworkInfo generalInfo) {

        // Use network capabilities on API level >= 23 when no WifiInfo is given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wifiInfo == null) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    generalInfo.LinkUpstreamBandwidthKbps = capabilities.getLinkUpstreamBandwidthKbps();
                    generalInfo.LinkDownstreamBandwidthKbps = capabilities.getLinkDownstreamBandwidthKbps();
                }
            }
        }

        // Fallback from the Wi-Fi link speed in Mbps, multiplied by 1024 and written to both
        // directions; 72 Mbps gives 73728. Below API 23 without a WifiInfo nothing is filled.
        if (generalInfo.LinkDownstreamBandwidthKbps == null && wifiInfo != null) {
            generalInfo.LinkUpstreamBandwidthKbps = wifiInfo.getLinkSpeed() * 1024;
            generalInfo.LinkDownstreamBandwidthKbps = generalInfo.LinkUpstreamBandwidthKbps;
        }
    }

    /**
     * Maps only the exact densityDpi constants listed to bucket names; any other dpi value returns
     * the empty string.
     */
    public static String getDensityBucket(DisplayMetrics metrics) {
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_280:
                return "280dpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_360:
                return "360dpi";
            case DisplayMetrics.DENSITY_400:
                return "400dpi";
            case DisplayMetrics.DENSITY_420:
                return "420dpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxdpi";
            case DisplayMetrics.DENSITY_560:
                return "560dpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxdpi";
        }

        return "";
    }

    /**
     * Checks whether the manifest requests the BLUETOOTH permission, not whether it is granted.
     * The result is cached, and any exception leaves it false.
     */
    private Boolean hasBluetoothPermission(Context context) {
        if (bluetoothPermission == null) {
            bluetoothPermission = false;

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);

                if (packageInfo.requestedPermissions != null) {
                    for (String permission : packageInfo.requestedPermissions) {
                        if (permission.equals(Manifest.permission.BLUETOOTH)) {
                            bluetoothPermission = true;
                            break;
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }

        return bluetoothPermission;
    }

    /**
     * The default display is fetched once and reused for every later context passed in.
     */
    private Display getDisplay(Context context) {
        if (display == null) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
        }

        return display;
    }

    /**
     * Adapter states paired with the lowercase names that toString returns. Unknown uses -1, which
     * no adapter state is mapped to here.
     */
    public enum BluetoothState {
        Connecting ("connecting", BluetoothAdapter.STATE_CONNECTING),
        Connected ("connected", BluetoothAdapter.STATE_CONNECTED),
        Disconnecting ("disconnecting", BluetoothAdapter.STATE_DISCONNECTING),
        Disconnected ("disconnected", BluetoothAdapter.STATE_DISCONNECTED),
        Off ("off", BluetoothAdapter.STATE_OFF),
        On ("on", BluetoothAdapter.STATE_ON),
        TurningOn ("turning_on", BluetoothAdapter.STATE_TURNING_ON),
        TurningOff ("turning_off", BluetoothAdapter.STATE_TURNING_OFF),
        Unknown ("unknown", -1);

        private final String name;
        private final int value;

        /**
         * Linear scan over the values. A state number not listed gives null, not Unknown.
         */
        public static BluetoothState fromValue(int value) {
            for (int i = 0; i < BluetoothState.values().length; i++) {
                if (BluetoothState.values()[i].getValue() == value) {
                    return BluetoothState.values()[i];
                }
            }

            return null;
        }

        BluetoothState(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * From API 23 the runtime permission is checked; below that, only the manifest request.
     * getDefaultAdapter itself returns null on devices without Bluetooth.
     */
    private BluetoothAdapter getBluetoothAdapter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !hasBluetoothPermission(context)) {
            return null;
        }

        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * null when the adapter is unavailable or the permission check fails.
     */
    public String getBluetoothName(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return null;
        }

        return bluetoothAdapter.getName();
    }

    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return BluetoothState.Unknown;
        }

        // May be null for an adapter state that BluetoothState does not list.
        return BluetoothState.fromValue(bluetoothAdapter.getState());
    }

    @SuppressLint("HardwareIds")
    public DeviceIdentity getDeviceIdentity(Context context) {
        DeviceIdentity deviceIdentity = new DeviceIdentity();
        deviceIdentity.AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceIdentity.DeviceModel = Build.MODEL;
        deviceIdentity.DeviceSerial = Build.SERIAL;
        return deviceIdentity;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static ArrayList<String> getLocales() {
        LocaleList localeList = LocaleList.getDefault();
        ArrayList<String> locales = new ArrayList<>();
        for (int i = 0; i < localeList.size(); i++) {
            locales.add(localeList.get(i).toString());
        }

        return locales;
    }

    /**
     * From API 21, the ordered SUPPORTED_ABIS list. Before that, CPU_ABI and CPU_ABI2, each only
     * when non-null.
     */
    public static List<String> getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS == null ? null : Arrays.asList(Build.SUPPORTED_ABIS);
        }

        List<String> list = new ArrayList<>();
        if (Build.CPU_ABI != null) {
            list.add(Build.CPU_ABI);
        }
        if (Build.CPU_ABI2 != null) {
            list.add(Build.CPU_ABI2);
        }
        return list;
    }

    /**
     * Returns true or null and never false. null below API 21, without a UserManager, or when the
     * named restriction is not set.
     */
    public static Boolean isWorkProfile(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return null;
        }

        return userManager.hasUserRestriction("WORK_PROFILE_RESTRICTION") ? true : null;
    }

    /**
     * Numeric codes 1 to 3 exposed through getValue.
     */
    public enum BatteryStatus {
        Unplugged(1),
        Charging(2),
        Full(3);

        private final int value;

        BatteryStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private volatile VideoQuality videoQuality;
    private volatile long lastFrameTimestamp;

    /**
     * The quality takes effect at the next size query: the frame sizes are computed again.
     */
    public void setVideoQuality(VideoQuality quality) {
        videoQuality = quality;
        scaledSize = null;
    }

    /**
     * A size that replaces the computed video frame size (the Unity frame in V4 mode); null clears
     * it.
     */
    public void setOverrideSize(Size size) {
        setPresetFrameSize(size);
    }

    /**
     * The video frame size, via the application context.
     */
    public Size getVideoSize() {
        return getVideoFrameSize(context());
    }

    public Size getFrameSize(CaptureMode mode) {
        return getFrameSize(context(), mode);
    }

    /**
     * Same result as getFrameSize(CaptureMode).
     */
    public Size getCaptureSize(CaptureMode mode) {
        return getFrameSize(context(), mode);
    }

    /**
     * The band that centres the shorter screen side in the frame; it is also the header of a
     * bitmap frame.
     */
    public int getPadding(CaptureMode mode) {
        return getOffset(context(), mode);
    }

    /**
     * Same value as getPadding: the offset of the given mode.
     */
    public int getHeaderHeight(CaptureMode mode) {
        return getOffset(context(), mode);
    }

    public float getScale(CaptureMode mode) {
        return getScale(context(), mode);
    }

    /**
     * The density stored at the last update(), not a fresh reading.
     */
    public float getDensity() {
        return getDensity(context());
    }

    /**
     * Reads the real metrics on each call, so it can differ from getDensity() until the geometry
     * is reset.
     */
    public Float getScreenDensity() {
        return getRealMetrics(context()).density;
    }

    /**
     * Compare with updateScreenDensity, which resets and recomputes the geometry.
     */
    public boolean isScreenDensityChanged() {
        return hasDensityChanged(context());
    }

    public void updateScreenDensity() {
        reset(context());
    }

    /**
     * Re-reads the storage stats and the display sizes.
     */
    public void refresh() {
        // A storage failure is logged and does not stop the display reset that follows.
        try {
            refreshStats();
        } catch (Exception e) {
            Logger.log(TAG, "Failed to refresh storage stats.", e);
        }
        reset(context());
    }

    /**
     * Only storage stats are re-read, and exceptions propagate to the caller.
     */
    public void refreshSensors() {
        refreshStats();
    }

    /**
     * The real display size in pixels, as it is rotated now.
     */
    public Size getDisplaySize() {
        // Real pixel size in the current rotation, e.g. 2400x1080 for a 1080x2400 panel turned 90
        // degrees.
        DisplayMetrics metrics = getRealMetrics(context());
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    public Size getScreenSize() {
        return getDisplaySize();
    }

    public int getScreenWidth() {
        return getDisplaySize().getWidth();
    }

    /**
     * The video scale: screen pixels per video frame pixel.
     */
    public float getScreenScale() {
        return getScale(context(), CaptureMode.Video);
    }

    public int getDensityDpi() {
        return getRealMetrics(context()).densityDpi;
    }

    public static String getDensityDpiName(DisplayMetrics metrics) {
        return getDensityBucket(metrics);
    }

    /**
     * All three rotation getters return the same degrees from getRotationDegrees.
     */
    public int getRotation() {
        return getRotationDegrees(context());
    }

    public int getDisplayRotation() {
        return getRotationDegrees(context());
    }

    public int getDisplayOrientation() {
        return getRotationDegrees(context());
    }

    public int getOrientation() {
        return getOrientation(context());
    }

    public int getScreenOrientation(Context context) {
        return getOrientation(context);
    }

    /**
     * Reads the configuration directly, without the square-screen check of getOrientation.
     */
    public int getConfigurationOrientation() {
        return context().getResources().getConfiguration().orientation;
    }

    /**
     * True on a screen whose shorter side is no wider than the largest preset frame (640 px), as
     * on small phones.
     */
    public boolean isWidthMatchingPreset() {
        DisplayMetrics metrics = getRealMetrics(context());
        return Math.min(metrics.widthPixels, metrics.heightPixels) <= LARGE_SIZES[LARGE_SIZES.length - 1];
    }

    /**
     * Stores the current wall-clock time in lastFrameTimestamp.
     */
    public void markFrameReceived() {
        lastFrameTimestamp = System.currentTimeMillis();
    }

    /**
     * The internal figures measure the root (system) directory.
     */
    public int getDiskFree() {
        return getInternalFreeSpace();
    }

    public int getDiskTotal() {
        return getInternalTotalSpace();
    }

    /**
     * Null when no external storage can be read (a restricted context).
     */
    public Integer getSdCardFree() {
        // ensureStatFs runs first so that a non-null externalStat means it was created.
        ensureStatFs();
        return externalStat == null ? null : getExternalFreeSpace();
    }

    public Integer getSdCardTotal() {
        ensureStatFs();
        return externalStat == null ? null : getExternalTotalSpace();
    }

    public int getSystemMemoryTotal() {
        return getTotalMemory(context());
    }

    public int getSystemMemoryFree() {
        return getAvailableMemory(context());
    }

    public int getAppMemoryTotal() {
        return getMemoryClass(context());
    }

    /**
     * Refills and returns the shared MemoryInfo object.
     */
    public ActivityManager.MemoryInfo getMemoryInfo() {
        ensureActivityManager(context());
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public String getAppVersion() {
        return getAppVersionName(context());
    }

    public int getAppBuildNumber() {
        return getAppVersionCode(context());
    }

    /**
     * null when no battery intent could be obtained, for instance in a restricted context;
     * otherwise the percentage.
     */
    public Float getBatteryLevel() {
        Context context = context();
        updateBatteryIntent(context);
        return batteryIntent == null ? null : getBatteryLevel(context);
    }

    /**
     * null when no battery intent exists; otherwise whether any power source is plugged in.
     */
    public Boolean isCharging() {
        Context context = context();
        updateBatteryIntent(context);
        return batteryIntent == null ? null : isPlugged(context);
    }

    public BatteryStatus getChargingState() {
        return getBatteryStatus(context());
    }

    public BluetoothState getBluetoothState() {
        return getBluetoothState(context());
    }

    public NetworkStatus getNetworkStatus() {
        return getNetworkStatus(context());
    }

    public GeneralNetworkInfo getNetworkInfo() {
        return getGeneralNetworkInfo(context());
    }

    public GeneralNetworkInfo getNetworkType() {
        return getGeneralNetworkInfo(context());
    }

    public List<CellularNetworkInfo> getCellularInfo() {
        return getCellularNetworkInfos(context());
    }

    public CellularNetworkInfo getCarrierName() {
        return getCellularNetworkInfo(context());
    }

    public DeviceIdentity getDeviceIdentity() {
        return getDeviceIdentity(context());
    }

    /**
     * Runs detection on the first call only, then serves the cached result, which may be null.
     */
    public Environment.Gpu getGpuName() {
        detectGpu();
        return getGpu();
    }

    /**
     * The name the user gave the device, or the Bluetooth name below API 25.
     */
    public String getDeviceName() {
        // From API 25 the global device name setting is used when present. Otherwise this falls
        // back to the Bluetooth adapter name, which is null without permission or adapter.
        Context context = context();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (name != null) {
                return name;
            }
        }
        return getBluetoothName(context);
    }

    /**
     * A device with an su binary on one of the usual paths counts as rooted.
     */
    public boolean isJailbroken() {
        // Four fixed paths are tested in order and the first existing one returns true.
        // File.exists also answers false when a path cannot be checked.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new java.io.File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        Context context = context();
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Seed of the second device id: the hardware, which stays the same across app installs.
     */
    public static String getAppId2Seed() {
        // Manufacturer, model, board and Android ID joined with underscores. A null Android ID is
        // appended as the text "null" by string concatenation.
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.BOARD + "_" + getAndroidId();
    }

    /**
     * Seed of the third device id: the app on this device.
     */
    public static String getAppId3Seed() {
        // The package name and Android ID joined with an underscore; without a context the package
        // part is empty.
        Context context = context();
        return (context != null ? context.getPackageName() : "") + "_" + getAndroidId();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static ArrayList<String> getChosenLocales() {
        return getLocales();
    }

    /**
     * True when the app runs with a managed configuration (MDM), null otherwise.
     */
    public static Boolean getMdmConfig() {
        // Returns true or null and never false. null below API 21, without a context or
        // RestrictionsManager, or when the restrictions bundle is missing or empty.
        Context context = context();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        android.content.RestrictionsManager manager =
                (android.content.RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (manager == null) {
            return null;
        }
        android.os.Bundle restrictions = manager.getApplicationRestrictions();
        return restrictions != null && !restrictions.isEmpty() ? true : null;
    }

    /**
     * false when no context or ActivityManager exists; otherwise the platform's low-RAM flag.
     */
    public static boolean isLowEndDevice() {
        Context context = context();
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    /**
     * None below API 29, where PowerManager has no thermal status, and when the power service is
     * missing.
     */
    public ThermalStatus getThermalStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ThermalStatus.None;
        }
        android.os.PowerManager powerManager = (android.os.PowerManager) context().getSystemService(Context.POWER_SERVICE);
        return powerManager == null ? ThermalStatus.None : ThermalStatus.fromIntValue(powerManager.getCurrentThermalStatus());
    }

    /**
     * The platform's thermal levels (PowerManager.THERMAL_STATUS_*).
     */
    public enum ThermalStatus {
        None(0),
        Light(1),
        Moderate(2),
        Severe(3),
        Critical(4),
        Emergency(5),
        Shutdown(6);

        private final int value;

        ThermalStatus(int value) {
            this.value = value;
        }

        public int toIntValue() {
            return value;
        }

        /**
         * Linear scan over the values; an unknown number maps to None.
         */
        public static ThermalStatus fromIntValue(int value) {
            for (ThermalStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return None;
        }
    }
}
