package com.jalvibex.library.leak.watch.compose;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.jalvibex.library.leak.watch.LeakMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the current back-stack entry of each registered {@link NavController}: the entry
 * is handed to the {@link LeakMonitor} once its lifecycle is destroyed. The watch is re-armed
 * on every destination change.
 *
 * <p>{@link #watch} takes an {@code Object} and silently ignores anything that is not a
 * {@code NavController}.</p>
 */
public final class NavBackStackEntryWatchSource {

    @NonNull
    private final LeakMonitor mMonitor;

    // Registered controllers, guarded by mLock.
    @NonNull
    private final List<NavController> mControllers = new ArrayList<>();

    @NonNull
    private final Object mLock = new Object();

    // Arms a destroy-watch on the current entry on every destination change.
    @NonNull
    private final NavController.OnDestinationChangedListener mListener =
            new NavController.OnDestinationChangedListener() {
                @Override
                public void onDestinationChanged(@NonNull final NavController controller,
                                                 @NonNull final NavDestination destination,
                                                 @Nullable final Bundle arguments) {
                    // Each new current entry gets its own destroy watch; entries armed earlier
                    // keep theirs until they are destroyed.
                    observeCurrentEntry(controller);
                }
            };

    public NavBackStackEntryWatchSource(@NonNull final LeakMonitor monitor) {
        mMonitor = monitor;
    }

    /**
     * Arms a destroy-watch on the controller's current back-stack entry and re-arms it on
     * every future destination change. A non-{@code NavController} is ignored, as is one
     * already registered.
     */
    public void watch(@Nullable final Object navControllerObj) {
        // The instanceof check also rejects null.
        if (!(navControllerObj instanceof NavController)) {
            return;
        }
        NavController controller = (NavController) navControllerObj;

        // The contains check and the add share the lock, so concurrent calls with the same
        // controller register the listener only once.
        synchronized (mLock) {
            if (mControllers.contains(controller)) {
                return;
            }
            mControllers.add(controller);
            // One shared listener instance is added to every controller, so unregisterAll can
            // remove it by identity.
            controller.addOnDestinationChangedListener(mListener);
        }

        // Called outside the lock because arming the watch does not touch mControllers.
        observeCurrentEntry(controller);
    }

    /**
     * Removes the destination-change listener from every watched controller and
     * clears the registry.
     */
    public void unregisterAll() {
        synchronized (mLock) {
            // Only the listener is removed; destroy watches already attached to back-stack entries
            // stay armed until those entries are destroyed.
            for (final NavController controller : mControllers) {
                controller.removeOnDestinationChangedListener(mListener);
            }
            mControllers.clear();
        }
    }

    /**
     * Reads the size under the same lock that guards add and clear.
     */
    int watchedControllerCount() {
        synchronized (mLock) {
            return mControllers.size();
        }
    }

    /**
     * Arms a destroy-watch on {@code controller}'s current back-stack entry; a no-op when
     * there is no current entry.
     */
    private void observeCurrentEntry(@NonNull final NavController controller) {
        // Null when the back stack is empty, for example before a graph is set.
        final NavBackStackEntry currentEntry = controller.getCurrentBackStackEntry();
        if (currentEntry == null) {
            return;
        }
        LifecycleWatchAttacher.attachDestroyWatch(
                currentEntry.getLifecycle(), currentEntry, mMonitor,
                "nav_back_stack_entry");
    }
}
