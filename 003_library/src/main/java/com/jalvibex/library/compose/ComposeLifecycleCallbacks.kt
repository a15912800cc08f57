package com.jalvibex.library.compose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.TimeUnit

/**
 * Lets the first activity wait, briefly, for ComposeInstaller's background worker, so the Compose
 * views of that activity are tracked from the start. It is needed once only and then unregisters
 * itself.
 */
internal class ComposeLifecycleCallbacks(
    private val application: Application
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        application.unregisterActivityLifecycleCallbacks(this)
        try {
            ComposeInstaller.initLatch.await(INIT_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    private companion object {
        const val INIT_WAIT_MS = 500L
    }
}
