/*
 * Keeps, for each registered target, a weak set of views that match the target's predicate or
 * class, and reports DISCOVERED, ATTACHED, DETACHED, REMOVED or STOPPED events to that target's
 * callback. Views are found by walking root views, activity decor views, fragment views, dialogs
 * and popups. Each visited ViewGroup gets a hierarchy listener, set through reflection and chained
 * to any listener it already had, so later child additions and removals are rescanned or reported.
 * Adding the first target schedules startTracking on the main thread, which registers activity, UI
 * and fragment listeners; removing the last target schedules stopTracking. The static listeners
 * reach the singleton through getInstance instead of holding a reference to it.
 */
package com.jalvibex.library.shared.trackers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalvibex.library.contracts.common.Callback2;
import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexThreadChecker;
import com.jalvibex.library.shared.types.collections.CopyOnWriteMap;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.UIUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class JalvibexTrackerView {
    /**
     * Volatile so double-checked locking in getInstance publishes a fully constructed instance.
     */
    private static volatile JalvibexTrackerView instance;
    private static final String TAG = "ViewTracker";

    /**
     * Shared listener installed on groups that had no hierarchy listener of their own. It is
     * assigned in the static block, which runs after hierarchyListener's initializer; an
     * initializer placed here would capture a still-null hierarchyListener.
     */
    private static final HierarchyTracker hierarchyTracker;

    /**
     * Each value is a weak-keyed set, so a view that is garbage collected drops out without an
     * event. The map also serves as the lock for starting, stopping and adding targets.
     */
    private final CopyOnWriteMap<Target, Set<View>> targets;
    /**
     * Activities whose support fragment manager has our lifecycle callbacks registered;
     * scanActivityFragments only scans activities listed here. Both the key and the manager are
     * held weakly.
     */
    private final WeakHashMap<Activity, WeakReference<FragmentManager>> fragmentManagers = new WeakHashMap<>();

    //region Members

    private boolean enabled = false; // We track only when we have targets
    /**
     * Stored in fields so stopTracking removes the same objects it registered; a fresh method
     * reference need not equal the one added earlier.
     */
    private final JalvibexTrackerActivity.ActivityEventRunnable activityEventRunnable = this::onActivityEvent;
    private final JalvibexTrackerActivity.TopActivityChangeListener topActivityListener = this::onDisplayActivityChanged;

    //endregion

    //region Constructors/initialization

    public static JalvibexTrackerView getInstance() {
        // Reads the volatile field once, so the common already-created path costs a single
        // volatile read.
        JalvibexTrackerView localInstance = instance;
        if (localInstance == null) {
            synchronized (JalvibexTrackerView.class) {
                if (instance == null) {
                    instance = localInstance = new JalvibexTrackerView();
                } else {
                    localInstance = instance;
                }
            }
        }

        return localInstance;
    }

    private JalvibexTrackerView() {
        targets = new CopyOnWriteMap<>();
    }

    /**
     * Order matters: stale sets are cleared, all roots are scanned for all targets, fragment
     * callbacks go on existing activities, listeners are added, and only then is enabled set.
     * Hierarchy events that fire before that point are dropped by onChildAttached and
     * onChildDetached.
     */
    private void startTracking() {
        synchronized (targets) {
            if (enabled) {
                return;
            }

            JalvibexThreadChecker.requiresMainThread();

            // Emptying the sets makes views found again in this session count as newly added, so
            // they are reported DISCOVERED again.
            clearAllTargetViews();

            scanRootViews(null);

            trackExistingActivities();

            JalvibexTrackerActivity.getInstance()
                    .addTopActivityChangeListener(topActivityListener)
                    .addListener(activityEventRunnable);
            JalvibexTrackerUI.getInstance().addListener(uiChangeListener);

            enabled = true;
        }
    }

    private void stopTracking() {
        synchronized (targets) {
            if (!enabled) {
                return;
            }

            // Cleared first so hierarchy callbacks raised during teardown are ignored.
            enabled = false;

            clearAllTargetViews();

            JalvibexTrackerActivity.getInstance()
                    .removeTopActivityChangeListener(topActivityListener)
                    .removeListener(activityEventRunnable);
            JalvibexTrackerUI.getInstance().removeListener(uiChangeListener);

            // Walks the top activity's decor view and restores each group's original hierarchy
            // listener. Groups under other roots keep their wrappers, and the events those
            // wrappers forward are dropped because enabled is false.
            notifyTopActivityStopped();

            untrackAllActivities();
        }
    }

    //endregion

    //region Activities tracking

    private void onDisplayActivityChanged(int displayId, Activity newActivity, Activity oldActivity) {
        scanActivity(newActivity, null);
    }

    /**
     * Fragment callbacks follow the activity lifecycle. Only RESUMED triggers a rescan, so views
     * added while the activity was in the background are picked up when it returns.
     */
    private void onActivityEvent(JalvibexTrackerActivity.EventType eventType, Activity activity, Bundle savedInstanceState) {
        if (eventType == JalvibexTrackerActivity.EventType.CREATED) {
            setFragmentCallbacks(activity, true);
        } else if (eventType == JalvibexTrackerActivity.EventType.DESTROYED) {
            setFragmentCallbacks(activity, false);
        }

        if (eventType != JalvibexTrackerActivity.EventType.RESUMED) {
            return;
        }

        scanActivity(activity, null);
    }

    /**
     * addOrRemove true registers the shared fragmentTracker, and false only unregisters it. The
     * map entry stays until the activity is collected.
     */
    private void setFragmentCallbacks(Activity activity, boolean addOrRemove) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        try {
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            if (fragmentManager == null) {
                return;
            }

            // Always unregisters first, so registering again never leaves the callback attached
            // twice.
            fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentTracker);
            if (addOrRemove) {
                // The true argument makes the callbacks recursive, so views of child fragments are
                // reported as well.
                fragmentManager.registerFragmentLifecycleCallbacks(fragmentTracker, true);

                // Map.putIfAbsent is a default method only on API 24 and later; older levels use
                // put, which overwrites an existing entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fragmentManagers.putIfAbsent(activity, new WeakReference<>(fragmentManager));
                } else {
                    fragmentManagers.put(activity, new WeakReference<>(fragmentManager));
                }
            }
        } catch (Throwable ex) {
            JalvibexLogger.e(TAG, "initializeFragmentManagerForActivity() failed.", ex);
        }
    }

    private void trackExistingActivities() {
        List<Activity> currentActivities = JalvibexTrackerActivity.getInstance().getAllTopActivities();
        for (Activity activity : currentActivities) {
            setFragmentCallbacks(activity, true);
        }
    }

    private void untrackAllActivities() {
        List<Activity> currentActivities = JalvibexTrackerActivity.getInstance().getAllTopActivities();
        for (Activity activity : currentActivities) {
            setFragmentCallbacks(activity, false);
        }
    }

    /**
     * A null target means every registered target. The decor view is scanned first, then the views
     * of the activity's fragments.
     */
    private void scanActivity(Activity activity, Target target) {
        if (activity == null) {
            return;
        }

        View decorView = UIUtils.getDecorView(activity, false);
        if (decorView != null) {
            scanTopView(decorView, target);
        }

        scanActivityFragments(activity, target);
    }

    private void scanActivityFragments(Activity activity, Target target) {
        // Activities that never got fragment callbacks, such as ones that are not
        // FragmentActivity, have no entry, so their fragments are not scanned separately.
        WeakReference<FragmentManager> weakReference = fragmentManagers.get(activity);
        if (weakReference == null) {
            return;
        }

        FragmentManager fragmentManager = weakReference.get();

        // If the weak reference was cleared, the manager is fetched again and a fresh reference is
        // stored.
        if (fragmentManager == null) {
            if (activity instanceof FragmentActivity) {
                try {
                    fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManagers.put(activity, new WeakReference<>(fragmentManager));
                    }
                } catch (Throwable ex) {
                    JalvibexLogger.e(TAG, "initializeFragmentManagerForActivity() failed.", ex);
                }
            }
        }

        if (fragmentManager == null) {
            return;
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment == null) continue;

            scanFragment(fragment, target);
        }
    }

    private void scanFragment(Fragment fragment, Target target) {
        View fragmentView = fragment.getView();
        if (fragmentView == null) {
            return;
        }

        scanTopView(fragmentView, target);
    }

    //endregion

    //region Views traversing

    private void scanTopView(View topView, Target target) {
        try {
            if (topView instanceof ViewGroup) {
                scanChildViews((ViewGroup) topView, target);
            } else {
                scanViewTree(topView, target, false);
            }
        } catch (Throwable ex) {
            // Any throwable, including one from a target's predicate or callback, is logged. It
            // stops only this top view's scan.
            JalvibexLogger.e(TAG, "traverseUnknownTopView() failed.", ex);
        }
    }

    /**
     * The root-view list is fetched again for each physical display, and only roots whose display
     * id equals that display's id are scanned. Roots on displays missing from the display
     * collection are skipped.
     */
    private void scanRootViews(Target target) {
        final Collection<Display> displays = JalvibexTrackerDisplay.getInstance().getCurrentPhysicalDisplays();
        for (Display display : displays) {
            final List<?> currentRoots = JalvibexTrackerUI.getInstance().getRootViews();
            if (currentRoots != null) {
                try {
                    for (Object view : currentRoots) {
                        if (view instanceof View && DisplayUtils.getDisplayIdOrDefaultId((View)view) == display.getDisplayId()) {
                            scanTopView((View)view, target);
                        }
                    }
                } catch (Throwable ex) {
                    JalvibexLogger.e(TAG, "Failed to traverse root views", ex);
                }
            }
        }
    }

    /**
     * Targets stay registered; only the views found for them are dropped.
     */
    private void clearAllTargetViews() {
        for (Set<View> targetViews : targets.values()) {
            if (targetViews == null) continue;

            targetViews.clear();
        }
    }

    private void notifyTopActivityStopped() {
        Activity topActivity = JalvibexTrackerActivity.getInstance().getTopActivity();
        if (topActivity == null) return;

        View decorView = UIUtils.getDecorView(topActivity, false);
        if (decorView instanceof ViewGroup) {
            untrackChildViews((ViewGroup)decorView, TrackingEvent.STOPPED);
        }
    }

    /**
     * A callback fires only for targets whose set held the view, and the view leaves that set, so
     * it would be DISCOVERED again if found later. Example: a view held by targets A and B yields
     * two REMOVED calls, and each set shrinks by one.
     */
    private void notifyTargets(View view, TrackingEvent trackingEvent) {
        for (Map.Entry<Target, Set<View>> entry : targets.entrySet()) {
            final Set<View> targetViews = entry.getValue();
            if (targetViews == null) continue;

            if (targetViews.remove(view)) {
                entry.getKey().viewCallback.execute(view, trackingEvent);
            }
        }
    }

    //endregion

    //region Tracking UI changes

    private void onChildAttached(View parent, View view) {
        if (!enabled) {
            return;
        }

        scanViewAllTargets(view);

        if (view instanceof ViewGroup) {
            scanChildViews((ViewGroup) view, null);
        }
    }

    /**
     * The subtree is untracked before the view itself, so REMOVED events arrive deepest first and
     * the detached view is reported last.
     */
    private void onChildDetached(View parent, View view) {
        if (!enabled) {
            return;
        }

        if (view instanceof ViewGroup) {
            untrackChildViews((ViewGroup) view, TrackingEvent.REMOVED);
        }

        notifyTargets(view, TrackingEvent.REMOVED);
    }

    private void onViewAttached(View view) {
        dispatchAttachment(view, true);
    }

    private void onViewDetached(View view) {
        dispatchAttachment(view, false);
    }

    /**
     * Fires once for each target whose set still holds the view. A view that has left every set
     * keeps its attach listener but triggers no callbacks.
     */
    private void dispatchAttachment(View view, boolean added) {
        final Set<Map.Entry<Target, Set<View>>> entries = targets.entrySet();
        if (entries.isEmpty()) return;

        for (Map.Entry<Target, Set<View>> entry : entries) {
            if (entry.getValue().contains(view)) {
                entry.getKey().viewCallback.execute(view, added ? TrackingEvent.ATTACHED : TrackingEvent.DETACHED);
            }
        }
    }

    //endregion

    //region Views traversing

    private void scanViewTree(View view, Target specificTarget, boolean force) {
        if (specificTarget == null) {
            scanViewAllTargets(view);
        } else {
            trackMatchingView(specificTarget, view, force);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child == null) {
                    break;
                }

                scanViewTree(child, specificTarget, force);
            }
        }
    }

    /**
     * Every target is tried, so a single view can join several targets' sets.
     */
    private void scanViewAllTargets(View view) {
        if (view == null) return;

        final Set<Target> currentTargets = targets.keySet();
        if (currentTargets.isEmpty()) {
            return;
        }

        for (Target target : currentTargets) {
            trackMatchingView(target, view, false);
        }
    }

    /**
     * DISCOVERED fires when the view newly enters this target's set, or on every match when force
     * is true. The attach listener is added only on first entry, so repeated forced rescans do not
     * stack listeners for this target.
     */
    private void trackMatchingView(Target target, View view, boolean force) {
        if (!matchesTarget(target, view)) return;

        Set<View> targetViews = targets.get(target);
        if (targetViews == null) {
            return;
        }

        boolean wasAdded = targetViews.add(view);

        if (wasAdded || force) {
            if (wasAdded) {
                view.addOnAttachStateChangeListener(attachStateTracker);
            }

            target.viewCallback.execute(view, TrackingEvent.DISCOVERED);
        }
    }

    /**
     * The predicate wins when present; the class is a fallback, and a target with neither matches
     * nothing.
     */
    private boolean matchesTarget(Target target, View view) {
        if (target.viewPredicate != null) {
            return target.viewPredicate.test(view);
        }

        if (target.viewClass != null) {
            return target.viewClass.isInstance(view);
        }

        return false;
    }

    /**
     * The listener is installed before the children are visited. The child count is re-read on
     * each pass, so a child appended during the scan is still visited.
     */
    private void scanChildViews(ViewGroup viewGroup, Target specificTarget) {
        HierarchyTracker.install(viewGroup, hierarchyListener, hierarchyTracker);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child == null) {
                continue;
            }

            if (specificTarget == null) {
                scanViewAllTargets(child);
            } else {
                trackMatchingView(specificTarget, child, false);
            }

            if (child instanceof ViewGroup) {
                scanChildViews((ViewGroup) child, specificTarget);
            }
        }
    }

    /**
     * Restores the original listener on this group, then recurses depth-first, notifying each
     * child only after its own subtree.
     */
    private void untrackChildViews(ViewGroup viewGroup, TrackingEvent trackingEvent) {
        HierarchyTracker.uninstall(viewGroup);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                untrackChildViews((ViewGroup) child, trackingEvent);
            }

            if (child != null) {
                notifyTargets(child, trackingEvent);
            }
        }
    }

    //endregion

    //region Public methods

    public void addViewTrackingTarget(@NonNull Target target) {
        // Target does not override equals, so duplicates are detected by identity only.
        synchronized (targets) {
            if (targets.containsKey(target)) {
                return;
            }

            // Weak-keyed set, so a tracked view does not keep itself alive through the tracker.
            targets.put(target, Collections.newSetFromMap(new WeakHashMap<>()));

            // Example: while a start scheduled for target A is still pending, adding B makes the
            // size 2 with enabled false, so nothing more is scheduled; the start's full scan then
            // covers both A and B. Once tracking is enabled, only the root views are scanned, and
            // only for the new target.
            if (targets.size() == 1 && !enabled) {
                JalvibexHandlerWrapper.runOnMainThread(JalvibexTrackerView.this::startTracking);
            } else if (enabled) {
                JalvibexHandlerWrapper.runOnMainThread(() -> scanRootViews(target));
            }
        }
    }

    public void removeViewTrackingTarget(@NonNull Target target) {
        // Runs without the lock; the set is cleared so no further events reach the removed target.
        final Set<View> removedViews = targets.remove(target);
        if (removedViews != null) {
            removedViews.clear();
        }

        if (targets.isEmpty()) {
            // Emptiness is checked again on the main thread. If a target was added after the stop
            // was scheduled, tracking keeps running.
            JalvibexHandlerWrapper.runOnMainThread(() -> {
                if (targets.isEmpty()) {
                    stopTracking();
                }
            });
        }
    }

    /**
     * Covers only the current top activity. The decor pass uses force, so views already in the set
     * are reported DISCOVERED again. The fragment pass goes through scanTopView without force and
     * reports only new matches.
     */
    public void rescanForViewTrackingTarget(@NonNull Target target) {
        JalvibexHandlerWrapper.runOnMainThread(() -> {
            Activity activity = JalvibexTrackerActivity.getInstance().getTopActivity();
            if (activity == null) return;

            View decorView = UIUtils.getDecorView(activity, false);
            if (decorView != null) {
                scanViewTree(decorView, target, true);
            }

            scanActivityFragments(activity, target);
        });
    }

    //endregion

    //region Static fields

    @SuppressLint({"StaticFieldLeak"})
    private static final JalvibexTrackerUI.UIChangeListener uiChangeListener = new JalvibexTrackerUI.UIChangeListener() {
        @Override
        public void onNewDialogAppeared(Activity parent, View dialog) {
            final JalvibexTrackerView instance = getInstance();
            if (instance != null) {
                instance.scanTopView(dialog, null);
            }
        }

        @Override
        public void onNewPopupWindowAppeared(PopupWindow parent, View popupWindow) {
            final JalvibexTrackerView instance = getInstance();
            if (instance != null) {
                instance.scanTopView(popupWindow, null);
            }
        }
    };

    /**
     * One shared instance of each; setFragmentCallbacks relies on passing the same fragmentTracker
     * object to both unregister and register.
     */
    private static final AttachStateTracker attachStateTracker = new AttachStateTracker();
    private static final FragmentTracker fragmentTracker = new FragmentTracker();

    @SuppressLint({"StaticFieldLeak"})
    private static final ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View view) {
            JalvibexTrackerView instance = getInstance();
            if (instance != null) {
                instance.onChildAttached(parent, view);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View view) {
            JalvibexTrackerView instance = getInstance();
            if (instance != null) {
                instance.onChildDetached(parent, view);
            }
        }
    };

    static {
        hierarchyTracker = new HierarchyTracker(null, hierarchyListener);
    }

    //endregion

    //region Static classes

    private final static class FragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            JalvibexTrackerView instance = JalvibexTrackerView.getInstance();
            if (instance != null) {
                instance.scanTopView(v, null);
            }
        }
    }

    /**
     * Attached to each discovered view by trackMatchingView, and forwards window attach and detach
     * to dispatchAttachment.
     */
    private final static class AttachStateTracker implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
            final JalvibexTrackerView instance = JalvibexTrackerView.getInstance();
            if (instance != null) {
                instance.onViewAttached(v);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            final JalvibexTrackerView instance = JalvibexTrackerView.getInstance();
            if (instance != null) {
                instance.onViewDetached(v);
            }
        }
    }

    /**
     * Internal class for tracking views hierarchy changes.
     */
    private final static class HierarchyTracker implements ViewGroup.OnHierarchyChangeListener {
        /**
         * hierarchyListener is the tracker's forwarder; underlyingListener is whatever the group
         * had before wrapping, restored by uninstall.
         */
        private final ViewGroup.OnHierarchyChangeListener hierarchyListener;
        private final ViewGroup.OnHierarchyChangeListener underlyingListener;
        /**
         * The field is looked up once and cached. reflectionUnavailable latches after a reflection
         * failure, after which getListener returns null and install does nothing.
         */
        private static Field listenerField;
        private static boolean reflectionUnavailable;
        /**
         * Reentrancy guards: if a callback adds or removes a child of a group using this wrapper,
         * the nested event is skipped. The shared default instance shares these flags across every
         * group it is installed on.
         */
        private boolean addingChild;
        private boolean removingChild;

        public HierarchyTracker(
                ViewGroup.OnHierarchyChangeListener underlyingListener,
                ViewGroup.OnHierarchyChangeListener hierarchyListener) {
            this.underlyingListener = underlyingListener;
            this.hierarchyListener = hierarchyListener;
        }

        /**
         * Three cases: a group with no listener gets the shared default, a group with its own
         * listener gets it wrapped in a new tracker, and a group already holding a
         * HierarchyTracker is left alone, so repeated scans never wrap twice.
         */
        public static void install(
                ViewGroup viewGroup,
                ViewGroup.OnHierarchyChangeListener hierarchyChangeListener,
                ViewGroup.OnHierarchyChangeListener defaultHierarchyListener) {
            ViewGroup.OnHierarchyChangeListener underlyingListener = getListener(viewGroup);
            if (reflectionUnavailable) {
                return;
            }

            if (underlyingListener == null) {
                viewGroup.setOnHierarchyChangeListener(defaultHierarchyListener);
            } else if (!(underlyingListener instanceof HierarchyTracker)) {
                viewGroup.setOnHierarchyChangeListener(new HierarchyTracker(
                        underlyingListener,
                        hierarchyChangeListener));
            }
        }

        /**
         * For the shared default the underlying listener is null, so the group ends up with no
         * listener.
         */
        public static void uninstall(ViewGroup viewGroup) {
            ViewGroup.OnHierarchyChangeListener listener = getListener(viewGroup);
            if (listener instanceof HierarchyTracker) {
                viewGroup.setOnHierarchyChangeListener(((HierarchyTracker)listener).underlyingListener);
            }
        }

        @Nullable
        @SuppressWarnings("Since15")
        public static ViewGroup.OnHierarchyChangeListener getListener(ViewGroup viewGroup)
        {
            if (reflectionUnavailable) {
                return null;
            }

            try {
                // ViewGroup exposes no getter for its hierarchy listener, so the private field is
                // read directly.
                final Object resultValue = getListenerField().get(viewGroup);
                if (resultValue instanceof ViewGroup.OnHierarchyChangeListener) {
                    return (ViewGroup.OnHierarchyChangeListener)resultValue;
                }

                if (resultValue != null) {
                    // Log only if actual value has problems - type conflict.
                    JalvibexLogger.w(TAG + "HierarchyChangeListener", "resultValue has type: " + resultValue.getClass().getName());
                }
            } catch (Throwable ex) {
                JalvibexLogger.e(TAG + "HierarchyChangeListener", "getOnHierarchyChangeListener() method failed.", ex);
                // Only reflection failures disable later attempts; other errors just return null
                // for this call.
                if (JalvibexReflectionProvider.isReflectionException(ex)) {
                    reflectionUnavailable = true;
                }
            }

            return null;
        }

        /**
         * Throws NoSuchFieldException if the field is absent; getListener catches it and may set
         * reflectionUnavailable.
         */
        private static Field getListenerField() throws NoSuchFieldException {
            if (listenerField == null) {
                listenerField = JalvibexReflectionProvider.getDeclaredField(
                        ViewGroup.class,
                        "mOnHierarchyChangeListener");
                listenerField.setAccessible(true);
            }

            return listenerField;
        }

        /**
         * The group's original listener runs first, then the tracker's, so the existing behaviour
         * is kept.
         */
        @Override
        public void onChildViewAdded(View parent, View child)
        {
            if (addingChild) {
                return;
            }

            addingChild = true;

            if (underlyingListener != null) {
                underlyingListener.onChildViewAdded(parent, child);
            }

            if (hierarchyListener != null) {
                hierarchyListener.onChildViewAdded(parent, child);
            }

            addingChild = false;
        }

        @Override
        public void onChildViewRemoved(View parent, View child)
        {
            if (removingChild) {
                return;
            }

            removingChild = true;

            if (underlyingListener != null) {
                underlyingListener.onChildViewRemoved(parent, child);
            }

            if (hierarchyListener != null) {
                hierarchyListener.onChildViewRemoved(parent, child);
            }

            removingChild = false;
        }
    }

    //endregion

    //region Public classes

    /**
     * Represents a UI view tracking event.
     */
    public enum TrackingEvent {
        //region Enum values

        /**
         * The view was discovered while scanning the view hierarchy.
         */
        DISCOVERED,

        /**
         * The previously discovered view was attached to a window.
         */
        ATTACHED,

        /**
         * The previously discovered view was detached from its window.
         */
        DETACHED,

        /**
         * The previously discovered view was removed from its parent.
         */
        REMOVED,

        /**
         * The view is no longer tracked because view tracking was stopped.
         */
        STOPPED;

        //endregion

        public boolean isAdded() {
            // True for events meaning the view is present: DISCOVERED and ATTACHED.
            return this == ATTACHED || this == DISCOVERED;
        }

        public boolean isGone() {
            // True for DETACHED and REMOVED; STOPPED is reported separately by isStopped.
            return this == DETACHED || this == REMOVED;
        }

        public boolean isStopped() {
            return this == STOPPED;
        }
    }

    /**
     * Uses identity equality, so the same Target object must be passed to removeViewTrackingTarget
     * and rescanForViewTrackingTarget.
     */
    public static final class Target {
        final Predicate viewPredicate;
        final Class viewClass;
        final Callback2<View, TrackingEvent> viewCallback;

        private Target(Predicate predicate, Class viewClass, Callback2<View, TrackingEvent> viewCallback) {
            this.viewPredicate = predicate;
            this.viewClass = viewClass;
            this.viewCallback = viewCallback;
        }

        @NonNull
        public static Target create(@NonNull Predicate<View> viewPredicate, @NonNull Callback2<View, TrackingEvent> viewCallback) {
            return new Target(viewPredicate, null, viewCallback);
        }

        @NonNull
        public static Target create(@NonNull Class<? extends View> viewClass, @NonNull Callback2<View, TrackingEvent> viewCallback) {
            return new Target(null, viewClass, viewCallback);
        }
    }

    //endregion
}
