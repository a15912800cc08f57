/*
 * Keeps a per-display record of which views, fragments, activities and screen rectangles are
 * secure, and reports per-display blackout state to listeners. The singleton's start() subscribes
 * to display, activity, view and UI trackers. Display events create, drop or resync one
 * SecureAreaManager per non-virtual display. View tracking feeds views judged sensitive into a
 * weak set and into the manager for their display. Top-activity and lifecycle events switch a
 * display's blackout on when its top activity's class name is registered. Most public methods
 * delegate to the display's manager and return quietly, or give an empty answer, when that display
 * has none.
 */
package com.jalvibex.library.shared.security.privacy;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvibex.library.contracts.common.Callback3;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.trackers.JalvibexTrackerDisplay;
import com.jalvibex.library.shared.trackers.JalvibexTrackerUI;
import com.jalvibex.library.shared.trackers.JalvibexTrackerView;
import com.jalvibex.library.shared.types.collections.HybridMap;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JalvibexSecureViewsManager {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile JalvibexSecureViewsManager instance;

    public interface BlackoutStateListener {
        /**
         * Sent only by setCompleteBlackOut; per-display notifications carry the real display id
         * instead.
         */
        int ALL_DISPLAYS = -1;

        /**
         * Called when the blackout state of a display changes.
         *
         * @param displayId Affected displayId, or {@link #ALL_DISPLAYS} when complete blackout
         *                  was switched on or off.
         * @param active    {@code true} when blackout became active;
         *                  {@code false} when it was lifted.
         */
        void onBlackoutStateChanged(int displayId, boolean active);
    }

    // Views whose classes live in these packages are treated as sensitive
    private static final String[] SECURE_PACKAGE_PREFIXES = {
            "com.stripe.android.view",
            "com.braintreepayments",
            "io.card.payment"
    };

    /**
     * Guards start and stop and every structural change to managersByDisplay (create, remove,
     * clear).
     */
    private final Object lock = new Object();
    /**
     * Overrides per-display state: while set, isBlackOut answers true for every display, and
     * lifting a per-display blackout sends no notification.
     */
    private boolean completeBlackOut = false;

    /**
     * Display id to true while that display's top activity is a secure activity. Entries are
     * removed rather than set to false, so presence alone means blackout, and the results of put
     * and remove decide whether listeners are told.
     */
    private final Map blackOutStates = new HashMap();
    /**
     * Display id to a weak reference of the focused view, so a detached view can still be
     * collected; ref.get() may then be null, which isSecureView answers with false.
     */
    private final Map focusedViewRefs;

    /**
     * One SecureAreaManager per display id, filled lazily by getOrCreateManager and on display
     * ADDED events, emptied by clearManagers.
     */
    private final Map managersByDisplay;
    /**
     * Fully qualified class names, matched against activity.getClass().getName() when an activity
     * becomes top, starts or resumes.
     */
    private final Set secureActivities;

    /**
     * Serializes add and remove calls on secureActivities; lookups read the set without taking it.
     */
    private final Object activityLock = new Object();

    /**
     * Built in the constructor from isSensitiveView as the filter and onViewTrackingEvent as the
     * callback.
     */
    private final JalvibexTrackerView.Target viewTarget;

    private final JalvibexTrackerActivity.TopActivityChangeListener topActivityListener = this::applyActivityChange;

    private final JalvibexTrackerActivity.ActivityEventRunnable activityEventListener = this::onActivityEvent;
    private final JalvibexTrackerDisplay.DisplayListener displayListener = this::onDisplayEvent;

    /**
     * Copy-on-write so notifyBlackoutChanged can iterate while listeners are added or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList blackoutListeners = new CopyOnWriteArrayList();
    private boolean started = false;

    /**
     * Weak-keyed set of views reported by view tracking; an entry disappears once its view is
     * garbage collected.
     */
    private final Set secureViews;

    private final JalvibexTrackerUI.UIChangeListener uiChangeListener = new JalvibexTrackerUI.UIChangeListener() {
        @Override
        public void onFocusedViewChanged(View oldFocus, View newFocus) {
            int oldDisplayId;
            int newDisplayId;
            // When focus crosses displays, the old display's entry is dropped so it no longer
            // points at the view that lost focus. For example, focus moving from display 0 to
            // display 2 removes key 0 and stores key 2. On the same display, the call below simply
            // replaces the entry, and a null newFocus removes it.
            if ((oldDisplayId = DisplayUtils.getDisplayIdOrDefaultId(oldFocus)) != (newDisplayId = DisplayUtils.getDisplayIdOrDefaultId(newFocus))) {
                JalvibexSecureViewsManager.this.setFocusedView(oldDisplayId, null);
            }
            JalvibexSecureViewsManager.this.setFocusedView(newDisplayId, newFocus);
        }
    };

    /**
     * Clears leftover managers and views, registers display and activity listeners, applies
     * current top activities, then starts view and UI tracking; started is set before the top
     * activities are applied and checked twice, so repeated calls do nothing.
     */
    public void start() {
        if (!started) {
            synchronized (lock) {
                if (!started) {
                    synchronized (lock) {
                        clearManagers();
                        secureViews.clear();
                    }
                    JalvibexTrackerDisplay.getInstance().addListener(displayListener);
                    JalvibexTrackerActivity.getInstance()
                            .addTopActivityChangeListener(topActivityListener)
                            .addListener(activityEventListener);
                    // Must be set before the refresh, because applyActivityChange returns before
                    // turning blackout on unless started is true.
                    started = true;
                    refreshDisplayActivities(true);
                    JalvibexTrackerView.getInstance().addViewTrackingTarget(viewTarget);
                    JalvibexTrackerUI.getInstance().addListener(uiChangeListener);
                }
            }

        }
    }

    /**
     * Mirrors start: releases managers, unregisters every listener, then lifts blackout for the
     * current top activities before clearing started.
     */
    public void stop() {
        if (started) {
            synchronized (lock) {
                if (started) {
                    synchronized (lock) {
                        clearManagers();
                        secureViews.clear();
                    }

                    JalvibexTrackerDisplay.getInstance().removeListener(displayListener);
                    JalvibexTrackerActivity.getInstance()
                            .removeTopActivityChangeListener(topActivityListener)
                            .removeListener(activityEventListener);
                    JalvibexTrackerView.getInstance().removeViewTrackingTarget(viewTarget);
                    JalvibexTrackerUI.getInstance().removeListener(uiChangeListener);

                    // With false, each current top activity is passed as the previous one, so its
                    // display's blackout entry is removed. Listeners are told it was lifted unless
                    // complete blackout is on. No manager is created on this path.
                    refreshDisplayActivities(false);
                    started = false;
                }
            }
        }
    }

    /**
     * A null view removes the display's entry instead of storing an empty reference.
     */
    void setFocusedView(int displayId, View view) {
        if (view == null) {
            focusedViewRefs.remove(Integer.valueOf(displayId));
        } else {
            focusedViewRefs.put(Integer.valueOf(displayId), new WeakReference(view));
        }
    }

    public void addBlackoutListener(@NonNull BlackoutStateListener listener) {
        blackoutListeners.add(listener);
    }

    public void removeBlackoutListener(@NonNull BlackoutStateListener listener) {
        blackoutListeners.remove(listener);
    }

    /**
     * Unlike the removal and area methods, this creates a manager for the view's display when none
     * exists yet. A view passed here is not added to secureViews, so isSecureView stays false for
     * it.
     */
    public void addSecureElement(@Nullable View view) {
        if (view == null) {
            return;
        }

        SecureAreaManager manager;
        if ((manager = this.getOrCreateManager(DisplayUtils.getDisplayIdOrDefaultId(view))) == null) {
            return;
        }

        manager.addView(view);
    }

    public void addSecureElement(@Nullable Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentActivity activity;
        if ((activity = fragment.getActivity()) != null) {
            SecureAreaManager manager;
            // A fragment attached to an activity goes only to the manager of that activity's
            // display.
            if ((manager = this.getOrCreateManager(DisplayUtils.getDisplayIdOrDefaultId(activity))) != null) {
                manager.addFragment(fragment);
            }
            return;
        }

        // A fragment with no activity has no display to resolve, so it is handed to every existing
        // manager.
        for (SecureAreaManager manager : (Collection<SecureAreaManager>) this.managersByDisplay.values()) {
            if (manager != null) {
                manager.addFragment(fragment);
            }
        }
    }

    public void removeSecureElement(@Nullable Fragment fragment) {
        if (fragment == null) {
            return;
        }

        // The display is not resolved here, so every manager is asked to drop the fragment.
        for (SecureAreaManager manager : (Collection<SecureAreaManager>) this.managersByDisplay.values()) {
            if (manager != null) {
                manager.removeFragment(fragment);
            }
        }
    }

    public void removeSecureElement(@Nullable View view) {
        if (view == null) {
            return;
        }

        int displayId = DisplayUtils.getDisplayIdOrDefaultId(view);
        SecureAreaManager manager;
        // Lookup only; a display without a manager has nothing to remove.
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.removeView(view);
    }

    /**
     * Null or empty names are ignored. A name only matters when updateActivityBlackout next checks
     * it, and removing a name does not lift a blackout already in place.
     */
    public void addSecureActivity(@Nullable String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) {
            return;
        }

        synchronized (this.activityLock) {
            this.secureActivities.add(activityClassName);
        }
    }

    public void removeSecureActivity(@Nullable String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) {
            return;
        }

        synchronized (this.activityLock) {
            this.secureActivities.remove(activityClassName);
        }
    }

    public void addSecureActivity(@Nullable Class<?> activityClass) {
        if (activityClass == null) {
            return;
        }

        synchronized (this.activityLock) {
            this.secureActivities.add(activityClass.getName());
        }
    }

    public void removeSecureActivity(@Nullable Class<?> activityClass) {
        if (activityClass == null) {
            return;
        }

        synchronized (this.activityLock) {
            this.secureActivities.remove(activityClass.getName());
        }
    }

    public boolean isSecureActivity(@Nullable String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) {
            return false;
        }

        return this.secureActivities.contains(activityClassName);
    }

    public boolean isSecureActivity(@Nullable Class<?> activityClass) {
        if (activityClass == null) {
            return false;
        }

        return this.secureActivities.contains(activityClass.getName());
    }

    public void addSecureAreaProvider(@NonNull View managingView, @NonNull PrivacySecureAreasProvider provider) {
        int displayId = DisplayUtils.getDisplayIdOrDefaultId(managingView);
        SecureAreaManager manager;
        // The provider is dropped when managingView's display has no manager yet.
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.addAreaProvider(managingView, provider);
    }

    public void removeSecureAreaProvider(@NonNull View managingView) {
        int displayId = DisplayUtils.getDisplayIdOrDefaultId(managingView);
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.removeAreaProvider(managingView);
    }

    /**
     * isSystem is passed to the manager unchanged; a null rect or a display without a manager is
     * ignored.
     */
    public void addSecureArea(int displayId, @Nullable Rect rect, boolean isSystem) {
        if (rect == null) {
            return;
        }

        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.addArea(rect, isSystem);
    }

    public void addSecureAreas(int displayId, @Nullable List<Rect> rects, boolean isSystem) {
        if (rects == null || rects.isEmpty()) {
            return;
        }

        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.addAreas(rects, isSystem);
    }

    public void removeSecureArea(int displayId, @Nullable Rect rect, boolean isSystem) {
        if (rect == null) {
            return;
        }

        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.removeArea(rect, isSystem);
    }

    public void removeAllSecureAreas(int displayId, boolean isSystem) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.removeAllAreas(isSystem);
    }

    /**
     * Replaces rather than merges: existing areas are cleared first, so a null or empty list
     * behaves like removeAllSecureAreas. For example, setSecureAreas(0, null, false) just clears
     * display 0.
     */
    public void setSecureAreas(int displayId, @Nullable List<Rect> rects, boolean isSystem) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.removeAllAreas(isSystem);
        if (rects != null && !rects.isEmpty()) {
            manager.addAreas(rects, isSystem);
        }
    }

    /**
     * Returns null, not an empty list, when the display has no manager.
     */
    @Nullable
    public List<Rect> getAllSecureAreas(int displayId, boolean isSystem) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return null;
        }

        return manager.getAllAreas(isSystem);
    }

    public boolean hasSecureViews(int displayId) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return false;
        }

        return manager.hasSecureViews();
    }

    public boolean isBlackOut(int displayId) {
        if (completeBlackOut) return true;
        // Example: display 1 whose top activity is registered as secure has an entry here and
        // reports true; a display never blacked out has no entry and reports false.
        Boolean state = (Boolean) this.blackOutStates.get(displayId);
        if (state == null) {
            return false;
        }
        return state;
    }

    /**
     * Listeners get one ALL_DISPLAYS call only on a real change; calling twice with true notifies
     * once. Per-display entries are left as they are, so displays with secure top activities still
     * report blackout after this is switched off.
     */
    public void setCompleteBlackOut(boolean value) {
        boolean prev = completeBlackOut;
        completeBlackOut = value;

        if (prev != value) {
            notifyBlackoutChanged(BlackoutStateListener.ALL_DISPLAYS, value);
        }
    }

    public boolean isCompleteBlackOut() {
        return completeBlackOut;
    }

    public boolean isSecureView(@Nullable View view) {
        return this.isSecureView(view, false);
    }

    /**
     * Only views that tracking put into secureViews count. With checkAncestors, the parent chain
     * is walked upward and non-View parents are skipped, so a child inside a secure container also
     * counts.
     */
    public boolean isSecureView(@Nullable View view, boolean checkAncestors) {
        if (view == null) {
            return false;
        }

        if (this.secureViews.contains(view)) {
            return true;
        }

        if (checkAncestors) {
            ViewParent parent = view.getParent();

            while (parent != null) {
                if (parent instanceof View && this.secureViews.contains(parent)) {
                    return true;
                }
                parent = parent.getParent();
            }
        }

        return false;
    }

    public boolean isSecureViewFocused(int displayId) {
        WeakReference ref;
        if ((ref = (WeakReference) this.focusedViewRefs.get(Integer.valueOf(displayId))) == null) {
            return false;
        } else {
            // Ancestors are not checked here, so a focused child of a secure container counts only
            // if it was tracked itself.
            return this.isSecureView((View) ref.get());
        }
    }

    public int getPotentialSecureViewsCount(int displayId) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return 0;
        } else {
            return manager.getPotentialSecureViewsCount();
        }
    }

    /**
     * Holds this object's monitor, not lock. Does nothing while stopped, and a failure inside the
     * manager is logged instead of thrown.
     */
    public synchronized void synchronize(int displayId) {
        if (!this.started) {
            return;
        }

        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        try {
            manager.synchronize();
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexSecureViewsManager", "Error during synchronization for displayId " + displayId, error);
        }
    }

    /**
     * Returns the count the manager reports, or 0 when the display has no manager.
     */
    public int fillSecureViewsLocations(int displayId, Rect[] coordinatesContainer) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return 0;
        } else {
            return manager.fillLocations(coordinatesContainer);
        }
    }

    /**
     * The int[] container and transform callback may be null; both are passed to the manager
     * unchanged.
     */
    public int fillSecureViewsLocations(int displayId, @Nullable int[] coordinatesContainer, @Nullable Callback3<int[], Integer, Rect> transformCallback) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return 0;
        } else {
            return manager.fillCoordinates(coordinatesContainer, transformCallback);
        }
    }

    private JalvibexSecureViewsManager() {
        this.viewTarget = JalvibexTrackerView.Target.create(
                this::isSensitiveView,
                this::onViewTrackingEvent);

        // Weak-keyed set view over a WeakHashMap, so membership never keeps a view alive.
        this.secureViews = Collections.newSetFromMap(new WeakHashMap<>());

        this.managersByDisplay = new HybridMap();
        this.secureActivities = new HashSet();

        this.focusedViewRefs = new ConcurrentHashMap<>();
    }

    public static JalvibexSecureViewsManager getInstance() {
        if (instance == null) {
            synchronized (JalvibexSecureViewsManager.class) {
                if (instance == null) {
                    instance = new JalvibexSecureViewsManager();
                }
            }
        }
        return instance;
    }

    /**
     * For each physical display with a top activity: true treats that activity as the new top,
     * turning blackout on; false treats it as the previous top, lifting it. Displays without a top
     * activity are skipped.
     */
    private void refreshDisplayActivities(boolean started) {
        for (Display display : JalvibexTrackerDisplay.getInstance().getCurrentPhysicalDisplays()) {
            int displayId = display.getDisplayId();

            Activity topActivity;
            if ((topActivity = JalvibexTrackerActivity.getInstance().getTopActivity(displayId)) != null) {
                this.applyActivityChange(displayId,
                        started ? topActivity : null,
                        started ? null : topActivity);
            }
        }
    }

    /**
     * The previous activity is always cleared, even after stop, so blackout can still be lifted.
     * The new one is only applied while started. The order matters when both share a display:
     * clearing first lets the new activity's check decide the final state. For example, secure
     * previous and secure new on display 0 give a false then a true notification.
     */
    private void applyActivityChange(int displayId, Activity newTopActivity, Activity previousTopActivity) {
        this.setActivityBlackout(previousTopActivity, false);

        if (!this.started) {
            return;
        }

        this.setActivityBlackout(newTopActivity, true);
    }

    private void onActivityEvent(JalvibexTrackerActivity.EventType event, Activity activity, Bundle viewBundle) {
        // STARTED and RESUMED both re-apply the check; repeats send no extra notification because
        // the put in updateActivityBlackout then returns an existing value.
        if (event == JalvibexTrackerActivity.EventType.RESUMED || event == JalvibexTrackerActivity.EventType.STARTED) {
            this.setActivityBlackout(activity, true);
        }
    }

    private void setActivityBlackout(Activity activity, boolean shouldBlockOut) {
        if (activity == null) {
            return;
        }

        // A manager is ensured only when turning blackout on, so lifting never creates a manager
        // for a display.
        if (shouldBlockOut) {
            this.ensureManagerForActivity(activity);
        }

        this.updateActivityBlackout(activity, shouldBlockOut);
    }

    private void updateActivityBlackout(Activity activity, boolean shouldBlockOut) {
        int displayId = DisplayUtils.getDisplayIdOrDefaultId(activity);
        if (!shouldBlockOut) {
            // Notifies only when an entry actually existed and complete blackout is off, since a
            // full blackout already covers the display.
            if (this.blackOutStates.remove(Integer.valueOf(displayId)) != null && !completeBlackOut) {
                notifyBlackoutChanged(displayId, false);
            }
        } else {
            String className = activity.getClass().getName();
            // Notifies only for a registered class whose display had no entry yet, so a second
            // secure activity on a blacked-out display stays silent. An unregistered class leaves
            // any existing entry untouched.
            if (this.secureActivities.contains(className) && this.blackOutStates.put(displayId, true) == null) {
                notifyBlackoutChanged(displayId, true);
            }
        }
    }

    private void clearManagers() {
        synchronized (this.lock) {
            // Each manager is released before the map is cleared, so none is dropped while still
            // holding its resources.
            for (SecureAreaManager manager : (Collection<SecureAreaManager>) this.managersByDisplay.values()) {
                if (manager != null) {
                    manager.release();
                }
            }

            this.managersByDisplay.clear();
        }
    }

    private void ensureManagerForActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        int displayId = DisplayUtils.getDisplayIdOrDefaultId(activity);
        this.getOrCreateManager(displayId);
    }

    /**
     * Double-checked creation: the fast path reads without the lock, and the lock ensures a single
     * manager per display. For example, two threads asking for display 3 both miss; the first
     * creates and stores it, and the second finds it under the lock.
     */
    private SecureAreaManager getOrCreateManager(int displayId) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            synchronized (this.lock) {
                if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
                    manager = SecureAreaManager.forDisplay(displayId);
                    if (this.managersByDisplay.get(displayId) == null) {
                        this.managersByDisplay.put(displayId, manager);
                    }
                }
            }
        }

        return manager;
    }

    /**
     * The removed manager is released; an unknown display id is ignored.
     */
    private void removeManager(int displayId) {
        synchronized (this.lock) {
            SecureAreaManager manager;
            if ((manager = (SecureAreaManager) this.managersByDisplay.remove(Integer.valueOf(displayId))) == null) {
                return;
            }

            manager.release();
        }
    }

    private void synchronizeManager(int displayId) {
        SecureAreaManager manager;
        if ((manager = (SecureAreaManager) this.managersByDisplay.get(displayId)) == null) {
            return;
        }

        manager.synchronize();
    }

    private void onDisplayEvent(JalvibexTrackerDisplay.EventType event, int displayId, Display display) {
        JalvibexTrackerDisplay.DisplayType displayType = JalvibexTrackerDisplay.getInstance().getDisplayType(displayId);

        // Virtual displays get no manager creation, removal or resync from display events.
        if (displayType == JalvibexTrackerDisplay.DisplayType.VIRTUAL) {
            return;
        }

        switch (event) {
            case ADDED:
                this.getOrCreateManager(displayId);
                break;
            case REMOVED:
                this.removeManager(displayId);
                break;
            case CHANGED:
                this.synchronizeManager(displayId);
                break;
        }

    }

    /**
     * A listener that throws is logged, and the remaining listeners are still called.
     */
    private void notifyBlackoutChanged(int displayId, boolean active) {
        for (Object listenerObj : this.blackoutListeners) {
            BlackoutStateListener listener = (BlackoutStateListener) listenerObj;

            try {
                listener.onBlackoutStateChanged(displayId, active);
            } catch (Throwable error) {
                JalvibexLogger.e("JalvibexSecureViewsManager", "Error in blackout listener", error);
            }
        }

    }

    /**
     * Prefix match on the package name, so subpackages match too, e.g. a class in
     * "com.braintreepayments.api". A null package gives false.
     */
    private static boolean isSecurePackage(Package typePackage) {
        if (typePackage == null) {
            return false;
        } else {
            String packageName = typePackage.getName();
            String[] prefixes;
            int len = (prefixes = JalvibexSecureViewsManager.SECURE_PACKAGE_PREFIXES).length;

            for (int i = 0; i < len; ++i) {
                String prefix = prefixes[i];
                if (packageName.startsWith(prefix)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Only the runtime class's own package is checked, not those of its superclasses.
     */
    private static boolean isSecureClass(Class<?> viewType) {
        if (viewType == null) {
            return false;
        } else {
            Package typePackage = viewType.getPackage();
            return isSecurePackage(typePackage);
        }
    }

    /**
     * Checks run in order: marker tag, marker content description, autofill hints (API 26+ and
     * EditText only), input type, then package. The input-type test settles the answer for every
     * TextView, so the package check is reached only by other views.
     */
    private boolean isSensitiveView(View view) {
        if (view == null) {
            return false;
        }

        // Check tag for marking
        if ("jalvibex_hide".equals(view.getTag())) {
            return true;
        }

        CharSequence contentDesc = view.getContentDescription();
        // contentEquals accepts any CharSequence type, such as a Spanned description.
        if (contentDesc != null && "jalvibex_hide".contentEquals(contentDesc)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 26 && view instanceof EditText) {
            String[] hints = view.getAutofillHints();

            if (hints != null) {
                for (String hint : hints) {
                    if (AutofillHintMatcher.isSensitiveHint(hint)) {
                        return true;
                    }

                }
            }
        }

        // Check input type for password/PIN fields
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int inputType = textView.getInputType();

            // The class and variation bits are masked apart before comparison. For example,
            // TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD matches, while TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_EMAIL_ADDRESS does not.
            int inputClass = inputType & InputType.TYPE_MASK_CLASS;
            int variation = inputType & InputType.TYPE_MASK_VARIATION;

            return (inputClass == InputType.TYPE_CLASS_TEXT &&
                    (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                    (inputClass == InputType.TYPE_CLASS_NUMBER &&
                    variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        return isSecureClass(view.getClass());
    }

    private void onViewTrackingEvent(View view, JalvibexTrackerView.TrackingEvent event) {
        if (view == null) {
            return;
        }

        // Added views join both the weak set and their display's manager. Any other event, unless
        // it reports tracking stopped, removes the view from both; a stopped event leaves it in
        // place.
        if (event.isAdded()) {
            this.secureViews.add(view);
            this.addSecureElement(view);
        } else if (!event.isStopped()) {
            this.secureViews.remove(view);
            this.removeSecureElement(view);
        }
    }
}
