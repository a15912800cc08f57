/*
 * Tracks per-display keyboard visibility, screen rotation and orientation, multi-window mode,
 * focus changes and newly appearing windows, and reports changes to the listeners returned by
 * getListeners() and getBoundListeners(). initialize() subscribes to display and activity events,
 * seeds keyboard states for the physical displays, registers a configuration callback for
 * orientation, and starts watching root views through either a window views listener found by
 * reflection or a scheduled poll. Activity decor views and new windows get shared static layout
 * and focus listeners, which call back through the singleton to recheck every tracked keyboard
 * state and forward focus changes. New root views are found by comparing the current window list
 * with a weakly held set of known roots, and each new one is classified as a popup, overlay or
 * dialog. Window managers and keyboard states are cached per display id in concurrent maps that
 * display events keep up to date.
 */
package com.jalvibex.library.shared.trackers;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inspector.WindowInspector;
import android.widget.PopupWindow;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.internal.Orientation;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.reflection.ReflectionField;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Singleton tracker whose listener type is UIChangeListener; instances are obtained only through
 * getInstance().
 */
public final class JalvibexTrackerUI extends JalvibexTrackerBase<JalvibexTrackerUI.UIChangeListener> {
    private static final String LOG_TAG = "JalvibexTrackerUI";

    /**
     * Multi-window classification returned by getMultiWindowMode; toString yields the lowercase
     * label, e.g. SplitScreen prints as "split_screen".
     */
    public enum MultiWindowMode {

        No("no"),
        SplitScreen("split_screen"),
        PictureInPicture("picture_in_picture");

        private final String value;

