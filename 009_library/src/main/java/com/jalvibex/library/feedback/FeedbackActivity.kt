/*
 * Hosts the feedback chat in a Compose view inside an edge-to-edge window, and keeps a shared flag
 * that is true from onResume until onStop. onCreate sets the theme, stops the window fitting
 * system bars, installs the content and routes back presses. On Android 13 and later back finishes
 * the activity; earlier versions use BackPressCallback. Each resume shows a toast when no internet
 * connection is reported and dispatches the AfterFeedbackShown lifecycle event.
 */
package com.jalvibex.library.feedback

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.WindowCompat
import com.jalvibex.library.LifecycleEventDispatcher
import com.jalvibex.library.lifecycle.LifecycleEventTypes
import com.jalvibex.library.shared.trackers.JalvibexTrackerConnectivity

internal class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the day/night AppCompat theme applies when the
        // window is created.
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; FeedbackContent pads itself with the safe-drawing
        // and keyboard insets to make up for this.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val composeView = ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                FeedbackScreen(activity = this@FeedbackActivity).renderContent()
            }
        }
        setContentView(composeView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
                finishActivity(this)
            }
        } else {
            val callback = BackPressCallback(this)
            onBackPressedDispatcher.addCallback(this, callback)
        }
    }

    override fun onResume() {
        super.onResume()
        // The check runs on every resume, so returning to the screen while offline shows the toast
        // again.
        if (!JalvibexTrackerConnectivity.getInstance().isInternetConnectionAvailable) {
            Toast.makeText(
                this,
                R.string.jalvibex_feedback_network_unavailable_toast,
                Toast.LENGTH_SHORT
            ).show()
        }
        Companion.isResumed = true
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterFeedbackShown)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recreate so the day/night theme is applied again.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            // The activity is recreated whenever the night bits are YES or NO, whatever else
            // changed; only an undefined night mode skips it.
            Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO -> recreate()
        }
    }

    override fun onStop() {
        super.onStop()
        // The flag is cleared in onStop rather than onPause, so it stays true while the activity
        // is paused but still visible.
        Companion.isResumed = false
    }

    private fun finishActivity(activity: FeedbackActivity) {
        activity.finish()
    }


    companion object {
        @JvmField
        internal var isResumed = false
    }
}
