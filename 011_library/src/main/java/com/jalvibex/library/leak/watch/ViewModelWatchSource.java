package com.jalvibex.library.leak.watch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Installs a ViewModelClearedWatcher into each activity that owns a ViewModelStore. Check
 * ViewModelSupport.isAvailable() before constructing it.
 */
public final class ViewModelWatchSource implements Application.ActivityLifecycleCallbacks {

    @NonNull
    private final LeakMonitor mMonitor;

    @Nullable
    private Application mApplication;

    public ViewModelWatchSource(@NonNull LeakMonitor monitor) {
        mMonitor = monitor;
    }

    public void register(@NonNull Application application) {
        // A non-null mApplication marks this source as registered. unregister() uses it to undo
        // the registration.
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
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
        if (activity instanceof ViewModelStoreOwner) {
            // Because install() uses a fixed key, repeated creation on the same store adds no
            // second watcher.
            ViewModelClearedWatcher.install((ViewModelStoreOwner) activity, mMonitor);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // No per-activity state to tear down; the installed ViewModelClearedWatcher reacts
        // through onCleared() when the owner's ViewModelStore is cleared.
    }

    @Override public void onActivityStarted(@NonNull Activity activity) { }
    @Override public void onActivityResumed(@NonNull Activity activity) { }
    @Override public void onActivityPaused(@NonNull Activity activity) { }
    @Override public void onActivityStopped(@NonNull Activity activity) { }
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
}