        MultiWindowMode(String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Double-checked singleton: volatile makes the instance built inside the synchronized block
     * visible to threads that read it on the unsynchronized fast path.
     */
    private static volatile JalvibexTrackerUI instance;

    /**
     * Both listeners are static and created once, so every add and remove call passes the same
     * object, and removal by identity in attachListeners and detachFromActivity depends on that.
     * They reach the tracker through getInstance().
     */
    private static final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = JalvibexTrackerUI::onGlobalLayout;
    private static final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = JalvibexTrackerUI::onGlobalFocusChange;

    public static @NonNull JalvibexTrackerUI getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerUI.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerUI();
                }
            }
        }

        return instance;
    }

    /**
     * Guards initialization, setup of the window views listener, the poll task and the write of
     * the default window manager.
     */
    private final Object lock = new Object();

    /**
     * Created by startOrientationTracking and registered with the context as component callbacks.
     */
    private OrientationTracker orientationTracker;

    // Map: DisplayId => ImeState
    // Using ConcurrentHashMap for lock-free reads
    private final ConcurrentHashMap<Integer, ImeState> imeStates = new ConcurrentHashMap<>();

    /**
     * Filled lazily by getInputMethodManager.
     */
    private InputMethodManager inputMethodManager;

    // Map: DisplayId => WindowManager
    // Using ConcurrentHashMap for lock-free reads
    private final ConcurrentHashMap<Integer, WindowManager> windowManagers = new ConcurrentHashMap<>();
    // Cached window manager of the default display
    private WindowManager defaultWindowManager;

    /**
     * Set after a reflection failure while reading root views; once true, notifyRootViewsChanged
     * does nothing.
     */
    private boolean rootViewsUnsupported = false;
    /**
     * True once the reflected listener is registered. From then on polling is not scheduled and
     * notifyRootViewsChanged returns early, because root view lists arrive through the listener.
     */
    private boolean windowViewsListenerAdded = false;
    /**
     * Null until the first handleRootViews call, which seeds it; reset sets it back to null.
     */
    Set<View> knownRootViews;
    /**
     * Handle of the polling task, kept so reset can cancel it; it stays null when the window views
     * listener is used.
     */
    private JalvibexHandlerWrapper.ScheduledTask pollTask;

    private JalvibexTrackerUI() {
    }

    /**
     * Only decor views get the layout listener that drives keyboard rechecks, while every attached
     * view gets the focus listener. Removing before adding means that repeated calls for the same
     * view leave one registration of each listener, not several.
     */
    private void attachListeners(View view, boolean isDecorView) {
        ViewTreeObserver viewTreeObserver = UIUtils.getViewTreeObserver(view);
        if (viewTreeObserver == null) {
            return;
        }

        if (isDecorView) {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }

        viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener);
        viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener);
    }

    /**
     * Listeners are removed from both the new and the previous top activity before they are
     * attached to the new one, so an activity passed in both slots ends up registered at most
     * once. The last flag is passed to UIUtils.getDecorView when the new decor view is read.
     */
    private void attachToActivity(Activity activity, Activity possiblySameAsTopActivity, boolean activityHasPossiblyNoWindowFocus) {
        detachFromActivity(activity);
        detachFromActivity(possiblySameAsTopActivity);

        if (!UIUtils.canBeUsed(activity)) {
            return;
        }

        View view = UIUtils.getDecorView(activity, activityHasPossiblyNoWindowFocus);
        if (view == null) {
            return;
        }

        attachListeners(view, true);
    }

    /**
     * Each removal is tried on its own and any Throwable is swallowed, so a failure while removing
     * the layout listener still lets the focus listener be removed.
     */
    private void detachFromActivity(Activity activity) {
        if (!UIUtils.canBeUsed(activity)) {
            return;
        }

        View view = UIUtils.getDecorView(activity, false);
        if (view == null) {
            return;
        }

        ViewTreeObserver viewTreeObserver = UIUtils.getViewTreeObserver(view);
        if (viewTreeObserver == null) {
            return;
        }

        //noinspection EmptyCatchBlock
        try {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        } catch (Throwable ignored) {
        }

        //noinspection EmptyCatchBlock
        try {
            viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Height heuristic used before Android 11: the keyboard counts as shown when the root view's
     * height exceeds its visible display frame height by more than UIUtils.dipsToPixels(displayId,
     * 50), rounded. Example: a root height of 2000 and a frame height of 1250 leave a gap of 750,
     * which beats a 138-pixel threshold, so the result is true; a gap of 60 would give false.
     */
    private boolean isImeVisibleByHeight(int displayId, View decorView) {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            return false;
        }

        View rootView = decorView.getRootView();

        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

        int screenHeight = rootView.getHeight();
        int keypadHeight = screenHeight - rect.height();
        if (keypadHeight > Math.round(UIUtils.dipsToPixels(displayId, 50))) {
            return true;
        }

        return false;
    }

    /**
     * Reads keyboard visibility for the top activity of one display and stores it through
     * setImeVisibility; a display with no top activity or no decor view is recorded as hidden.
     */
    private void updateImeState(int displayId) {
        Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity(displayId);
        if (activity == null) {
            setImeVisibility(displayId, false);
            return;
        }

        View decorView = UIUtils.getDecorView(activity, false);
        if (decorView == null) {
            setImeVisibility(displayId, false);
            return;
        }

        boolean isVisible;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Null when the decor view is not attached to a window, and that case is treated as
            // hidden.
            WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                isVisible = rootWindowInsets.isVisible(WindowInsets.Type.ime());
            } else {
                isVisible = false;
            }
        } else {
            isVisible = isImeVisibleByHeight(displayId, decorView);
        }

        setImeVisibility(displayId, isVisible);
    }

    /**
     * Stores a change and notifies only when visibility or fullscreen differs from the stored
     * state. Fullscreen is queried only while visible, so a hidden keyboard is always stored as
     * (false, false). A display with no entry starts from a fresh hidden state that is kept only
     * if it changes: a first call with false stores nothing and notifies no one, while a first
     * call with true stores the state and reports it.
     */
    private void setImeVisibility(int displayId, boolean newValue) {
        ImeState previousState = imeStates.get(displayId);
        boolean isNewState = false;
        if (previousState == null) {
            isNewState = true;
            previousState = new ImeState();
        }

        boolean isNewFullscreen = false;
        if (newValue) {
            InputMethodManager inputMethodManager = getInputMethodManager();
            if (inputMethodManager != null) {
                isNewFullscreen = inputMethodManager.isFullscreenMode();
            }
        }

        // Example: with (true, false) stored, a switch to a fullscreen keyboard gives (true,
        // true), so listeners are notified even though visibility itself did not change.
        if (previousState.isVisible() != newValue || previousState.isFullscreen() != isNewFullscreen) {
            previousState.update(newValue, isNewFullscreen);

            if (isNewState) {
                imeStates.put(displayId, previousState);
            }

            // Listeners receive the same ImeState object that imeStates holds, so any reference
            // they keep reflects later updates.
            for (UIChangeListener listener : getListeners()) {
                listener.onKeyboardVisibilityChanged(displayId, previousState);
            }

            for (UIChangeListener listener : getBoundListeners()) {
                listener.onKeyboardVisibilityChanged(displayId, previousState);
            }
        }
    }

    /**
     * Caches the system service on first use; without a context it returns null and tries again on
     * the next call.
     */
    private InputMethodManager getInputMethodManager() {
        InputMethodManager inputMethodManager = this.inputMethodManager;
        if (inputMethodManager == null) {
            Context context = JalvibexContextProvider.getContext();
            if (context == null) {
                return null;
            }

            this.inputMethodManager = inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        return inputMethodManager;
    }

    /**
     * Seeds a hidden state for each current physical display before computing the real one, so
     * every physical display has an entry even while hidden, and setImeVisibility notifies only
     * for displays where the keyboard is already showing.
     */
    private void initImeStates() {
        List<Display> currentPhysicalDisplays = JalvibexTrackerDisplay.getInstance().getCurrentPhysicalDisplays();
        for (Display display : currentPhysicalDisplays) {
            int displayId = display.getDisplayId();

            imeStates.put(displayId, new ImeState());
            updateImeState(displayId);
        }
    }

    /**
     * Rotation fallback used when no display metrics exist. On the default display a portrait
     * configuration maps to ROTATION_0 and any other value, landscape or undefined, maps to
     * ROTATION_90. Other displays use their own Display rotation, or ROTATION_0 if the display is
     * not found.
     */
    @Rotation
    private int getFallbackRotation(int displayId) {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            return Surface.ROTATION_0;
        }

        if (displayId == Display.DEFAULT_DISPLAY) {
            int orientation = context.getResources().getConfiguration().orientation;
            return orientation == Configuration.ORIENTATION_PORTRAIT
                    ? Surface.ROTATION_0
                    : Surface.ROTATION_90;
        }

        Display display = DisplayUtils.getDisplayById(context, displayId);
        return display != null
                ? display.getRotation()
                : Surface.ROTATION_0;
    }

    /**
     * Orientation fallback used when no display metrics exist. It comes from the Display first,
     * and only on the default display is an Unknown result replaced from the configuration:
     * portrait gives Portrait and anything else gives LandscapeLeft. On other displays Unknown
     * stays Unknown.
     */
    @NonNull
    private Orientation getFallbackOrientation(int displayId) {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            return Orientation.Unknown;
        }

        Display display = DisplayUtils.getDisplayById(context, displayId);
        Orientation orientation = Orientation.fromDisplay(display);
        if (orientation == Orientation.Unknown && displayId == Display.DEFAULT_DISPLAY) {
            int configOrientation = context.getResources().getConfiguration().orientation;
            return configOrientation == Configuration.ORIENTATION_PORTRAIT
                    ? Orientation.Portrait
                    : Orientation.LandscapeLeft;
        } else {
            return orientation;
        }
    }

    /**
     * Without a context nothing is registered, and orientation changes are then not reported.
     */
    private void startOrientationTracking() {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            JalvibexLogger.i(LOG_TAG, "Cannot start orientation tracking: context is null");
            return;
        }

        this.orientationTracker = new OrientationTracker();
        context.registerComponentCallbacks(this.orientationTracker);
    }

    /**
     * Prefers the reflected window views listener. Only if that cannot be added is
     * notifyRootViewsChanged scheduled on the main handler, and the task is kept so that reset can
     * cancel it.
     */
    private void schedulePolling() {
        if (this.tryAddWindowViewsListener()) {
            return;
        }

        this.pollTask = JalvibexHandlerWrapper.scheduleOn(JalvibexHandlers.getMain(), this::notifyRootViewsChanged, 0, 200);
    }

    /**
     * Registers a callback for window view list changes on the global window manager, which is
     * read by reflection from the default display's WindowManager; the method is looked up by name
     * on that object's class. The flag is checked again inside the lock so concurrent callers
     * register at most once. A missing piece or a failed invocation returns false, and the caller
     * then falls back to polling.
     */
    private boolean tryAddWindowViewsListener() {
        if (windowViewsListenerAdded) {
            return true;
        }

        if (Build.VERSION.SDK_INT < 36) {
            // addWindowViewsListener is looked up only on API 36+
            return false;
        }

        synchronized (lock) {
            if (windowViewsListenerAdded)
                return true;

            WindowManager windowManager = getWindowManager(0);
            Object globalWindowManager = WindowInternals.getGlobalWindowManager(windowManager);
            if (globalWindowManager == null) {
                return false;
            }

            Method addWindowViewsListenerMethod = null;
            List<Method> methods = JalvibexReflectionProvider.getDeclaredMethods(globalWindowManager.getClass());
            if (!methods.isEmpty()) {
                // Takes the first declared method with that name without checking its parameter
                // types; the invoke below passes an Executor and a Consumer.
                for (Method method : methods) {
                    if (method.getName().equals("addWindowViewsListener")) {
                        addWindowViewsListenerMethod = method;
                        break;
                    }
                }
            }

            if (addWindowViewsListenerMethod == null) {
                return false;
            }

            final Method addMethod = addWindowViewsListenerMethod;
            // Delivered lists are handled with a null activity, so handleRootViews resolves the
            // owning activity for each new view itself.
            Consumer<List<View>> listener = value -> {
                if (value instanceof List) {
                    handleRootViews((List<View>)value, null);
                } else {
                    JalvibexLogger.w(LOG_TAG, "Root views are not a list. Type: " + value.getClass().getName());
                }
            };

            try {
                // Callbacks run on the main thread through an executor that wraps the main
                // handler.
                Executor executorForHandler = JalvibexHandlers.getExecutorForHandler(JalvibexHandlers.getMain());
                addMethod.invoke(globalWindowManager, executorForHandler, listener);
                // From here on, root view lists reach handleRootViews only through this listener.
                this.windowViewsListenerAdded = true;

                notifyRootViewsChanged();

                return true;
            } catch (Throwable e) {
                JalvibexLogger.e(LOG_TAG, "Failed to add window views listener", e);

                return false;
            }
        }
    }

    /**
     * Poll-driven path: reads the current root views and compares them with the known set, giving
     * new windows to the top activity. It is skipped while the application state is BACKGROUND or
     * when the top activity cannot be used.
     */
    private void notifyRootViewsChanged() {
        if (this.rootViewsUnsupported || this.windowViewsListenerAdded) {
            // Root views can't be read or are delivered by the window views listener
            return;
        }
        if (JalvibexTrackerApplication.getInstance().getState() == JalvibexTrackerApplication.ApplicationState.BACKGROUND) {
            // Skip while the app is in background
            return;
        }
        Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity();
        try {
            if (!UIUtils.canBeUsed(activity)) {
                return;
            }

            List<View> views = this.getRootViews();
            if (views == null) {
                return;
            }

            this.handleRootViews(views, activity);
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "New dialog presence notification propagation failed", exception);

            // Reflection errors mark root views as unsupported so later polls stop trying; other
            // errors are only logged, and the next poll tries again.
            if (JalvibexReflectionProvider.isReflectionException(exception)) {
                this.rootViewsUnsupported = true;
            }
        }
    }

    /**
     * Returns true only when the view's class is an inner class whose captured outer instance is a
     * PopupWindow, after sending onNewPopupWindowAppeared to the listeners. Names without '$'
     * return false without any reflection, and exceptions are logged and also give false.
     */
    private boolean notifyIfPopupWindow(View view) {
        // Heuristic to check if view is a popup:
        // its class is an inner class whose outer instance is a PopupWindow
        String name = view.getClass().getName();
        if (name.contains("$")) {
            try {
                Field outerClassInstanceField = JalvibexReflectionProvider.getOuterClassInstanceField(view);
                if (outerClassInstanceField == null) {
                    return false;
                }

                Object anotherView = outerClassInstanceField.get(view);
                if (anotherView instanceof PopupWindow) {
                    PopupWindow popupWindow = (PopupWindow)anotherView;
                    for (UIChangeListener listener : getListeners()) {
                        listener.onNewPopupWindowAppeared(popupWindow, view);
                    }

                    for (UIChangeListener listener : getBoundListeners()) {
                        listener.onNewPopupWindowAppeared(popupWindow, view);
                    }

                    return true;
                }

                return false;
            } catch (Throwable e) {
                JalvibexLogger.e(LOG_TAG, "Failed to check if view is a popup", e);
            }
        }

        return false;
    }

    /**
     * Classifies a new root view by its window layout params: popups first, then application
     * overlays, which are reported as new top views, then application windows and sub-windows,
     * which are reported as dialogs. Views without WindowManager.LayoutParams, of any other window
     * type, or that are not ViewGroups are ignored.
     */
    private void notifyNewWindow(Activity activity, View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof WindowManager.LayoutParams)) {
            return;
        }

        if (notifyIfPopupWindow(view)) {
            return;
        }

        int windowType = ((WindowManager.LayoutParams)layoutParams).type;
        if (windowType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
            // Overlay window: track its focus changes and report it as a new top view
            this.attachListeners(view, false);
            this.notifyNewTopView(activity, view);
            return;
        }

        boolean isApplicationWindow = windowType == WindowManager.LayoutParams.TYPE_APPLICATION;
        // FIRST_SUB_WINDOW to LAST_SUB_WINDOW is the platform's inclusive range of sub-window
        // types, such as panels attached to an application window.
        boolean isSubwindow = windowType >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && windowType <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
        if (!isApplicationWindow && !isSubwindow) {
            return;
        }

        if (!(view instanceof ViewGroup)) {
            return;
        }

        // Listeners are attached even when no one is subscribed, so focus changes in this window
        // are forwarded once listeners are added.
        this.attachListeners(view, false);

        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (UIChangeListener listener : getListeners()) {
            listener.onNewDialogAppeared(activity, view);
        }

        for (UIChangeListener listener : getBoundListeners()) {
            listener.onNewDialogAppeared(activity, view);
        }
    }

    /**
     * Non-ViewGroup views are ignored; otherwise the focus listener is attached before listeners
     * learn of the view.
     */
    private void notifyNewTopView(Activity activity, View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }

        this.attachListeners(view, false);

        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (UIChangeListener listener : getListeners()) {
            listener.onNewTopViewAppeared(activity, view);
        }

        for (UIChangeListener listener : getBoundListeners()) {
            listener.onNewTopViewAppeared(activity, view);
        }
    }

    /**
     * Builds a WindowManager from the display-specific visual context, so it belongs to that
     * display. It returns null when there is no context, the display is unknown, no visual context
     * exists or the lookup throws.
     */
    private WindowManager createWindowManager(int displayId) {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            return null;
        }

        Display display = DisplayUtils.getDisplayById(context, displayId);
        if (display == null) {
            return null;
        }

        try {
            Context visualContext = JalvibexContextProvider.getVisualContext(displayId);
            if (visualContext == null) {
                return null;
            }

            return (WindowManager) visualContext.getSystemService(Context.WINDOW_SERVICE);
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "Failed to get window manager", exception);

            return null;
        }
    }

    /**
     * Top activity change callback: moves the tracker's listeners from the previous top activity
     * to the new one, checks for new windows, and rechecks keyboard states when a new top activity
     * exists.
     */
    private void onDisplayChanged(int displayId, Activity topActivity, Activity previousTopActivity) {
        this.attachToActivity(topActivity, previousTopActivity, false);

        this.notifyRootViewsChanged();

        if (topActivity != null) {
            // Refresh keyboard states for the new top activity
            this.updateAllImeStates();
        }
    }

    /**
     * Only RESUMED is handled. true is passed for activityHasPossiblyNoWindowFocus because the
     * resumed activity may not have window focus yet.
     */
    private void onActivityEvent(JalvibexTrackerActivity.EventType eventType, Activity activity, Bundle params) {
        if (eventType == JalvibexTrackerActivity.EventType.RESUMED) {
            this.attachToActivity(activity, null, true);

            this.notifyRootViewsChanged();
        }
    }

    /**
     * Keeps the per-display caches in step with display events. Removal drops the window manager
     * and the keyboard state, an added display gets a new window manager and a hidden keyboard
     * state, and any other event rebuilds the window manager and rechecks the keyboard.
     */
    private void onDisplayEvent(JalvibexTrackerDisplay.EventType eventType, int displayId, Display display) {
        if (eventType == JalvibexTrackerDisplay.EventType.REMOVED) {
            this.windowManagers.remove(displayId);
            this.imeStates.remove(displayId);

            return;
        }

        WindowManager windowManager = this.createWindowManager(displayId);
        if (windowManager != null) {
            this.windowManagers.put(displayId, windowManager);
        }

        if (eventType == JalvibexTrackerDisplay.EventType.ADDED) {
            this.imeStates.put(displayId, new ImeState());
        } else {
            this.updateImeState(displayId);
        }
    }

    /**
     * Static so it can back the shared listener; a layout pass in any tracked decor view rechecks
     * the keyboard on every tracked display.
     */
    private static void onGlobalLayout() {
        getInstance().updateAllImeStates();
    }

    private static void onGlobalFocusChange(View oldFocus, View newFocus) {
        getInstance().notifyFocusedViewChanged(oldFocus, newFocus);
    }

    /**
     * Rechecks every display present in imeStates. Iterating over the concurrent key set tolerates
     * displays being added or removed meanwhile, and the lock stops two calls of this method from
     * running their loops at the same time.
     */
    private void updateAllImeStates() {
        // Check if we have any IME states to update
        if (imeStates.isEmpty()) {
            return;
        }

        // Check IME state for all tracked displays
        synchronized (imeStates) {
            for (Integer displayId : imeStates.keySet()) {
                updateImeState(displayId);
            }
        }
    }

    private void notifyFocusedViewChanged(View oldFocus, View newFocus) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (UIChangeListener listener : getListeners()) {
            listener.onFocusedViewChanged(oldFocus, newFocus);
        }

        for (UIChangeListener listener : getBoundListeners()) {
            listener.onFocusedViewChanged(oldFocus, newFocus);
        }
    }

    @Override
    public void initialize() {
        // Checked again under the lock so that concurrent calls set the tracker up only once. The
        // display and activity listeners are registered first, then keyboard states are seeded,
        // orientation tracking starts and root view watching begins.
        if (this.initialized) {
            return;
        }

        synchronized (this.lock) {
            if (this.initialized) {
                return;
            }

            this.initialized = true;

            JalvibexTrackerDisplay.getInstance()
                    .addListener(this::onDisplayEvent);

            JalvibexTrackerActivity.getInstance()
                    .addTopActivityChangeListener(this::onDisplayChanged)
                    .addListener(this::onActivityEvent);

            this.initImeStates();
            this.startOrientationTracking();
            this.schedulePolling();
        }
    }

    @Override
    public void reset(boolean removeListeners) {
        // Cancels polling and clears the known root views under the lock, so the next
        // handleRootViews call only reseeds the set without reporting anything; the base reset
        // runs afterwards, outside the lock.
        synchronized (this.lock) {
            JalvibexHandlerWrapper.ScheduledTask task = this.pollTask;
            if (task != null) {
                task.cancel();
                this.pollTask = null;
            }

            this.knownRootViews = null;
        }

        super.reset(removeListeners);
    }

    /**
     * Reads the per-display states.
     */
    public boolean isKeyboardVisibleOnAnyDisplay() {
        // Returns true as soon as one tracked display has a visible keyboard, and false when no
        // displays are tracked.
        for (ImeState imeState : this.imeStates.values()) {
            if (imeState.isVisible()) {
                return true;
            }
        }

        return false;
    }

    public boolean isKeyboardVisible() {
        // Display id 0 is Display.DEFAULT_DISPLAY.
        return isKeyboardVisible(0);
    }

    public boolean isKeyboardVisible(int displayId) {
        // Display ids that are not tracked report false.
        ImeState imeState = this.imeStates.get(displayId);
        if (imeState == null) {
            return false;
        }

        return imeState.isVisible();
    }

    @Rotation
    public int getScreenRotation(int displayId) {
        // Order of sources: the fallback when the display tracker has no metrics; on Android 11+
        // the top activity's display; then the display of the WindowManager cached for this id;
        // finally the rotation stored in the metrics.
        JalvibexTrackerDisplay.DisplayMetrics displayMetrics = JalvibexTrackerDisplay.getInstance().getDisplayMetrics(displayId);
        if (displayMetrics == null) {
            return getFallbackRotation(displayId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity(displayId);
            if (activity != null) {
                Display display = activity.getDisplay();
                if (display != null) {
                    return display.getRotation();
                }
            }
        }

        WindowManager windowManager = this.getWindowManager(displayId);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                return display.getRotation();
            }
        }

        return displayMetrics.getRotation();
    }

    @NonNull
    public Orientation getScreenOrientation(int displayId) {
        // The orientation comes from the natural size plus the current rotation. Unlike
        // getScreenRotation, the WindowManager source is used only below Android 11; on 11+
        // without a usable activity display, the rotation in the metrics is used directly.
        JalvibexTrackerDisplay.DisplayMetrics displayMetrics = JalvibexTrackerDisplay.getInstance().getDisplayMetrics(displayId);
        if (displayMetrics == null) {
            return getFallbackOrientation(displayId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity(displayId);
            if (activity != null) {
                Display display = activity.getDisplay();
                if (display != null) {
                    return Orientation.fromDisplayRotation(
                            displayMetrics.getNaturalWidthPixels(),
                            displayMetrics.getNaturalHeightPixels(),
                            display.getRotation());
                }
            }
        } else {
            WindowManager windowManager = this.getWindowManager(displayId);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    return Orientation.fromDisplayRotation(
                            displayMetrics.getNaturalWidthPixels(),
                            displayMetrics.getNaturalHeightPixels(),
                            display.getRotation());
                }
            }
        }

        return Orientation.fromDisplayRotation(
                displayMetrics.getNaturalWidthPixels(),
                displayMetrics.getNaturalHeightPixels(),
                displayMetrics.getRotation());
    }

    public boolean isInMultiWindowMode() {
        // The overloads without a display id use display 0.
        return getMultiWindowMode() != MultiWindowMode.No;
    }

    public boolean isInMultiWindowMode(int displayId) {
        return getMultiWindowMode(displayId) != MultiWindowMode.No;
    }

    @NonNull
    public MultiWindowMode getMultiWindowMode() {
        return getMultiWindowMode(0);
    }

    @NonNull
    public MultiWindowMode getMultiWindowMode(int displayId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Multi-window mode was introduced in Android N
            return MultiWindowMode.No;
        }

        // Instant apps are treated as not being in multi-window mode
        JalvibexTrackerApplication jalvibexTrackerApplication = JalvibexTrackerApplication.getInstance();

        if (jalvibexTrackerApplication.isInstantApp()) {
            return MultiWindowMode.No;
        }

        Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity(displayId);
        if (activity == null) {
            return MultiWindowMode.No;
        }

        // Picture-in-picture is checked before multi-window, so an activity for which both report
        // true is classified as PictureInPicture.
        if (activity.isInPictureInPictureMode()) {
            return MultiWindowMode.PictureInPicture;
        }

        if (activity.isInMultiWindowMode()) {
            return MultiWindowMode.SplitScreen;
        }

        return MultiWindowMode.No;
    }

    /**
     * Compares a root view list with knownRootViews. The first call only seeds the set, so windows
     * present at that moment are never reported. After that, each unseen view goes to
     * notifyNewWindow with an activity taken from the argument, or else found from the view, or
     * else the top activity of the view's display. Example: known {A, B} and list [A, B, C] report
     * C and rebuild the set to {A, B, C}; a list of [A] reports nothing but rebuilds the set to
     * {A}.
     */
    void handleRootViews(List<View> views, Activity activity) {
        if (views == null) {
            return;
        }

        try {
            Set<View> knownRootViews = this.knownRootViews;
            if (knownRootViews == null) {
                // Weak keys let windows that were removed be garbage collected without any
                // explicit removal here.
                this.knownRootViews = knownRootViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
                for (int i = 0, size = views.size(); i < size; i++) {
                    Object viewObject = views.get(i);
                    if (viewObject instanceof View) {
                        knownRootViews.add((View)viewObject);
                    }
                }

                return;
            }

            boolean newViewsDetected = false;
            for (int i = 0, size = views.size(); i < size; i++) {
                Object viewObject = views.get(i);
                if (viewObject instanceof View) {
                    View view = (View)viewObject;
                    if (!knownRootViews.contains(view)) {
                        newViewsDetected = true;

                        Activity topActivity = activity;
                        if (topActivity == null) {
                            topActivity = UIUtils.findActivity(view);
                        }

                        if (topActivity == null) {
                            int displayId = DisplayUtils.getDisplayIdOrDefaultId(view);
                            JalvibexTrackerActivity tracker = JalvibexTrackerActivity.getInstance();

                            topActivity = tracker.getTopActivity(displayId);
                        }

                        if (topActivity != null) {
                            this.notifyNewWindow(topActivity, view);
                        }
                    }
                }
            }

            // The set is rebuilt only when a new view appeared or the counts differ, which also
            // drops views that have disappeared.
            if (!newViewsDetected && knownRootViews.size() == views.size()) {
                // No significant changes
                return;
            }

            knownRootViews.clear();
            for (int i = 0, size = views.size(); i < size; i++) {
                Object viewObject = views.get(i);
                if (viewObject instanceof View) {
                    knownRootViews.add((View)viewObject);
                }
            }
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "Failed to handle new views set", exception);
        }
    }

    @Nullable
    public WindowManager getWindowManager(int displayId) {
        WindowManager windowManager;

        if (displayId == Display.DEFAULT_DISPLAY) {
            // Fast path for default display
            windowManager = this.defaultWindowManager;
        } else {
            // Non-default displays use ConcurrentHashMap
            windowManager = this.windowManagers.get(displayId);
        }

        // Slow path: create window manager if not cached
        // It's ok to have multiple threads writing at nearly same time, because we don't really care for the final value
        if (windowManager == null) {
            windowManager = this.createWindowManager(displayId);

            if (windowManager != null) {
                this.windowManagers.put(displayId, windowManager);
            }

            if (displayId == Display.DEFAULT_DISPLAY) {
                synchronized (this.lock) {
                    this.defaultWindowManager = windowManager;
                }
            }
        }

        return windowManager;
    }

    @Nullable
    public List<View> getRootViews() {
        if (Build.VERSION.SDK_INT >= 29 /*Android 10*/) {
            try {
                return WindowInspector.getGlobalWindowViews();
            } catch (Throwable exception) {
                JalvibexLogger.e(LOG_TAG, "Failed to get root views via WindowInspector", exception);
            }
        }

        try {
            WindowManager wm = this.getWindowManager(Display.DEFAULT_DISPLAY);
            if (wm == null) {
                return null;
            }

            Object globalWindowManager = WindowInternals.getGlobalWindowManager(wm);
            if (globalWindowManager == null) {
                return null;
            }

            Object viewsValue = WindowInternals.getViews(globalWindowManager);
            if (viewsValue instanceof List) {
                return (List<View>)viewsValue;
            } else {
                if (viewsValue instanceof View[]) {
                    return Arrays.asList((View[])viewsValue);
                }
            }
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "Failed to get root views", exception);
        }

        return null;
    }

    @Nullable
    public List<?> getRoots() {
        try {
            WindowManager wm = this.getWindowManager(Display.DEFAULT_DISPLAY);
            if (wm == null) {
                return null;
            }

            Object globalWindowManager = WindowInternals.getGlobalWindowManager(wm);
            if (globalWindowManager == null) {
                return null;
            }

            Object rootsValue = WindowInternals.getRoots(globalWindowManager);
            if (rootsValue instanceof List) {
                return (List<?>)rootsValue;
            } else {
                if (rootsValue instanceof View[]) {
                    return Arrays.asList((View[])rootsValue);
                }
            }

            if (rootsValue == null) {
                return null;
            }

            JalvibexLogger.w(LOG_TAG, "Unexpected type of <mRoots> value: " + rootsValue.getClass());
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "Failed to get root views", exception);
        }

        return null;
    }

    /**
     * Each field is resolved once and its wrapper kept, even an empty one, so a field that cannot
     * be found is not looked up again and its getter returns null.
     */
    abstract static class WindowInternals {
        private static ReflectionField globalField;
        private static ReflectionField viewsField;
        private static ReflectionField rootsField;
        private static ReflectionField winFrameField;
        private static ReflectionField surfaceField;

        // android.view.WindowManagerImpl
        public static Object getGlobalWindowManager(WindowManager windowManager) {
            if (windowManager == null) {
                return null;
            }

            if (globalField == null) {
                globalField = JalvibexReflectionProvider.getDeclaredFieldWrapped("android.view.WindowManagerImpl", "mGlobal", false);
            }

            if (globalField.isEmpty()) {
                return null;
            }

            return globalField.get(windowManager);
        }

        // android.view.WindowManagerGlobal
        public static Object getViews(Object globalWindowManager) {
            if (viewsField == null) {
                // The field is resolved against the class of the first object passed and reused
                // for every later call.
                viewsField = JalvibexReflectionProvider.getDeclaredFieldWrapped((Class<?>)globalWindowManager.getClass(), "mViews", null, false);
            }

            if (viewsField.isEmpty()) {
                return null;
            }

            return viewsField.get(globalWindowManager);
        }

        // android.view.WindowManagerGlobal
        public static Object getRoots(Object globalWindowManager) {
            if (rootsField == null) {
                rootsField = JalvibexReflectionProvider.getDeclaredFieldWrapped((Class<?>)globalWindowManager.getClass(), "mRoots", null, false);
            }

            if (rootsField.isEmpty()) {
                return null;
            }

            return rootsField.get(globalWindowManager);
        }

        public static Object getWinFrame(Object viewRootImpl) {
            if (winFrameField == null) {
                winFrameField = JalvibexReflectionProvider.getDeclaredFieldWrapped("android.view.ViewRootImpl", "mWinFrame", false);
            }

            if (winFrameField.isEmpty()) {
                return null;
            }

            return winFrameField.get(viewRootImpl);
        }

        public static Object getSurface(Object viewRootImpl) {
            if (surfaceField == null) {
                // Searched through the class hierarchy of the first object passed, then reused.
                surfaceField = JalvibexReflectionProvider.findDeclaredFieldInClassHierarchyWrapped(viewRootImpl.getClass(), "mSurface", false);
            }

            if (surfaceField.isEmpty()) {
                return null;
            }

            return surfaceField.get(viewRootImpl);
        }
    }

    @Nullable
    public Rect getWinFrameForDecorView(@NonNull View decorView) {
        ViewParent viewParent = decorView.getParent();
        if (viewParent == null) {
            return null;
        }

        String className = viewParent.getClass().getName();
        if (!"android.view.ViewRootImpl".equals(className)) {
            return null;
        }

        Object winFrame = WindowInternals.getWinFrame(viewParent);
        if (winFrame instanceof Rect) {
            return (Rect)winFrame;
        }

        return null;
    }

    @Nullable
    public Surface getSurfaceForRootView(@Nullable Object viewRootImpl) {
        if (viewRootImpl == null) {
            return null;
        }

        Object surfaceValue = WindowInternals.getSurface(viewRootImpl);
        if (surfaceValue instanceof Surface) {
            return (Surface)surfaceValue;
        } else if (surfaceValue != null) {
            JalvibexLogger.w(LOG_TAG, "Unexpected type of <mSurface> value: " + surfaceValue.getClass());
        }

        return null;
    }

    /**
     * Uses the activity's display, or the default display when the activity is null or has no
     * display, and reports whether any root view on that display has window focus. The root views
     * are copied into a new list before the loop, and failures are logged and return false.
     */
    public boolean hasAppWindowFocus(@Nullable Activity activity) {
        int displayId = Display.DEFAULT_DISPLAY;
        if (activity != null) {
            try {
                Display display = DisplayUtils.getDisplay(activity);
                if (display != null) {
                    displayId = display.getDisplayId();
                }
            } catch (Throwable exception) {
                JalvibexLogger.e(LOG_TAG, "hasAppWindowFocus() method failed", exception);
                return false;
            }
        }

        try {
            List<View> rootViews = this.getRootViews();
            if (rootViews == null) {
                return false;
            }

            List<View> views = new ArrayList<>(rootViews);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                if (displayId == DisplayUtils.getDisplayIdOrDefaultId(view) && view.hasWindowFocus()) {
                    return true;
                }
            }

            return false;
        } catch (Throwable exception) {
            JalvibexLogger.e(LOG_TAG, "hasAppWindowFocus() method failed", exception);
            return false;
        }
    }

    /**
     * Starts from the current configuration, so onConfigurationChanged notifies only on a real
     * change. Example: starting in portrait, a landscape configuration notifies once, and a second
     * landscape configuration notifies nothing.
     */
    private final class OrientationTracker implements ComponentCallbacks2 {
        Orientation orientation = Orientation.Unknown;

        public OrientationTracker() {
            Context context = getContext();
            if (context == null) {
                return;
            }

            Resources resources = context.getResources();
            if (resources == null) {
                return;
            }

            Configuration configuration = resources.getConfiguration();
            if (configuration == null) {
                return;
            }

            orientation = Orientation.fromConfiguration(configuration.orientation);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            Orientation newOrientation = Orientation.fromConfiguration(newConfig.orientation);
            if (orientation != newOrientation) {
                orientation = newOrientation;
                for (UIChangeListener listener : getListeners()) {
                    listener.onOrientationChanged(newOrientation);
                }

                for (UIChangeListener listener : getBoundListeners()) {
                    listener.onOrientationChanged(newOrientation);
                }
            }
        }

        @Override
        public void onTrimMemory(int level) {
            // Do nothing
        }

        @Override
        public void onLowMemory() {
            // Do nothing
        }
    }

    /**
     * Source-only annotation that limits int values to the four Surface rotation constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            Surface.ROTATION_0,
            Surface.ROTATION_90,
            Surface.ROTATION_180,
            Surface.ROTATION_270,
    })
    public @interface Rotation {
    }

    /**
     * Every callback defaults to a no-op, so implementers override only the events they need.
     */
    public interface UIChangeListener {
        default void onKeyboardVisibilityChanged(int displayId, @NonNull ImeState imeState) {
        }

        default void onOrientationChanged(@NonNull Orientation orientation) {
        }

        default void onFocusedViewChanged(@Nullable View oldFocus, @Nullable View newFocus) {
        }

        default void onNewDialogAppeared(@NonNull Activity activity, @NonNull View view) {
        }

        default void onNewTopViewAppeared(@NonNull Activity activity, @NonNull View view) {
        }

        default void onNewPopupWindowAppeared(@NonNull PopupWindow popupWindow, @NonNull View view) {
        }

        default void onMultiWindowModeChanged(@NonNull Activity activity, @NonNull MultiWindowMode multiWindowMode) {
        }
    }

    /**
     * Mutable keyboard state for one display; only code in this package can create or update it,
     * while listeners read it.
     */
    public static final class ImeState {
        private boolean visible = false;
        private boolean fullscreen = false;

        ImeState() {
        }

        void update(boolean newVisible, boolean newFullscreen) {
            this.visible = newVisible;
            this.fullscreen = newFullscreen;
        }

        public boolean isFullscreen() {
            return this.fullscreen;
        }

        public boolean isVisible() {
            return this.visible;
        }
    }
}
