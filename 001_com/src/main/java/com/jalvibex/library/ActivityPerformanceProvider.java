package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.contracts.performance.SpanStatus;
import com.jalvibex.library.contracts.performance.Transaction;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Activity loads: a transaction named after the activity ("ui.load") from its creation to its
 * first resume; it becomes the active span, so spans started meanwhile attach under it. An
 * activity destroyed before it resumed cancels its transaction.
 */
public final class ActivityPerformanceProvider extends ActivityLifecycleAdapter implements PerformanceProvider {
    private final Map<Activity, Transaction> loads = new WeakHashMap<>();
    private volatile SpanFactory factory;
    private volatile Application application;

    @NonNull
    @Override
    public String getId() {
        return "activity";
    }

    @Override
    public void launch(@NonNull OptionsContainer optionsContainer, @NonNull SpanFactory factory) {
        this.factory = factory;
        Application app = JalvibexContextProvider.getApplication();
        if (app != null && application == null) {
            application = app;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void stop() {
        Application app = application;
        application = null;
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(this);
        }
        synchronized (loads) {
            loads.clear();
        }
    }

    @Override
    public boolean isRunning() {
        return application != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SpanFactory f = factory;
        if (f == null) {
            return;
        }
        Transaction transaction = f.startTransaction(activity.getClass().getSimpleName(), "ui.load");
        synchronized (loads) {
            loads.put(activity, transaction);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        finish(activity, SpanStatus.OK);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        finish(activity, SpanStatus.CANCELLED);
    }

    private void finish(Activity activity, SpanStatus status) {
        Transaction transaction;
        synchronized (loads) {
            transaction = loads.remove(activity);
        }
        if (transaction != null) {
            transaction.finish(status);
        }
    }

    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
}
