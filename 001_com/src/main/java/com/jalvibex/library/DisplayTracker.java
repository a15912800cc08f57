/*
 * Keeps a per-display snapshot of size, density, rotation and type for every display the
 * DisplayManager reports, and forwards display events to registered listeners. The singleton
 * registers a DisplayManager listener on the auxiliary handler and then loads all current
 * displays. Each added, changed or removed event is resolved to a Display, applied to the snapshot
 * map and then broadcast. The default display is also cached separately, both as a Display and as
 * its state. Display types come from hidden Display fields read by reflection, with built-in
 * fallback constants.
 */
package com.jalvibex.library;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.jalvibex.library.shared.types.collections.CopyOnWriteMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DisplayTracker extends ObservableBase<DisplayTracker.DisplayListener> {
    /**
     * Set only by updateDisplay for the default display id. getDisplayState returns it instead of
     * looking in the map, and it stays null until the default display has been loaded once.
     */
    private volatile DisplayState primaryDisplayState;
    /**
     * Filled once by getDefaultDisplay. getDisplay returns it first whenever its id matches the
     * request.
     */
    private Display primaryDisplay;
    private static volatile DisplayTracker instance = null;
    /**
     * Static and resolved from whichever non-null context reaches getDisplayManager first; later
     * contexts are ignored.
     */
    private static volatile DisplayManager displayManager = null;
    /**
     * Guards setUp and the lazy primary display lookup. updateDisplay synchronizes on the tracker
     * itself instead.
     */
    private final Object lock = new Object();
    private final CopyOnWriteMap<Integer, DisplayState> displayStates = new CopyOnWriteMap<>();
    /**
     * Scratch buffer shared by every updateDisplay call. It is safe only because that method is
     * synchronized.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Callbacks arrive on the handler passed at registration and are all routed through
     * onDisplayEvent.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            DisplayTracker.this.onDisplayEvent(DisplayEvent.ADDED, displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            DisplayTracker.this.onDisplayEvent(DisplayEvent.REMOVED, displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            DisplayTracker.this.onDisplayEvent(DisplayEvent.CHANGED, displayId);
        }
    };

    public enum DisplayEvent {
        ADDED,
        REMOVED,
        CHANGED
    }

    public enum DisplayType {
        UNKNOWN,
        INTERNAL,
        EXTERNAL,
        WIFI,
        OVERLAY,
        VIRTUAL,
        VIRTUAL_EMULATOR;

        /**
         * Compares the reflected mType value against the reflected TYPE_ constants. A value that
         * cannot be read comes back as -1 and ends as UNKNOWN. A virtual display is split further
         * by its unique id.
         */
        static DisplayType typeOf(Display display) {
            int i = DisplayTypeConstants.getType(display);
            if (i == DisplayTypeConstants.typeInternal) {
                return INTERNAL;
            }
            if (i == DisplayTypeConstants.typeExternal) {
                return EXTERNAL;
            }
            if (i == DisplayTypeConstants.typeWifi) {
                return WIFI;
            }
            if (i == DisplayTypeConstants.typeOverlay) {
                return OVERLAY;
            }
            if (i == DisplayTypeConstants.typeVirtual) {
                return DisplayTypeConstants.isVirtualEmulator(display) ? VIRTUAL_EMULATOR : VIRTUAL;
            }
            return UNKNOWN;
        }
    }

    /** Reads the hidden display type constants and fields of {@link Display} via reflection. */
    private static abstract class DisplayTypeConstants {
        /**
         * The constants below hold fallback values used whenever the matching Display field cannot
         * be read.
         */
        private static boolean constantsLoaded = false;
        private static Lookup uniqueIdField = null;
        private static Lookup typeMapField = null;
        static int typeUnknown = 0;
        static int typeInternal = 1;
        static int typeExternal = 2;
        static int typeWifi = 3;
        static int typeOverlay = 4;
        static int typeVirtual = 5;

        /**
         * If the lookup returns null, the field stays null and the lookup is tried again on the
         * next call.
         */
        private static void loadTypeField() {
            if (typeMapField != null) {
                return;
            }
            typeMapField = ReflectionUtils.findInvoker(Display.class, "mType", null, false);
        }

        private static void loadTypeConstants() {
            if (constantsLoaded) {
                return;
            }
            // The flag is set before any read, so each constant is looked up at most once. Each
            // constant falls back on its own when its read fails.
            constantsLoaded = true;
            typeUnknown = readTypeConstant("TYPE_UNKNOWN", 0);
            typeInternal = readTypeConstant("TYPE_INTERNAL", 1);
            typeExternal = readTypeConstant("TYPE_EXTERNAL", 2);
            typeWifi = readTypeConstant("TYPE_WIFI", 3);
            typeOverlay = readTypeConstant("TYPE_OVERLAY", 4);
            typeVirtual = readTypeConstant("TYPE_VIRTUAL", 5);
        }

        /**
         * The fallback applies when the field is missing or reading it throws.
         */
        private static int readTypeConstant(String fieldName, int fallbackValue) {
            Field field = ReflectionUtils.findField(Display.class, fieldName);
            if (field == null) {
                return fallbackValue;
            }
            try {
                return field.getInt(null);
            } catch (Throwable unused) {
                return fallbackValue;
            }
        }

        /**
         * Returns -1 when the mType lookup is missing or empty, the value is null, or reading it
         * throws.
         */
        public static int getType(Display display) {
            loadTypeField();
            loadTypeConstants();
            Lookup invoker = typeMapField;
            if (invoker == null || invoker.isEmpty()) {
                return -1;
            }
            try {
                Integer type = (Integer) typeMapField.get(display);
                return type == null ? -1 : type;
            } catch (Throwable unused) {
                return -1;
            }
        }

        /**
         * The nested field path is resolved on first use. The display counts as an emulator
         * display only when its unique id is non-empty and contains the emulator multidisplay
         * marker.
         */
        private static boolean isVirtualEmulator(Display display) {
            if (uniqueIdField == null) {
                uniqueIdField = ReflectionUtils.findInvoker(Display.class, "mDisplayInfo.uniqueId", null, false);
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
    }

    /**
     * Mutable snapshot of one display. It is updated in place on every change, so anyone holding
     * the object sees the newest values.
     */
    public static final class DisplayState {
        /**
         * Cleared by removeDisplay so that a state still held elsewhere no longer points at a
         * removed display.
         */
        Display display;
        private float scale;
        private float roundedScale;
        private float scaledDensity;
        private float xdpi;
        private float ydpi;
        private int rotation;
        private int densityDpi;
        private Size size;
        private int height;
        private int width;
        private int logicalWidth;
        private int logicalHeight;
        private DisplayType type = DisplayType.UNKNOWN;

        DisplayState() {
        }

        // Rounds to the nearest multiple of 0.5.
        private static float roundScale(float scale) {
            // For example, 2.625 has floor 2 and fraction 0.625, so it becomes 2.5; 2.8 becomes
            // 3.0 and 1.2 becomes 1.0.
            float floor = (float) Math.floor(scale);
            float fraction = scale - floor;
            return fraction >= 0.75f ? floor + 1.0f : fraction >= 0.25f ? floor + 0.5f : floor;
        }

        /**
         * Width and height are the measured size in the current orientation. The logical size
         * swaps them for quarter turns, so 1080x2400 at ROTATION_90 gives a logical size of
         * 2400x1080.
         */
        void update(int width, int height, float scale, int densityDpi, float scaledDensity, float xDpi, float yDpi, int rotation, DisplayType type) {
            Size size;
            this.type = type;
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.roundedScale = roundScale(scale);
            this.densityDpi = densityDpi;
            this.scaledDensity = scaledDensity;
            this.xdpi = xDpi;
            this.ydpi = yDpi;
            // A new Size object is created only when the dimensions change; otherwise the previous
            // instance is kept.
            if ((size = this.size) == null || (width != size.getWidth() || height != this.size.getHeight())) {
                this.size = new Size(width, height);
            }
            this.rotation = rotation;
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                this.logicalWidth = width;
                this.logicalHeight = height;
                return;
            }
            this.logicalWidth = height;
            this.logicalHeight = width;
        }

        public float getScale() {
            return this.scale;
        }

        public int getRotation() {
            return this.rotation;
        }

        public DisplayType getType() {
            return this.type;
        }
    }

    /**
     * The display may be null, for example after removal when no display can be found for the id.
     */
    public interface DisplayListener {
        void onDisplayEvent(DisplayEvent displayEvent, int displayId, Display display);
    }

    /**
     * Double-checked locking on the volatile field. The constructor runs setUp, so the first call
     * does the registration and the first load.
     */
    public static DisplayTracker getInstance() {
        if (instance == null) {
            synchronized (DisplayTracker.class) {
                if (instance == null) {
                    instance = new DisplayTracker();
                }
            }
        }
        return instance;
    }

    /**
     * setUp() performs the one-time setup here: it registers the display listener and loads the
     * current displays.
     */
    private DisplayTracker() {
        setUp();
    }

    private static DisplayManager getDisplayManager(Context context) {
        if (displayManager == null) {
            synchronized (DisplayTracker.class) {
                if (displayManager == null) {
                    displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                }
            }
        }
        return displayManager;
    }

    /**
     * Lookup order: the cached primary display, then getDefaultDisplay for the default id, then
     * the DisplayManager. The result is null when no context is available.
     */
    public Display getDisplay(int displayId) {
        Display display = this.primaryDisplay;
        if (display != null && display.getDisplayId() == displayId) {
            return this.primaryDisplay;
        }
        Context context = getContext();

        if (displayId == Display.DEFAULT_DISPLAY) {
            return getDefaultDisplay(context);
        }

        DisplayManager manager;
        if (context != null && (manager = getDisplayManager(context)) != null) {
            return manager.getDisplay(displayId);
        }
        return null;
    }

    @Override
    public void setUp() {
        // The flag is checked outside and inside lock so setup runs once. It is set before the
        // context check, so a null context leaves the tracker permanently without a listener or
        // loaded displays.
        if (this.setUpDone) {
            return;
        }
        synchronized (this.lock) {
            if (this.setUpDone) {
                return;
            }
            this.setUpDone = true;
            Context context = getContext();
            if (context == null) {
                Logger.logInfo("JalvibexTrackerDisplay", "Failed to initialize display tracker: context is null");
                return;
            }
            DisplayManager manager = getDisplayManager(context);
            if (manager != null) {
                // Registration comes before loadDisplays, so an event raised during the load is
                // not missed. It may be applied twice, and updateDisplay tolerates that.
                manager.registerDisplayListener(this.displayListener, ThreadHelper.getAuxHandler());
            }
            loadDisplays();
        }
    }

    /**
     * Only VIRTUAL displays are excluded; VIRTUAL_EMULATOR and UNKNOWN displays are kept. The list
     * is sized to the map, so it may have fewer entries than its capacity.
     */
    public List getActiveDisplays() {
        List displays = new ArrayList(this.displayStates.size());

        for (DisplayState state : this.displayStates.values()) {
            if (state != null && state.getType() != DisplayType.VIRTUAL) {
                displays.add(state.display);
            }
        }
        return displays;
    }

    public DisplayState getDisplayState(int displayId) {
        if (displayId == Display.DEFAULT_DISPLAY) {
            return this.primaryDisplayState;
        }
        return this.displayStates.get(displayId);
    }

    /**
     * Resolved lazily once under lock; stays null while the context is null.
     */
    public Display getDefaultDisplay(Context context) {
        DisplayManager manager;
        if (this.primaryDisplay == null && context != null) {
            synchronized (this.lock) {
                if (this.primaryDisplay == null && (manager = getDisplayManager(context)) != null) {
                    this.primaryDisplay = manager.getDisplay(Display.DEFAULT_DISPLAY);
                }
            }
        }
        return this.primaryDisplay;
    }

    /**
     * An added display that cannot be resolved is logged and skipped, but onDisplayEvent still
     * notifies listeners with a null display.
     */
    private void onDisplayAvailable(int displayId, Display display) {
        if (display == null) {
            Logger.logInfo("JalvibexTrackerDisplay", "Could not get display for displayId: " + displayId);
            return;
        }
        updateDisplay(displayId, display);
    }

    /**
     * The Display reference is cleared before the entry leaves the map. The cached primary state
     * is left untouched.
     */
    private void removeDisplay(int displayId) {
        DisplayState state = this.displayStates.get(displayId);
        if (state != null) {
            state.display = null;
        }
        this.displayStates.remove(displayId);
    }

    private void loadDisplays() {
        // The map is emptied even when the context or manager is missing, so a failed load leaves
        // no displays tracked.
        this.displayStates.clear();
        Context context = getContext();
        if (context == null) {
            Logger.logInfo("JalvibexTrackerDisplay", "Failed to get context for displays");
            return;
        }
        DisplayManager manager = getDisplayManager(context);
        if (manager == null) {
            return;
        }
        for (Display display : manager.getDisplays()) {
            updateDisplay(display.getDisplayId(), display);
        }
    }

    /**
     * Synchronized because every call writes into the shared metrics buffer. A null display is
     * looked up by id, and an invalid one is skipped without changing any state.
     */
    private synchronized void updateDisplay(int displayId, Display display) {
        if (display == null) {
            display = getDisplay(displayId);
        }
        if (display == null || !display.isValid()) {
            return;
        }
        // Starts from the real metrics. On API 30 and later the size is replaced by the window
        // manager's maximum window bounds, and the density is replaced only on API 34 and later.
        // If that path throws, the error is logged and the real metrics are kept.
        display.getRealMetrics(this.metrics);
        DisplayMetrics displayMetrics = this.metrics;

        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager windowManager = WindowTracker.getInstance().getWindowManager(displayId);
                if (windowManager != null) {
                    WindowMetrics currentWindowMetrics = windowManager.getMaximumWindowMetrics();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        density = currentWindowMetrics.getDensity();
                    }
                    widthPixels = Math.abs(currentWindowMetrics.getBounds().width());
                    heightPixels = Math.abs(currentWindowMetrics.getBounds().height());
                }
            } catch (Throwable th) {
                Logger.logError("JalvibexTrackerDisplay", "Failed to get window metrics", th);
            }
        }
        DisplayState state = this.displayStates.get(displayId);
        boolean isNew = false;
        // An existing state is updated in place. A new state is put into the map only after it is
        // fully filled, so readers of the map never see an empty one.
        if (state == null) {
            isNew = true;
            state = new DisplayState();
        }
        state.display = display;
        DisplayType type = DisplayType.typeOf(display);
        DisplayMetrics metrics = this.metrics;
        state.update(widthPixels, heightPixels, density, metrics.densityDpi, metrics.scaledDensity, metrics.xdpi, metrics.ydpi, display.getRotation(), type);
        if (displayId == Display.DEFAULT_DISPLAY) {
            this.primaryDisplayState = state;
        }
        if (isNew) {
            this.displayStates.put(displayId, state);
        }
    }

    private void onDisplayEvent(DisplayEvent displayEvent, int displayId) {
        // The display is resolved before the event is handled. For a removed display this is
        // usually null, and listeners are notified in every case.
        Display display = getDisplay(displayId);
        switch (displayEvent) {
            case ADDED:
                onDisplayAvailable(displayId, display);
                break;
            case REMOVED:
                removeDisplay(displayId);
                break;
            case CHANGED:
                updateDisplay(displayId, display);
                break;
        }
        notifyListeners(displayEvent, displayId, display);
    }

    private void notifyListeners(DisplayEvent displayEvent, int displayId, Display display) {
        // Returns early when neither plain listeners nor keyed values are registered with
        // ObservableBase. Otherwise it tries DisplayUtils once more for a null display, then calls
        // the plain listeners before the keyed ones.
        if (!hasListeners() && !hasValues()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            Logger.logInfo("JalvibexTrackerDisplay", "Failed to get context for display: " + displayId);
            return;
        }
        if (display == null) {
            display = DisplayUtils.getDisplayById(context, displayId);
        }
        for (DisplayListener displayListener : getListeners()) {
            displayListener.onDisplayEvent(displayEvent, displayId, display);
        }
        for (DisplayListener displayListener : getValues()) {
            displayListener.onDisplayEvent(displayEvent, displayId, display);
        }
    }
}
