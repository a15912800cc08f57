package com.jalvibex.library.leak.watch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Watches every activity once it is destroyed: a destroyed activity that stays reachable is a leak.
 */
public final class ActivityWatchSource implements Application.ActivityLifecycleCallbacks {

    @NonNull
    private final LeakMonitor mMonitor;

    @Nullable
    private Application mApplication;

    public ActivityWatchSource(@NonNull LeakMonitor monitor) {
        mMonitor = monitor;
    }

    public void register(@NonNull Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        Application application = mApplication;
        mApplication = null;
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mMonitor.watch(activity, "activity");
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
