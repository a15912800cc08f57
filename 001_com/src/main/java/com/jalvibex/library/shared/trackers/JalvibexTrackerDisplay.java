/*
 * Keeps a per-display cache of size, density, rotation and type for the displays the system
 * DisplayManager reports, and tells registered listeners when displays are added, changed or
 * removed. Building the singleton runs initialize, which registers a platform display listener on
 * workHandler and fills the cache through refreshAllDisplays. Each platform callback goes to
 * handleDisplayEvent, which refreshes or drops the cached entry before forwarding the event.
 * updateDisplayMetrics fills every cached value: it reads real metrics into a shared scratch
 * object, prefers maximum window bounds on newer platform levels, and writes into a DisplayMetrics
 * object that is reused across updates. Display type is read by reflection through
 * DisplayTypeResolver.
 */
package com.jalvibex.library.shared.trackers;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.reflection.ReflectionField;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class JalvibexTrackerDisplay extends JalvibexTrackerBase<JalvibexTrackerDisplay.DisplayListener> {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built tracker.
     */
    private static volatile JalvibexTrackerDisplay instance;
    /**
     * Static and fetched once by getDisplayManager, so the system service from the first context
     * that asks is reused by every later caller.
     */
    private static volatile DisplayManager displayManager;
    /**
     * Same object as the map entry for Display.DEFAULT_DISPLAY, reassigned only by
     * updateDisplayMetrics. It stays null until the default display has been measured once, and it
     * keeps the old object after a refreshAllDisplays clear until the default display is measured
     * again.
     */
    private volatile DisplayMetrics primaryMetrics;

    // Cache for supportsConcurrentInternalDisplay
    private Boolean concurrentInternalDisplays = null;
    /**
     * Guards initialize so only one thread registers the listener and fills the cache.
     */
    private final Object initLock = new Object();

    /**
     * Cached metrics keyed by display id. An entry exists only after its display was valid and
     * measured at least once.
     */
    private final ConcurrentHashMap<Integer, DisplayMetrics> metricsByDisplayId = new ConcurrentHashMap<>();
    /**
     * Scratch buffer reused by every updateDisplayMetrics call. That method is synchronized, so
     * two updates cannot overwrite each other's values between the read and the copy into
     * DisplayMetrics.
     */
    private final android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();

    /**
     * Initializing here means the first getInstance call already registers the platform listener
     * and fills the cache.
     */
    private JalvibexTrackerDisplay() {
        initialize();
    }

    /**
     * Double-checked singleton: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each building a
     * tracker.
     */
    @NonNull
    public static JalvibexTrackerDisplay getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerDisplay.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerDisplay();
                }
            }
        }

        return instance;
    }

    /**
     * Used on the ADDED path. A null display, which happens when the DisplayManager no longer
     * knows the id, is only logged, and the cache is left as it is.
     */
    private void refreshDisplay(int displayId, @Nullable Display display) {
        if (display != null) {
            updateDisplayMetrics(displayId, display);
        } else {
            JalvibexLogger.w(
                    "JalvibexTrackerDisplay",
                    "Could not get display for displayId: " + displayId
            );
        }
    }

    /**
     * Clearing display before removal means any caller still holding this DisplayMetrics gets ""
     * from getName, -1 from getState, and the last stored value from getRotation, instead of
     * querying a removed display.
     */
    private void removeDisplayMetrics(int displayId) {
        DisplayMetrics metrics = metricsByDisplayId.get(displayId);

        if (metrics != null) {
            metrics.display = null;
        }

        metricsByDisplayId.remove(displayId);
    }

    /**
     * Rebuilds the cache from scratch. If the context or the manager is unavailable, the cache
     * stays empty after the clear.
     */
    private void refreshAllDisplays() {
        metricsByDisplayId.clear();

        Context context = getContext();

        if (context == null) {
            JalvibexLogger.w("JalvibexTrackerDisplay", "Failed to get context for displays");
            return;
        }

        DisplayManager manager = getDisplayManager(context);

        if (manager == null) {
            return;
        }

        Display[] allDisplays = manager.getDisplays();

        for (Display currentDisplay : allDisplays) {
            int displayId = currentDisplay.getDisplayId();
            updateDisplayMetrics(displayId, currentDisplay);
        }
    }

    /**
     * Fills or refreshes the cached entry for one display. With a null argument it looks the
     * display up by id, and it returns without touching the cache when no valid display is found
     * or real metrics cannot be read.
     */
    private synchronized void updateDisplayMetrics(int displayId, @Nullable Display newDisplay) {
        Display display = newDisplay != null ? newDisplay : getDisplayById(displayId);

        if (display == null) {
            return;
        }

        // An invalid display leaves any existing entry with its previous values.
        if (!display.isValid()) {
            return;
        }

        try {
            display.getRealMetrics(realMetrics);
        } catch (Throwable e) {
            JalvibexLogger.e(
                    "JalvibexTrackerDisplay",
                    "Failed to get display real metrics for displayId=" + displayId,
                    e
            );
            return;
        }

        int rotation = display.getRotation();
        int widthPixels = realMetrics.widthPixels;
        int heightPixels = realMetrics.heightPixels;
        float density = realMetrics.density;
        // From Android R, the maximum window bounds replace the real-metrics width and height, and
        // density is taken from window metrics only from UPSIDE_DOWN_CAKE. If this block throws,
        // the real-metrics values read above are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager windowManager = JalvibexTrackerUI.getInstance().getWindowManager(displayId);
                if (windowManager != null) {
                    WindowMetrics metrics = windowManager.getMaximumWindowMetrics();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        density = metrics.getDensity();
                    }
                    widthPixels = Math.abs(metrics.getBounds().width());
                    heightPixels = Math.abs(metrics.getBounds().height());
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerDisplay", "Failed to get window metrics", e);
            }
        }
        // An existing entry is updated in place, so DisplayMetrics references handed out earlier
        // see the new values.
        DisplayMetrics metrics = metricsByDisplayId.get(displayId);
        boolean insert = false;
        if (metrics == null) {
            insert = true;
            metrics = new DisplayMetrics(displayId);
        }
        metrics.display = display;
        DisplayType displayType = DisplayType.fromDisplay(display);
        metrics.setMetrics(
                widthPixels,
                heightPixels,
                density,
                realMetrics.densityDpi,
                realMetrics.scaledDensity,
                realMetrics.xdpi,
                realMetrics.ydpi,
                rotation,
                displayType
        );
        // Keeps the default-display shortcut pointing at the current map entry, including a new
        // object created after refreshAllDisplays cleared the map.
        if (displayId == Display.DEFAULT_DISPLAY) {
            if (primaryMetrics != metrics) {
                primaryMetrics = metrics;
            }
        }
        // A new entry goes into the map only after setMetrics, so map readers never see an
        // unfilled object.
        if (insert) {
            metricsByDisplayId.put(displayId, metrics);
        }
    }

    /**
     * Turns a platform callback into a cache update plus a listener notification. ADDED and
     * CHANGED notify later on workHandler, while REMOVED notifies at once.
     */
    private void handleDisplayEvent(EventType eventType, int displayId) {
        Display display = getDisplayById(displayId);
        switch (eventType) {
            // ADDED refreshes with the display fetched above, then falls through, so CHANGED's
            // immediate update and delayed notification apply to it as well.
            case ADDED:
                refreshDisplay(displayId, display);
                // fall through
            case CHANGED:
                updateDisplayMetrics(displayId, null);
                // Listeners for ADDED and CHANGED are told only from this task, 40 ms later, after
                // one more re-measure. They get the original eventType and a freshly looked-up
                // display.
                workHandler.postDelayed(() -> {
                    // Refresh again after a short delay before notifying listeners
                    updateDisplayMetrics(displayId, null);
                    notifyDisplayListeners(eventType, displayId, getDisplayById(displayId));
                }, 40);
                break;
            // The entry is dropped before listeners hear of it, so a listener that queries the
            // tracker no longer finds metrics for this id. The display passed on may be null.
            case REMOVED:
                removeDisplayMetrics(displayId);
                notifyDisplayListeners(eventType, displayId, display);
                break;
        }
    }

    /**
     * Returns early when nothing listens. Otherwise a null display is looked up again through
     * DisplayUtils, and plain listeners are called before bound listeners, all on the calling
     * thread.
     */
    private void notifyDisplayListeners(EventType eventType, int displayId, Display newDisplay) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        Context context = getContext();

        if (context == null) {
            JalvibexLogger.w(
                    "JalvibexTrackerDisplay",
                    "Failed to get context for display: " + displayId
            );

            return;
        }

        if (newDisplay == null) {
            newDisplay = DisplayUtils.getDisplayById(context, displayId);
        }

        for (DisplayListener listener : getListeners()) {
            listener.onDisplayEvent(eventType, displayId, newDisplay);
        }

        for (DisplayListener listener : getBoundListeners()) {
            listener.onDisplayEvent(eventType, displayId, newDisplay);
        }
    }

    public enum EventType {
        ADDED,
        REMOVED,
        CHANGED
    }

    /**
     * Tracker-side classification of a display, derived from the display's hidden type code.
     */
    public enum DisplayType {
        UNKNOWN,
        INTERNAL,
        EXTERNAL,
        WIFI,
        OVERLAY,
        VIRTUAL,
        VIRTUAL_EMULATOR;

        /**
         * Maps the reflected type code to an enum value. A code of -1 from a failed read, the
         * unknown code, or any unmatched code gives UNKNOWN. A virtual display whose unique id
         * carries the emulator marker becomes VIRTUAL_EMULATOR.
         */
        static DisplayType fromDisplay(Display display) {
            int type = DisplayTypeResolver.getTypeCode(display);
            if (type == DisplayTypeResolver.typeInternal) {
                return DisplayType.INTERNAL;
            } else if (type == DisplayTypeResolver.typeExternal) {
                return DisplayType.EXTERNAL;
            } else if (type == DisplayTypeResolver.typeWifi) {
                return DisplayType.WIFI;
            } else if (type == DisplayTypeResolver.typeOverlay) {
                return DisplayType.OVERLAY;
            } else if (type == DisplayTypeResolver.typeVirtual) {
                if (DisplayTypeResolver.isEmulatorDisplay(display)) {
                    return DisplayType.VIRTUAL_EMULATOR;
                }
                return DisplayType.VIRTUAL;
            }

            return DisplayType.UNKNOWN;
        }

        /**
         * Lowercase labels, with "unknown" covering UNKNOWN through the default branch.
         */
        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case INTERNAL:
                    return "internal";
                case EXTERNAL:
                    return "external";
                case WIFI:
                    return "wifi";
                case OVERLAY:
                    return "overlay";
                case VIRTUAL:
                    return "virtual";
                case VIRTUAL_EMULATOR:
                    return "virtual_emulator";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Receives add, change and remove events. The display argument can be null, for example after
     * removal.
     */
    public interface DisplayListener {
        void onDisplayEvent(@NonNull EventType eventType, int displayId, @Nullable Display display);
    }

    /**
     * Mutable snapshot of one display's metrics, written only through setMetrics by the tracker,
     * so values can change between two getter calls.
     */
    public static final class DisplayMetrics {
        /**
         * Package-private live handle set by the tracker and nulled on removal. The name, state
         * and rotation getters read through it while it is set.
         */
        Display display;
        private final int displayId;
        /**
         * Replaced only when width or height changes, so the same Size object is returned while
         * the resolution is stable.
         */
        private Size resolutionPixels;

        private int widthPixels;
        private int heightPixels;
        /**
         * Computed from the stored width and height divided by the normalized density, without
         * swapping for rotation.
         */
        private int naturalWidthDips;
        private int naturalHeightDips;
        private float density;
        private float normalizedDensity;
        private int densityDpi;
        private float scaledDensity;
        private float xdpi;
        private float ydpi;
        private int rotation;
        private DisplayType type = DisplayType.UNKNOWN;

        DisplayMetrics(int displayId) {
            this.displayId = displayId;
        }

        /**
         * Returns the display identifier this metrics snapshot belongs to.
         */
        public int getDisplayId() {
            return displayId;
        }

        /** Returns the display resolution. */
        public Size getResolutionPixels() {
            return resolutionPixels;
        }

        /**
         * Returns the current surface width in pixels.
         */
        public int getWidthPixels() {
            return widthPixels;
        }

        /**
         * Returns the current surface height in pixels.
         */
        public int getHeightPixels() {
            return heightPixels;
        }

        public int getNaturalWidthDips() {
            return naturalWidthDips;
        }

        public int getNaturalHeightDips() {
            return naturalHeightDips;
        }

        /** Returns the natural width of the display in pixels. */
        public int getNaturalWidthPixels() {
            // Undoes rotation by swapping axes at 90 and 270 degrees. With ROTATION_90, width 2400
            // and height 1080, the natural width is 1080.
            int rotation = getRotation();
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? widthPixels : heightPixels;
        }

        public int getNaturalHeightPixels() {
            int rotation = getRotation();
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? heightPixels : widthPixels;
        }

        /**
         * Returns the screen density scaling factor (before rounding to nearest half).
         */
        public float getDensity() {
            return density;
        }

        /**
         * Returns the screen density scaling factor, rounded to the nearest half.
         */
        public float getNormalizedDensity() {
            return normalizedDensity;
        }

        /**
         * Returns the screen density in DPI.
         */
        public int getDensityDpi() {
            return densityDpi;
        }

        public float getScaledDensity() {
            return scaledDensity;
        }

        public float getXdpi() {
            return xdpi;
        }

        public float getYdpi() {
            return ydpi;
        }

        @NonNull
        public String getName() {
            if (display != null) {
                return display.getName();
            }
            return "";
        }

        public int getState() {
            if (display != null) {
                return display.getState();
            }
            return -1;
        }

        /**
         * Prefers the live rotation of a valid display and falls back to the value stored at the
         * last update.
         */
        public int getRotation() {
            if (display != null && display.isValid()) {
                return display.getRotation();
            }
            return rotation;
        }

        public DisplayType getType() {
            return type;
        }

        /**
         * Rounds to the nearest half with quarter thresholds: 2.625 has remainder 0.625, which
         * gives 2.5, while 2.75 gives 3.0 and 2.2 gives 2.0.
         */
        private static float roundDensity(float density) {
            float floor = (float) Math.floor(density);
            float rem = density - floor;
            if (rem >= 0.75f) {
                return floor + 1;
            } else if (rem >= 0.25f) {
                return floor + 0.5f;
            } else {
                return floor;
            }
        }

        void setMetrics(int widthPixels, int heightPixels, float density, int densityDpi,
                        float scaledDensity, float xdpi, float ydpi, int rotation, DisplayType type) {
            this.type = type;
            this.widthPixels = widthPixels;
            this.heightPixels = heightPixels;
            this.density = density;
            this.normalizedDensity = roundDensity(density);
            this.densityDpi = densityDpi;
            this.scaledDensity = scaledDensity;
            this.xdpi = xdpi;
            this.ydpi = ydpi;

            // The 0.01 floor keeps a zero or negative density from causing a division by zero.
            // With width 1080 and density 2.625, normalized to 2.5, naturalWidthDips is 432.
            float realDensity = Math.max(normalizedDensity, 0.01f);
            naturalWidthDips = Math.round(this.widthPixels / realDensity);
            naturalHeightDips = Math.round(this.heightPixels / realDensity);

            if (resolutionPixels == null || (widthPixels != resolutionPixels.getWidth() || heightPixels != resolutionPixels.getHeight())) {
                resolutionPixels = new Size(widthPixels, heightPixels);
            }

            this.rotation = rotation;
        }
    }

    /**
     * Reads Display's hidden type field and type constants by reflection, caching the lookups in
     * static fields after first use.
     */
    private abstract static class DisplayTypeResolver {
        private static ReflectionField typeField;
        private static ReflectionField uniqueIdField;
        private static boolean typeConstantsReady = false;
        /**
         * Fallback codes used until initTypeConstants runs, and for any constant it cannot read.
         */
        static int typeUnknown = 0;
        static int typeInternal = 1;
        static int typeExternal = 2;
        static int typeWifi = 3;
        static int typeOverlay = 4;
        static int typeVirtual = 5;

        /**
         * Returns the reflected type code, or -1 when the field is missing, the read throws, or
         * the value is null.
         */
        public static int getTypeCode(Display display) {
            ensureTypeField();
            initTypeConstants();
            if (typeField == null || typeField.isEmpty()) {
                return -1;
            }
            try {
                Integer result = (Integer) typeField.get(display);
                if (result == null) {
                    return -1;
                }
                return result;
            } catch (Throwable ignored) {
            }
            return -1;
        }

        /**
         * Looks up the unique-id field once, then reports true only when the id string contains
         * the emulator multi-display marker. A missing field or an empty id gives false.
         */
        private static boolean isEmulatorDisplay(Display display) {
            if (uniqueIdField == null) {
                uniqueIdField = JalvibexReflectionProvider.getDeclaredFieldWrapped(
                        Display.class,
                        "mDisplayInfo.uniqueId",
                        null,
                        false
                );
            }

            if (uniqueIdField.isEmpty()) {
                return false;
            }

            String uniqueId = (String) uniqueIdField.get(display);

            if (StringUtils.isNullOrEmpty(uniqueId)) {
                return false;
            }

            return uniqueId.contains("com.android.emulator.multidisplay");
        }

        private static void ensureTypeField() {
            if (typeField == null) {
                typeField = JalvibexReflectionProvider.getDeclaredFieldWrapped(
                        Display.class,
                        "mType",
                        null,
                        false
                );
            }
        }

        /**
         * The flag is set before reading, so the constants are read at most once, and any that
         * cannot be read keep their fallback.
         */
        private static void initTypeConstants() {
            if (typeConstantsReady) {
                return;
            }
            typeConstantsReady = true;
            typeUnknown = readTypeConstant("TYPE_UNKNOWN", 0);
            typeInternal = readTypeConstant("TYPE_INTERNAL", 1);
            typeExternal = readTypeConstant("TYPE_EXTERNAL", 2);
            typeWifi = readTypeConstant("TYPE_WIFI", 3);
            typeOverlay = readTypeConstant("TYPE_OVERLAY", 4);
            typeVirtual = readTypeConstant("TYPE_VIRTUAL", 5);
        }

        /**
         * Reads a static int constant, since getInt(null) needs no instance. Any lookup or access
         * failure returns the fallback.
         */
        private static int readTypeConstant(String constantName, int fallback) {
            Field field = JalvibexReflectionProvider.getDeclaredFieldSafe(Display.class, constantName);
            if (field == null) {
                return fallback;
            }
            try {
                return field.getInt(null);
            } catch (Throwable ignored) {
                return fallback;
            }
        }
    }

    /**
     * Double-checked lazy fetch of the system service. A null result is not cached, so later calls
     * try again.
     */
    private static DisplayManager getDisplayManager(Context context) {
        if (displayManager == null) {
            synchronized (JalvibexTrackerDisplay.class) {
                if (displayManager == null) {
                    displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                }
            }
        }
        return displayManager;
    }

    /**
     * Returns the {@link Display} associated with the given displayId, if any.
     */
    @Nullable
    public Display getDisplayById(int displayId) {
        // Returns null when no context or manager is available, or when the manager does not know
        // the id.
        Context context = getContext();
        if (context == null) {
            return null;
        }
        DisplayManager manager = getDisplayManager(context);
        if (manager == null) {
            return null;
        }
        return manager.getDisplay(displayId);
    }

    @Override
    public void initialize() {
        // initialized is set before the context check, so a first call with no context is never
        // retried and leaves the tracker without a listener or cache.
        if (initialized) {
            return;
        }

        synchronized (initLock) {
            if (initialized) {
                return;
            }

            initialized = true;
            Context context = getContext();

            if (context == null) {
                JalvibexLogger.w("JalvibexTrackerDisplay", "Failed to initialize display tracker: context is null");
                return;
            }

            DisplayManager manager = getDisplayManager(context);

            if (manager != null) {
                // The listener is registered before the first full refresh, and its callbacks run
                // on workHandler.
                manager.registerDisplayListener(displayListener, workHandler);
            }

            refreshAllDisplays();
        }
    }

    /**
     * Returns all currently attached displays of the optional display type filter.
     */
    @NonNull
    public List<Display> getCurrentDisplays(@Nullable DisplayType type) {
        // A null type returns every cached display that still has a live handle. The copy is built
        // under the map's monitor, and the returned list belongs to the caller.
        List<Display> displays = new ArrayList<>(metricsByDisplayId.size());
        synchronized (metricsByDisplayId) {
            for (DisplayMetrics sourceMetrics : metricsByDisplayId.values()) {
                DisplayMetrics displayMetrics = sourceMetrics;
                if (displayMetrics.display != null) {
                    if (type == null || displayMetrics.getType() == type) {
                        displays.add(displayMetrics.display);
                    }
                }
            }

            return displays;
        }
    }

    /**
     * Returns all currently attached displays excluding virtual display types.
     */
    @NonNull
    public List<Display> getCurrentPhysicalDisplays() {
        // Excludes only entries typed VIRTUAL. VIRTUAL_EMULATOR, OVERLAY, UNKNOWN and the others
        // are kept.
        List<Display> displays = new ArrayList<>(metricsByDisplayId.size());
        synchronized (metricsByDisplayId) {
            for (DisplayMetrics sourceMetrics : metricsByDisplayId.values()) {
                DisplayMetrics displayMetrics = sourceMetrics;
                if (displayMetrics != null && displayMetrics.display != null
                        && displayMetrics.getType() != DisplayType.VIRTUAL) {
                    displays.add(displayMetrics.display);
                }
            }

            return displays;
        }
    }

    @Nullable
    public DisplayType getDisplayType(int displayId) {
        // Returns null when the id has no cached entry, for example before its first measure or
        // after removal.
        DisplayMetrics metrics = metricsByDisplayId.get(displayId);

        if (metrics != null) {
            return metrics.getType();
        }

        return null;
    }

    @Nullable
    public DisplayMetrics getDisplayMetrics(int displayId) {
        // The default display is served from primaryMetrics, which can be null before the first
        // measure even when other displays are cached.
        if (displayId == Display.DEFAULT_DISPLAY) {
            return primaryMetrics;
        }

        return metricsByDisplayId.get(displayId);
    }

    /**
     * Checks if the device supports concurrent internal display.
     * This is based on the hidden config_supportsConcurrentInternalDisplays resource.
     */
    public boolean supportsConcurrentInternalDisplay() {
        // A computed answer is cached for the tracker's life. A missing context returns false
        // without caching, so a later call can still compute it.
        if (concurrentInternalDisplays != null) {
            return concurrentInternalDisplays;
        }

        Context context = getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexTrackerDisplay", "Failed to get context for concurrent internal display");
            return false;
        }

        Resources res = context.getResources();
        // getIdentifier returns 0 when the resource does not exist, and 0 also stays if the lookup
        // throws. Both cases cache false.
        int id = 0;
        try {
            // Check hidden resource but with fallback to avoid crash if it doesn't exist.
            // Using config_supportsConcurrentInternalDisplays
            id = res.getIdentifier("config_supportsConcurrentInternalDisplays", "bool", "android");
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexTrackerDisplay", "Failed to get config_supportsConcurrentInternalDisplays", e);
        }

        if (id == 0) {
            concurrentInternalDisplays = false;
            return false;
        }

        try {
            concurrentInternalDisplays = res.getBoolean(id);
        } catch (Throwable e) {
            // If we can't read it, assume false
            concurrentInternalDisplays = false;
        }

        return concurrentInternalDisplays;
    }

    /**
     * Forwards each platform callback to handleDisplayEvent. It is registered in initialize with
     * workHandler, so the callbacks run on that handler's thread.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            handleDisplayEvent(EventType.ADDED, displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            handleDisplayEvent(EventType.REMOVED, displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            handleDisplayEvent(EventType.CHANGED, displayId);
        }
    };
}
