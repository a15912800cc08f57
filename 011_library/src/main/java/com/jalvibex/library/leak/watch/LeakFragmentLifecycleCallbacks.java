package com.jalvibex.library.leak.watch;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class LeakFragmentLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    @NonNull
    private final LeakMonitor mMonitor;

    /**
     * Weak keys, so a fragment whose view-destroyed callback never fires is not pinned by this
     * map.
     */
    private final Map<Fragment, View> mFragmentViews =
            Collections.synchronizedMap(new WeakHashMap<Fragment, View>());

    LeakFragmentLifecycleCallbacks(@NonNull LeakMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                      @NonNull View v, Bundle savedInstanceState) {
        mFragmentViews.put(f, v);
    }

    @Override
    public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // Remove first, so this map's own reference does not make the view look retained.
        View view = mFragmentViews.remove(f);
        if (view != null) {
            mMonitor.watch(view, "fragment_view", f.getClass().getName());
        }
    }

    @Override
    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // No owner class is passed: the fragment's own class is what gets reported.
        mMonitor.watch(f, "fragment");
    }
}
