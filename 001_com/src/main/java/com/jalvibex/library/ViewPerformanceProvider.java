package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.contracts.performance.Transaction;

/**
 * View rendering: a detached transaction named after the activity ("ui.render") from each resume
 * to the first draw of its window's views.
 */
public final class ViewPerformanceProvider extends ActivityLifecycleAdapter implements PerformanceProvider {
    private volatile SpanFactory factory;
    private volatile Application application;

    @NonNull
    @Override
    public String getId() {
        return "view";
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
    }

    @Override
    public boolean isRunning() {
        return application != null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SpanFactory f = factory;
        if (f == null || activity.getWindow() == null) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        final Transaction transaction = f.startDetachedTransaction(activity.getClass().getSimpleName(), "ui.render");
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                transaction.finish();
                return true;
            }
        });
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
