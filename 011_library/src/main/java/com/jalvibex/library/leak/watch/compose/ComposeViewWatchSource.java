package com.jalvibex.library.leak.watch.compose;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.compose.ui.platform.AbstractComposeView;

import com.jalvibex.library.leak.watch.LeakMonitor;

/**
 * Watches {@code AbstractComposeView} subtrees: on {@code onActivityDestroyed} it walks the
 * activity's decor view and arms a watch on every view selected by the matcher.
 *
 * <p>Only the already-created decor view is inspected ({@code peekDecorView}), so no
 * decor view is created as a side effect.</p>
 */
public final class ComposeViewWatchSource implements Application.ActivityLifecycleCallbacks {

    @NonNull
    private final LeakMonitor mMonitor;
    @NonNull
    private final ViewTreeWalker.ViewMatcher mMatcher;
    // The registered Application; null while unregistered.
    @Nullable
    private Application mApplication;

    /** Convenience: an {@link AbstractComposeView} type matcher. */
    public ComposeViewWatchSource(@NonNull LeakMonitor monitor) {
        // Evaluating this instanceof needs AbstractComposeView at runtime;
        // ComposeSupport.isComposeUiAvailable reports whether it is present.
        this(monitor, view -> view instanceof AbstractComposeView);
    }

    @VisibleForTesting
    ComposeViewWatchSource(@NonNull LeakMonitor monitor,
                            @NonNull ViewTreeWalker.ViewMatcher matcher) {
        mMonitor = monitor;
        mMatcher = matcher;
    }

    /**
     * Only the Application passed most recently is kept, so unregister detaches from that one
     * alone; call once per instance.
     */
    public void register(@NonNull Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Idempotent; does nothing when not registered. */
    public void unregister() {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mApplication = null;
        }
    }

    /** {@code true} after {@link #register} and before {@link #unregister}. */
    public boolean isRegistered() {
        return mApplication != null;
    }

    /**
     * Only destruction matters here; the other callbacks exist because the interface requires
     * them.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Either the window or its decor may be missing; a null decor makes the walk a no-op.
        Window window = activity.getWindow();
        View decor = window != null ? window.peekDecorView() : null;
        // Matching views are handed over only at destroy time, when the activity no longer needs
        // its view tree.
        ViewTreeWalker.watchMatching(decor, mMatcher, mMonitor, "view");
    }
}
