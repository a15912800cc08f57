/*
 * Singleton that watches the app's windows and reports to TrackerListener objects, notifying both
 * the getListeners list and the getValues collection on every event. setUp registers display and
 * activity callbacks, seeds a per-display InputState, and registers configuration callbacks for
 * orientation. It then starts discovering newly added windows, either through a listener on the
 * window manager's global object (API 36+) or by polling the root-view list every 200 ms. Global
 * layout and focus listeners attached to decor views drive keyboard refreshes and view-change
 * callbacks. Window data comes from non-public framework fields read by reflection, and failures
 * are logged or returned as null or false.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.trackers.JalvibexTrackerUI.MultiWindowMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks window-related state: soft-keyboard visibility, device orientation,
 * multi-window mode and per-display window managers. Provides a
 * {@link TrackerListener} for callers that want change notifications.
 */
public final class WindowTracker extends ObservableBase
{
	private static final String TAG = "JalvibexTrackerUI";

	/**
	 * Static instances let the same listener object be removed and re-added on any
	 * ViewTreeObserver; removing before adding keeps one registration per observer.
	 */
	@NonNull
	private static final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
			WindowTracker::onGlobalLayout;
	@NonNull
	private static final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener =
			WindowTracker::onGlobalFocusChanged;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile WindowTracker instance;

	private final Object lock = new Object();

	@Nullable
	private OrientationCallbacks orientationCallbacks;
	/**
	 * Maps a display id to its InputState; its key set is the set of displays that
	 * refreshAllDisplays refreshes.
	 */
	@NonNull
	private final Map orientationByDisplay = new CopyOnWriteMap();
	@NonNull
	private final AtomicInteger counter = new AtomicInteger(0);
	@Nullable
	private InputMethodManager inputMethodManager;
	@NonNull
	private final CopyOnWriteMap windowManagersByDisplay = new CopyOnWriteMap();
	@Nullable
	private WindowManager defaultWindowManager;
	/**
	 * Set after polling hits a reflective error; from then on notifyDialogPresence does nothing.
	 */
	private boolean propagationFailed = false;
	private boolean windowListenerAdded = false;
	/**
	 * Size of the root-view list at the last processNewViews call; zero means no baseline has been
	 * recorded yet.
	 */
	private int lastViewCount = 0;
	@Nullable
	private Runnable pendingTask;

	@NonNull
	public static WindowTracker getInstance()
	{
		if(instance == null)
		{
			synchronized(WindowTracker.class)
			{
				if(instance == null)
				{
					instance = new WindowTracker();
				}
			}
		}

		return instance;
	}

	private WindowTracker() {}

	private void onActivitySwitched(final int displayId, @Nullable final Activity currentActivity, @Nullable final Activity previousActivity)
	{
		// Listeners are removed from both activities before the current one is re-attached, so the
		// previous decor view keeps no stale registration.
		refreshActivityListeners(currentActivity, previousActivity, false);
		notifyDialogPresence();

		if(currentActivity != null)
		{
			refreshAllDisplays();
		}
	}

	private void onActivityLifecycle(@NonNull final ActivityTracker.ActivityEvent event, @NonNull final Activity activity, @Nullable final Bundle savedInstanceState)
	{
		// Only RESUMED matters here; unlike the switch path, it passes true to
		// getActivityDecorView.
		if(event == ActivityTracker.ActivityEvent.RESUMED)
		{
			refreshActivityListeners(activity, null, true);
			notifyDialogPresence();
		}
	}

