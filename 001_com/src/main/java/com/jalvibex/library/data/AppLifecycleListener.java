package com.jalvibex.library.data;

import android.os.Bundle;

/**
 * Told when the first activity of the app is created; savedInstanceState is null on a fresh start.
 */
public interface AppLifecycleListener {
    void onFirstActivityCreated(Bundle savedInstanceState);
}
