package com.jalvibex.library.leak.watch.compose;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.leak.watch.LeakMonitor;

/**
 * Walks a view tree and hands every view selected by a {@link ViewMatcher} to a
 * {@link LeakMonitor}. The matcher is injected so the walk is testable without Compose UI.
 */
public final class ViewTreeWalker {

    /**
     * Decides whether a view should be watched.
     */
    public interface ViewMatcher {
        boolean matches(@NonNull View view);
    }

    /**
     * Walks the tree rooted at {@code root}; a matching view is watched and its subtree is
     * not descended into, otherwise the children of a {@link ViewGroup} are walked.
     */
    public static void watchMatching(@Nullable final View root,
                                     @NonNull final ViewMatcher matcher,
                                     @NonNull final LeakMonitor monitor,
                                     @NonNull final String category) {
        // A null root, such as a missing decor view, is a no-op.
        if (root == null) {
            return;
        }

        // A match ends the descent, so views nested inside a matched view are never tested or
        // watched on their own.
        if (matcher.matches(root)) {
            monitor.watch(root, category);
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            // childCount is read once, so the tree must not change during the walk; recursion
            // depth equals tree depth.
            for (int i = 0; i < childCount; i++) {
                watchMatching(group.getChildAt(i), matcher, monitor, category);
            }
        }
    }

    private ViewTreeWalker() {
        // Utility class
    }
}
