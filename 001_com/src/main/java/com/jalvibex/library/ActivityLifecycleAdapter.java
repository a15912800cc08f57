/*
 * Gives subclasses an empty onActivitySaveInstanceState, leaving the other lifecycle callbacks for
 * them to implement.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base implementation of ActivityLifecycle callback.
 */
public abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
