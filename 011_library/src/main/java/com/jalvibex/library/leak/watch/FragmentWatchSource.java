package com.jalvibex.library.leak.watch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches fragments, and their views, in every FragmentActivity's support FragmentManager. Check
 * FragmentSupport.isAvailable() before constructing it, because it links directly against
 * androidx.fragment classes.
 */
public final class FragmentWatchSource implements Application.ActivityLifecycleCallbacks {

    @NonNull
    private final LeakFragmentLifecycleCallbacks mFragmentCallbacks;

    /**
     * Weak keys, so a tracked FragmentManager is not kept alive if onActivityPostDestroyed never
     * arrives (before API 29). All access locks on the set itself because WeakHashMap is not thread-safe.
     */
    private final Set<FragmentManager> mTrackedFragmentManagers =
            Collections.newSetFromMap(new WeakHashMap<FragmentManager, Boolean>());

    @Nullable
    private Application mApplication;

    public FragmentWatchSource(@NonNull LeakMonitor monitor) {
        mFragmentCallbacks = new LeakFragmentLifecycleCallbacks(monitor);
    }

    public void register(@NonNull Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Copy and clear under the lock, then unregister outside it. A second call finds nothing to
     * do.
     */
    public void unregister() {
        List<FragmentManager> tracked;
        synchronized (mTrackedFragmentManagers) {
            tracked = new ArrayList<>(mTrackedFragmentManagers);
            mTrackedFragmentManagers.clear();
        }
        for (FragmentManager fm : tracked) {
            fm.unregisterFragmentLifecycleCallbacks(mFragmentCallbacks);
        }

        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mApplication = null;
        }
    }

    public boolean isRegistered() {
        return mApplication != null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // true makes it recursive, so fragments nested inside this activity's fragments are
            // covered too.
            fragmentManager.registerFragmentLifecycleCallbacks(mFragmentCallbacks, true);
            synchronized (mTrackedFragmentManagers) {
                mTrackedFragmentManagers.add(fragmentManager);
            }
        }
    }

    /**
     * Post-destroyed, not destroyed: a FragmentActivity destroys its fragments after the destroyed
     * callback, and their destroy callbacks must still reach mFragmentCallbacks.
     */
    @Override
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            fragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentCallbacks);
            synchronized (mTrackedFragmentManagers) {
                mTrackedFragmentManagers.remove(fragmentManager);
            }
        }
    }

    @Override public void onActivityDestroyed(@NonNull Activity activity) { }
    @Override public void onActivityStarted(@NonNull Activity activity) { }
    @Override public void onActivityResumed(@NonNull Activity activity) { }
    @Override public void onActivityPaused(@NonNull Activity activity) { }
    @Override public void onActivityStopped(@NonNull Activity activity) { }
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
}
