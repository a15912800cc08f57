/*
 * Forwards AppBarLayout offset changes to a callback supplied by the caller. AppBarLayout types
 * are touched only when Flags reports both the class and its offset listener as available. The
 * constructor builds a single listener, and every later bind call reuses it.
 */
package com.jalvibex.library;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Compatibility layer for AppBarLayout offset change listeners.
 */
class AppBarOffsetBinder
{
    public interface OffsetCallback
    {
        void onOffset(View view, int offset);
    }

    private final OffsetCallback callback;
    /**
     * Typed as Object and cast only inside flag-guarded code. It stays null when either flag is
     * false, which is why bind re-checks the same flags.
     */
    private Object offsetListener;

    public AppBarOffsetBinder(OffsetCallback cb)
    {
        callback = cb;
        if (Flags.hasAppBarLayout)
        {
            if (Flags.hasOffsetChangedListener)
            {
                initListener();
            }
        }
    }

    private void initListener()
    {
        offsetListener = new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
            {
                callback.onOffset(appBarLayout, offset);
            }
        };
    }

    private void registerListener(View view)
    {
        // The view passed to bind must be an AppBarLayout, otherwise this cast throws
        // ClassCastException.
        AppBarLayout appBar = (AppBarLayout) view;
        // Removing before adding keeps a single registration per AppBarLayout when bind is called
        // repeatedly on the same view.
        appBar.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) offsetListener);
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) offsetListener);
    }

    public void bind(View view)
    {
        if (Flags.hasAppBarLayout)
        {
            if (Flags.hasOffsetChangedListener)
            {
                registerListener(view);
            }
        }
    }
}