	private void attachListeners(@Nullable final View view, final boolean replace)
	{
		final ViewTreeObserver viewTreeObserver = StatusBarMetrics.getAliveViewTreeObserver(view);

		if(viewTreeObserver == null)
		{
			return;
		}

		// The layout listener is attached only when replace is true; the focus listener is always
		// re-registered.
		if(replace)
		{
			viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
			viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
		}

		viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener);
		viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener);
	}

	private void refreshActivityListeners(@Nullable final Activity activity, @Nullable final Activity previousActivity , final boolean addListener)
	{
		detachActivityListeners(activity);

		detachActivityListeners(previousActivity);

		if(!StatusBarMetrics.isActivityAlive(activity))
		{
			return;
		}

		final View decorView = StatusBarMetrics.getActivityDecorView(activity, addListener);

		if(decorView == null)
		{
			return;
		}

		attachListeners(decorView, true);
	}

	private void detachActivityListeners(@Nullable final Activity activity)
	{
		if(!StatusBarMetrics.isActivityAlive(activity))
		{
			return;
		}

		final View decorView = StatusBarMetrics.getActivityDecorView(activity, false);

		if(decorView == null)
		{
			return;
		}

		final ViewTreeObserver viewTreeObserver = StatusBarMetrics.getAliveViewTreeObserver(decorView);

		if(viewTreeObserver == null)
		{
			return;
		}

		// Each removal sits in its own try, so a failure in the first still lets the second run.
		try
		{
			viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
		}
		catch(final Throwable ignore) {}

		try
		{
			viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener);
		}
		catch(final Throwable ignore) {}
	}

	private boolean isSoftKeyboardShown(final int displayId, @NonNull final View decorView)
	{
		final Context context = AppContextProvider.getContext();

		if(context == null)
		{
			return false;
		}

		final View rootView = decorView.getRootView();

		final Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		// Compares the window's full height with its visible frame; e.g. root 2000 px and frame
		// 1200 px give 800, which exceeds a 50 dp threshold of 150 px at 3x density.
		final int heightDiff = rootView.getHeight() - r.height();
		return heightDiff > Math.round(StatusBarMetrics.dpToPxForDisplay(displayId, 50));
	}

	private void updateKeyboardState(final int displayId)
	{
		final Activity currentActivity = ActivityTracker.getInstance().getActivityForDisplay(displayId);

		if(currentActivity == null)
		{
			notifyInputState(displayId, false);
			return;
		}

		final View decorView = StatusBarMetrics.getActivityDecorView(currentActivity, false);

		if(decorView == null)
		{
			notifyInputState(displayId, false);
			return;
		}

		boolean imeVisible = false;

		// On API 30 and above the IME visibility comes from the root insets, and null insets leave
		// it false; older versions use the height heuristic.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			final WindowInsets insets = decorView.getRootWindowInsets();

			if(insets != null)
			{
				imeVisible = insets.isVisible(WindowInsets.Type.ime());
			}
		}
		else
		{
			imeVisible = isSoftKeyboardShown(displayId, decorView);
		}

		notifyInputState(displayId, imeVisible);
	}

	/**
	 * Listeners are told only when visibility or fullscreen mode differs from the stored state.
	 * All listeners receive the same mutable InputState object, which later calls update in place.
	 */
	private void notifyInputState(final int displayId, final boolean imeVisible)
	{
		InputState state = (InputState)orientationByDisplay.get(displayId);

		final boolean isNew = state == null;

		if(isNew)
		{
			state = new InputState();
		}

		boolean isFullscreen = false;

		// Fullscreen mode is queried only while the IME is visible; otherwise it is reported as
		// false.
		if(imeVisible)
		{
			final InputMethodManager mgr = getInputMethodManager();

			if(mgr != null)
			{
				isFullscreen = mgr.isFullscreenMode();
			}
		}

		if(state.isImeVisible() != imeVisible || state.isFullscreen() != isFullscreen)
		{
			state.setState(imeVisible, isFullscreen);

			// A fresh state starts false/false, so a display without an entry is stored only once
			// the IME first becomes visible.
			if(isNew)
			{
				orientationByDisplay.put(displayId, state);
			}

			for(final TrackerListener listener: (List<TrackerListener>)getListeners())
			{
				listener.onInputStateChanged(displayId, state);
			}

			for(final TrackerListener listener: (Collection<TrackerListener>)getValues())
			{
				listener.onInputStateChanged(displayId, state);
			}
		}
	}

	@Nullable
	private InputMethodManager getInputMethodManager()
	{
		if(inputMethodManager == null)
		{
			final Context context = AppContextProvider.getContext();

			if(context == null)
			{
				return null;
			}

			inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		return inputMethodManager;
	}

	private void initDisplays()
	{
		for(final Display display: (List<Display>)DisplayTracker.getInstance().getActiveDisplays())
		{
			// Seeding false/false means the follow-up refresh notifies listeners only if the
			// keyboard is already up.
			orientationByDisplay.put(display.getDisplayId(), new InputState());

			updateKeyboardState(display.getDisplayId());
		}
	}

	private void startOrientationTracking()
	{
		final Context context = AppContextProvider.getContext();

		if(context == null)
		{
			Logger.logError(TAG, "Cannot start orientation tracking: context is null", null);
			return;
		}

		orientationCallbacks = new OrientationCallbacks();
		// Registered on the app context; if the context is missing, orientation changes are never
		// reported.
		context.registerComponentCallbacks(orientationCallbacks);
	}

	private void startPeriodicCheck()
	{
		final boolean result = tryAddRootViewsListener();

		if(result)
		{
			return;
		}

		// Polling starts only when the listener route fails; it runs notifyDialogPresence on the
		// main handler with no delay and then every 200 ms.
		pendingTask = ThreadUtils.schedulePeriodic(ThreadHelper.getMainHandler(), this::notifyDialogPresence, 0, 200);
	}

	/**
	 * API 36+ only. Reads the global object from the display-0 WindowManager and calls its
	 * addWindowViewsListener with a main-thread executor. Any failure returns false, so the caller
	 * falls back to polling. Checked again under lock so only one registration happens.
	 */
	private boolean tryAddRootViewsListener()
	{
		// Unsynchronized fast path; the flag is checked again under lock before registering.
		if(windowListenerAdded)
		{
			return true;
		}

		if(Build.VERSION.SDK_INT < 36)
		{
			return false;
		}

		synchronized(lock)
		{
			if(windowListenerAdded)
			{
				return true;
			}

			final Field globalField = ReflectionFields.getGlobalField();

			if(globalField == null)
			{
				return false;
			}

			Object valueGlobal = null;

			try
			{
				valueGlobal = globalField.get(getWindowManager(0));
			}
			catch(final Throwable e)
			{
				Logger.logError(TAG, "Failed to get global field value", e);
			}

			if(valueGlobal == null)
			{
				return false;
			}


			Method addWindowViewsListener = null;

			// The first declared method with this name is taken without checking its parameter
			// types; it is invoked with a main-thread executor and the consumer.
			final List<Method> methods = ReflectionUtils.getDeclaredMethods(valueGlobal.getClass());

			if(!methods.isEmpty())
			{
				for(final Method m: methods)
				{
					if(m.getName().equals("addWindowViewsListener"))
					{
						addWindowViewsListener = m;
						break;
					}
				}
			}

			if(addWindowViewsListener == null)
			{
				return false;
			}

			final Method finalAddWindowViewsListener = addWindowViewsListener;
			final Object finalValueGlobal = valueGlobal;

			@NonNull final java.util.function.Consumer called = (rootViews) ->
			{
				if(rootViews instanceof List)
				{
					// No activity is passed, so processNewViews resolves it from the new root view
					// or its display.
					processNewViews((List)rootViews, null);
				}
				else
				{
					Logger.logInfo(TAG, "Root views are not a list. Type: " + rootViews.getClass().getName());
				}
			};

			try
			{
				finalAddWindowViewsListener.invoke(finalValueGlobal, ThreadHelper.executorFor(ThreadHelper.getMainHandler()), called);
			}
			catch(final Throwable e)
			{
				Logger.logError(TAG, "Failed to add window views listener", e);
				return false;
			}

			windowListenerAdded = true;
			return true;
		}

	}

	private void notifyDialogPresence()
	{
		// Stops once the listener route is active or polling has failed permanently; while the app
		// is in the background it skips the tick.
		if(propagationFailed || windowListenerAdded)
		{
			return;
		}

		if(AppLifecycleTracker.getInstance().getState() == AppLifecycleTracker.AppState.BACKGROUND)
		{
			return;
		}

		final Activity currentActivity = ActivityTracker.getInstance().getTopActivity();

		try
		{
			if(!StatusBarMetrics.isActivityAlive(currentActivity))
			{
				return;
			}

			final List rootViews = getRootViews();

			if(rootViews == null)
			{
				return;
			}

			processNewViews(rootViews, currentActivity);
		}
		catch(final Throwable e)
		{
			Logger.logError(TAG, "New dialog presence notification propagation failed", e);

			// Only reflective errors disable polling; other errors are logged and retried on the
			// next tick.
			if(ReflectionUtils.isReflectiveError(e))
			{
				propagationFailed = true;
			}
		}
	}

	private void processNewViews(@Nullable final List rootViews, @Nullable Activity currentActivity)
	{
		if(rootViews == null)
		{
			return;
		}

		try
		{
			// Example: a previous count of 2 and a new count of 3 means only index 2 is examined.
			// The first call (old 0) only records the baseline. A shrinking or unchanged list just
			// updates the count. If several windows appear between two polls, only the last one is
			// handled.
			final int oldViewCount = lastViewCount;
			final int newViewCount = rootViews.size();
			lastViewCount = newViewCount;

			// only a newly appended window is of interest
			if(oldViewCount == 0 || newViewCount <= oldViewCount)
			{
				return;
			}

			final Object rootViewObject = rootViews.get(newViewCount - 1);

			if(!(rootViewObject instanceof View))
			{
				return;
			}

			final View rootView = (View)rootViewObject;

			// The activity is resolved in order: the caller's activity, then the one found from
			// the view's context, then the activity on the view's display.
			if(currentActivity == null)
			{
				currentActivity = StatusBarMetrics.findActivity(rootView);
			}

			if(currentActivity == null)
			{
				final int displayId = DisplayUtils.getViewDisplayId(rootView);
				currentActivity = ActivityTracker.getInstance().getActivityForDisplay(displayId);
			}

			if(currentActivity == null)
			{
				return;
			}

			handleWindowView(currentActivity, rootView);
		}
		catch(final Throwable e)
		{
			Logger.logError(TAG, "Failed to handle new views set", e);
		}
	}

	private boolean notifyIfPopup(@NonNull final View view)
	{
		// Popup decor views are inner-class instances whose name contains "$". Their outer
		// instance is read and, if it is a PopupWindow, onPopupShown is sent. The method returns
		// true only in that case.
		if(view.getClass().getName().contains("$"))
		{
			try
			{
				final Field outerInstanceField = ReflectionUtils.getOuterInstanceField(view);

				if(outerInstanceField == null)
				{
					return false;
				}

				final Object targetPopup = outerInstanceField.get(view);

				if(targetPopup instanceof PopupWindow)
				{
					final PopupWindow popupWindow = (PopupWindow)targetPopup;

					for(final TrackerListener listener: (List<TrackerListener>)getListeners())
					{
						listener.onPopupShown(popupWindow, view);
					}

					for(final TrackerListener listener: (Collection<TrackerListener>)getValues())
					{
						listener.onPopupShown(popupWindow, view);
					}

					return true;
				}
			}
			catch(final Throwable e)
			{
				Logger.logError(TAG, "Failed to check if view is a popup", e);
			}
		}

		return false;
	}

	private void handleWindowView(@Nullable final Activity activity, @NonNull final View view)
	{
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		// Only views attached directly to the window manager carry WindowManager.LayoutParams.
		if(!(layoutParams instanceof WindowManager.LayoutParams))
		{
			return;
		}

		if(notifyIfPopup(view))
		{
			return;
		}

		final int windowType = ((WindowManager.LayoutParams)layoutParams).type;

		// Apart from popups, only plain application windows and application panels are reported.
		if(windowType != WindowManager.LayoutParams.TYPE_APPLICATION && windowType != WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
		{
			return;
		}

		if(view instanceof ViewGroup)
		{
			// Passing false adds only the focus listener; it is attached even when nobody is
			// listening.
			attachListeners(view, false);

			if(!hasListeners() && !hasValues())
			{
				return;
			}

			for(final TrackerListener listener : (List<TrackerListener>)getListeners())
			{
				listener.onWindowAttached(activity, view);
			}

			for(final TrackerListener listener : (Collection<TrackerListener>)getValues())
			{
				listener.onWindowAttached(activity, view);
			}
		}
	}

	@Nullable
	private WindowManager createWindowManager(final int displayId)
	{
		final Context context = AppContextProvider.getContext();

		if(context == null)
		{
			return null;
		}

		final Display display = DisplayUtils.getDisplayById(context, displayId);

		if(display == null)
		{
			return null;
		}

		try
		{
			// A display-specific context yields a WindowManager bound to that display.
			final Context displayContext = AppContextProvider.getDisplayContext(display);

			if(displayContext == null)
			{
				return null;
			}

			return (WindowManager)displayContext.getSystemService(Context.WINDOW_SERVICE);
		}
		catch(final Throwable e)
		{
			Logger.logError(TAG, "Failed to get window manager", e);
		}

		return null;
	}

	private void onDisplayChanged(@NonNull final DisplayTracker.DisplayEvent event, final int displayId, @Nullable final Display display)
	{
		// A removed display drops both its cached WindowManager and its InputState. For other
		// events the manager is recreated; a new display gets a fresh state, and a changed one has
		// its keyboard state re-checked.
		if(event == DisplayTracker.DisplayEvent.REMOVED)
		{
			windowManagersByDisplay.remove(displayId);
			orientationByDisplay.remove(displayId);
		}
		else
		{
			final WindowManager windowManager = createWindowManager(displayId);

			if(windowManager != null)
			{
				windowManagersByDisplay.put(displayId, windowManager);
			}

			if(event == DisplayTracker.DisplayEvent.ADDED)
			{
				orientationByDisplay.put(displayId, new InputState());
			}
			else
			{
				updateKeyboardState(displayId);
			}
		}
	}

	/**
	 * Static trampolines route the shared listener callbacks to the singleton.
	 */
	private static void onGlobalLayout()
	{
		getInstance().refreshAllDisplays();
	}

	private static void onGlobalFocusChanged(@Nullable final View oldView, @Nullable final View newView)
	{
		getInstance().notifyViewsChanged(oldView, newView);
	}

	private void refreshAllDisplays()
	{
		if(orientationByDisplay.isEmpty())
		{
			return;
		}

		// Only displays that have an InputState entry are refreshed.
		for(final Integer displayId: (Set<Integer>)orientationByDisplay.keySet())
		{
			updateKeyboardState(displayId);
		}
	}

	private void notifyViewsChanged(@Nullable final View oldView, @Nullable final View newView)
	{
		if(!hasListeners() && !hasValues())
		{
			return;
		}

		for(final TrackerListener listener: (List<TrackerListener>)getListeners())
		{
			listener.onViewsChanged(oldView, newView);
		}

		for(final TrackerListener listener : (Collection<TrackerListener>)getValues())
		{
			listener.onViewsChanged(oldView, newView);
		}
	}

	@Override
	public void setUp()
	{
		// Double-checked on setUpDone under lock, so registration and polling start at most once.
		if(setUpDone)
		{
			return;
		}

		synchronized(lock)
		{
			if(setUpDone)
			{
				return;
			}

			setUpDone = true;

			// Callbacks are registered before the initial display scan.
			DisplayTracker.getInstance().addListener((DisplayTracker.DisplayListener) this::onDisplayChanged);
			ActivityTracker.getInstance().addListener((ActivityTracker.ActivityListener) this::onActivityLifecycle);
			ActivityTracker.getInstance().addActivityListener(this::onActivitySwitched);

			initDisplays();

			startOrientationTracking();

			startPeriodicCheck();
		}
	}

	@NonNull
	public DeviceOrientation getDeviceOrientation(final int displayId)
	{
		// Fallback order: the rotation from DisplayTracker, then the Display itself, then, for
		// display 0 only, the configuration orientation. Other displays end as Unknown.
		final DisplayTracker.DisplayState state = DisplayTracker.getInstance().getDisplayState(displayId);

		if(state != null)
		{
			return DeviceOrientation.fromSurfaceRotation(state.getRotation());
		}

		final Context context = AppContextProvider.getContext();

		if(context == null)
		{
			return DeviceOrientation.UIDeviceOrientationUnknown;
		}

		final Display display = DisplayUtils.getDisplayById(context, displayId);
		final DeviceOrientation orientation = DeviceOrientation.fromDisplay(display);

		if(orientation != DeviceOrientation.UIDeviceOrientationUnknown)
		{
			return orientation;
		}

		if(displayId == 0)
		{
			final Resources resources = context.getResources();

			final int rotation = resources.getConfiguration().orientation;

			if(rotation == Configuration.ORIENTATION_PORTRAIT)
			{
				return DeviceOrientation.UIDeviceOrientationPortrait;
			}

			// Any non-portrait configuration, including undefined, maps to LandscapeLeft.
			return DeviceOrientation.UIDeviceOrientationLandscapeLeft;
		}

		return orientation;
	}

	public boolean isMultiWindow()
	{
		return getMultiWindowMode(0) != MultiWindowMode.No;
	}

	@NonNull
	public MultiWindowMode getCurrentMultiWindowMode()
	{
		return getMultiWindowMode(0);
	}

	@NonNull
	public MultiWindowMode getMultiWindowMode(final int displayId)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			return MultiWindowMode.No;
		}

		if(AppLifecycleTracker.getInstance().isInstantApp())
		{
			return MultiWindowMode.No;
		}

		final Activity currentActivity = ActivityTracker.getInstance().getActivityForDisplay(displayId);

		if(currentActivity == null)
		{
			return MultiWindowMode.No;
		}

		// Picture-in-picture is checked first, so it wins when the activity also reports
		// multi-window mode.
		if(currentActivity.isInPictureInPictureMode())
		{
			return MultiWindowMode.PictureInPicture;
		}

		if(currentActivity.isInMultiWindowMode())
		{
			return MultiWindowMode.SplitScreen;
		}

		return MultiWindowMode.No;
	}

	@Nullable
	public WindowManager getWindowManager(final int displayId)
	{
		WindowManager windowManager = null;

		// Display 0 reads the defaultWindowManager field; other displays read the map.
		if(displayId == 0)
		{
			windowManager = defaultWindowManager;
		}
		else
		{
			windowManager = (WindowManager)windowManagersByDisplay.get(displayId);
		}

		// On a miss, a new manager is created and cached in the map (display 0 included) and, for
		// display 0, in the field. A failed creation returns null and is retried on the next call.
		if(windowManager == null)
		{
			windowManager = createWindowManager(displayId);

			if(windowManager != null)
			{
				windowManagersByDisplay.put(displayId, windowManager);
			}

			if(displayId == 0)
			{
				synchronized(lock)
				{
					defaultWindowManager = windowManager;
				}
			}
		}

		return windowManager;
	}

	/**
	 * Returns the list held in the mViews field as it stands, or a list view over an array.
	 * hasAppWindowFocus copies it before iterating.
	 */
	@Nullable
	public List getRootViews()
	{
		try
		{
			final Field globalField = ReflectionFields.getGlobalField();

			if(globalField == null)
			{
				return null;
			}

			final WindowManager windowManager = getWindowManager(0);

			if(windowManager == null)
			{
				return null;
			}

			final Object globalInstance = globalField.get(windowManager);

			if(globalInstance == null)
			{
				return null;
			}

			final Field viewsField = ReflectionFields.getViewsField(globalInstance);

			if(viewsField == null)
			{
				return null;
			}

			Object rootViews = viewsField.get(globalInstance);

			// The mViews value is accepted either as a List or as a View array wrapped by
			// Arrays.asList; any other type yields null.
			if(rootViews instanceof List)
			{
				return (List)rootViews;
			}

			if(rootViews instanceof View[])
			{
				return Arrays.asList((View[])rootViews);
			}
		}
		catch(final Throwable e)
		{
			Logger.logError(TAG, "Failed to get root views", e);
		}

		return null;
	}

	/**
	 * Same path as getRootViews but reads mRoots; a value of an unexpected type is logged and
	 * gives null.
	 */
	@Nullable
	public List getRootsList()
	{
		try
		{
			final Field globalField = ReflectionFields.getGlobalField();

			if(globalField == null)
			{
				return null;
			}

			final WindowManager windowManager = getWindowManager(0);

			if(windowManager == null)
			{
				return null;
			}

			final Object globalInstance = globalField.get(windowManager);

			if(globalInstance == null)
			{
				return null;
			}

			final Field rootsField = ReflectionFields.getRootsField(globalInstance);

			if(rootsField == null)
			{
				return null;
			}

			Object rootViews = rootsField.get(globalInstance);

			if(rootViews instanceof List)
			{
				return (List)rootViews;
			}

			if(rootViews instanceof View[])
			{
				return Arrays.asList((View[])rootViews);
			}

			if(rootViews == null)
			{
				return null;
			}

			final Class type = rootViews.getClass();

			Logger.logInfo(TAG, "Unexpected type of <mRoots> value: " + type);
		}
		catch(final Throwable e)
		{
			Logger.logError(TAG, "Failed to get root views", e);
		}

		return null;
	}

	@Nullable
	public Rect getWinFrame(@NonNull final View decorView)
	{
		final ViewParent parent = decorView.getParent();

		if(parent == null)
		{
			return null;
		}

		// The frame is read only when the decor view's parent is a ViewRootImpl; the Rect stored
		// in the field is returned without copying.
		if(!"android.view.ViewRootImpl".equals(parent.getClass().getName()))
		{
			return null;
		}

		try
		{
			final Field field = ReflectionFields.getWinFrameField();

			if(field == null)
			{
				return null;
			}

			final Object value = field.get(parent);

			if(!(value instanceof Rect))
			{
				return null;
			}

			return (Rect)value;
		}
		catch(final Throwable ex)
		{
			Logger.logError(TAG, "Failed to get WinFrame for decor view", ex);
		}

		return null;
	}

	public boolean hasAppWindowFocus(@Nullable final Activity activity)
	{
		// Uses the activity's display, or display 0 when the activity or its display is unknown.
		// Returns true if any root view on that display has window focus.
		int displayId = 0;

		try
		{
			if(activity != null)
			{
				@Nullable final Display display = DisplayUtils.getActivityDisplay(activity);

				if(display != null)
				{
					displayId = display.getDisplayId();
				}
			}

			final List rootViews = getRootViews();

			if(rootViews == null)
			{
				return false;
			}

			final List rootViewsCopy = new ArrayList(rootViews);

			for(int i = 0; i < rootViewsCopy.size(); i++)
			{
				final Object rootViewObj = rootViewsCopy.get(i);

				if(!(rootViewObj instanceof View))
				{
					continue;
				}

				final View rootView = (View)rootViewObj;

				if(displayId == DisplayUtils.getViewDisplayId(rootView) && rootView.hasWindowFocus())
				{
					return true;
				}
			}
		}
		catch(final Throwable ex)
		{
			Logger.logError(TAG, "hasAppWindowFocus() method failed", ex);
		}

		return false;
	}

	public interface TrackerListener
	{
		/**
		 * Default no-op methods let an implementer override only the events it needs.
		 */
		default void onViewsChanged(final View oldView, final View newView) {}
		default void onInputStateChanged(final int displayId, final InputState state) {}
		default void onOrientationChanged(final DeviceOrientation orientation) {}
		default void onWindowAttached(final Activity activity, final View window) {}
		default void onPopupShown(final PopupWindow popupWindow, final View decorView) {}
	}

	public static final class InputState
	{
		private boolean imeVisible = false;
		private boolean fullscreen = false;

		/**
		 * The private constructor and package-private setState mean only WindowTracker creates and
		 * changes these states.
		 */
		private InputState() {}

		void setState(final boolean imeVisible, final boolean fullscreen)
		{
			this.imeVisible = imeVisible;
			this.fullscreen = fullscreen;
		}

		public boolean isFullscreen()
		{
			return fullscreen;
		}

		public boolean isImeVisible()
		{
			return imeVisible;
		}
	}

	/**
	 * Each field is looked up once; a failure flag stops repeated lookups and repeated logging.
	 * mViews and mRoots are looked up on the class of the first global object passed in.
	 */
	private abstract static class ReflectionFields
	{
		private static Field globalField = null;
		private static boolean globalLookupFailed = false;

		private static Field viewsField = null;
		private static boolean viewsLookupFailed = false;

		private static Field rootsField = null;
		private static boolean rootsLookupFailed = false;

		private static Field winFrameField = null;
		private static boolean winFrameLookupFailed = false;

		public static Field getGlobalField()
		{
			if(globalField == null && !globalLookupFailed)
			{
				globalField = ReflectionUtils.findFieldByClassName("android.view.WindowManagerImpl", "mGlobal");

				if(globalField != null)
				{
					globalField.setAccessible(true);
				}
				else
				{
					globalLookupFailed = true;
					Logger.logInfo(TAG, "Failed to get global field from class: android.view.WindowManagerImpl");
				}
			}

			return globalField;
		}

		public static Field getViewsField(final Object windowManagerGlobal)
		{
			if(viewsField == null && !viewsLookupFailed)
			{
				viewsField = ReflectionUtils.findField(windowManagerGlobal.getClass(), "mViews");

				if(viewsField != null)
				{
					viewsField.setAccessible(true);
				}
				else
				{
					viewsLookupFailed = true;
					Logger.logInfo(TAG, "Failed to get views field from class: " + windowManagerGlobal.getClass());
				}
			}

			return viewsField;
		}

		public static Field getRootsField(final Object windowManagerGlobal)
		{
			if(rootsField == null && !rootsLookupFailed)
			{
				rootsField = ReflectionUtils.findField(windowManagerGlobal.getClass(), "mRoots");

				if(rootsField != null)
				{
					rootsField.setAccessible(true);
				}
				else
				{
					rootsLookupFailed = true;
					Logger.logInfo(TAG, "Failed to get roots field from class: " + windowManagerGlobal.getClass());
				}
			}

			return rootsField;
		}

		public static Field getWinFrameField()
		{
			if(winFrameField == null && !winFrameLookupFailed)
			{
				winFrameField = ReflectionUtils.findFieldByClassName("android.view.ViewRootImpl", "mWinFrame");

				if(winFrameField != null)
				{
					winFrameField.setAccessible(true);
				}
				else
				{
					winFrameLookupFailed = true;
				}
			}

			return winFrameField;
		}
	}

	private final class OrientationCallbacks implements ComponentCallbacks2
	{
		/**
		 * Last reported orientation, initialised from the current configuration; listeners hear
		 * only about changes from this value.
		 */
		DeviceOrientation orientation = DeviceOrientation.UIDeviceOrientationUnknown;

		public OrientationCallbacks()
		{
			final Context context = getContext();

			if(context == null)
			{
				return;
			}

			final Resources resources = context.getResources();

			if(resources == null)
			{
				return;
			}

			final Configuration config = resources.getConfiguration();

			if(config == null)
			{
				return;
			}

			orientation = DeviceOrientation.fromConfigurationOrientation(config.orientation);
		}

		public void onConfigurationChanged(@NonNull Configuration newConfig)
		{
			final DeviceOrientation newOrientation = DeviceOrientation.fromConfigurationOrientation(newConfig.orientation);

			if(orientation != newOrientation)
			{
				orientation = newOrientation;

				for(final TrackerListener listener: (List<TrackerListener>)getListeners())
				{
					listener.onOrientationChanged(newOrientation);
				}

				for(final TrackerListener listener: (Collection<TrackerListener>)getValues())
				{
					listener.onOrientationChanged(newOrientation);
				}
			}
		}

		/**
		 * Required by ComponentCallbacks2 and left empty.
		 */
		public void onTrimMemory(int level) {}
		public void onLowMemory() {}
	}
}
