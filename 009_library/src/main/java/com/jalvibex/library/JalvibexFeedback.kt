/*
 * Runs the feedback extension: it registers itself once, sets up shared feedback state on launch,
 * and opens the feedback screen on request. The launched flag lives in the companion object, so
 * every instance shares it. showFeedbackActivity does nothing until launch has run, and after stop
 * it does nothing again. The database and controller are kept in FeedbackSingletons and are
 * created lazily by whichever of launch or setOnNewFeedbackListener runs first. The other method
 * then reuses them, so a listener set before launch is kept.
 */
package com.jalvibex.library

import android.content.Intent

import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.Feedback
import com.jalvibex.library.contracts.feedback.FeedbackListener
import com.jalvibex.library.contracts.lifecycle.FeedbackLifecycleEvents
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.feedback.FeedbackActivity
import com.jalvibex.library.feedback.FeedbackController
import com.jalvibex.library.feedback.FeedbackDatabase
import com.jalvibex.library.feedback.FeedbackMessageSender
import com.jalvibex.library.feedback.FeedbackPreferences
import com.jalvibex.library.feedback.FeedbackSingletons
import com.jalvibex.library.shared.logging.JalvibexLogger
import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider
import com.jalvibex.library.shared.preferences.Preferences
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity

import kotlin.jvm.JvmStatic

class JalvibexFeedback : Feedback {
    /**
     * Preferences under the "feedback" name. The field is nullable, so setDefaultFeedbackGreeting
     * silently stores nothing when no preferences are provided.
     */
    private val mPreferences: Preferences? = JalvibexPreferencesProvider.getPreferences("feedback", true)

    companion object {
        private const val TAG = "JalvibexFeedback"
        private val ID = JalvibexFeedback::class.java

        // Shared by all instances. stop clears it, and launch and showFeedbackActivity both check
        // it.
        @Volatile
        private var isLaunched = false

        @JvmStatic
        fun registerFeedbackExtension() {
            // The class object is the registration key, so repeated calls register only the first
            // instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexFeedback())
            }
        }
    }

    override fun getType(): Class<out Extension> {
        return Feedback::class.java
    }

    override fun launch(options: OptionsContainer) {
        // A second launch returns here without reading options or touching the singletons. Only
        // stop lets the next launch run again.
        if (isLaunched) {
            return
        }

        isLaunched = true
        prefillEmailFromUserIdentifier()

        // Preinitialize objects.
        val messageSender = FeedbackMessageSender()

        // Each object is created only if missing, so existing instances survive a stop and
        // relaunch, or earlier setup by setOnNewFeedbackListener.
        if (FeedbackSingletons.activeDatabase == null) {
            FeedbackSingletons.activeDatabase = FeedbackDatabase()
        }

        if (FeedbackSingletons.activeController == null) {
            FeedbackSingletons.activeController = FeedbackController(FeedbackSingletons.activeDatabase!!)
        }

        // Replaced on every launch that gets past the flag check, even when the controller is
        // reused.
        FeedbackSingletons.activeController!!.messageSender = messageSender
    }

    internal fun prefillEmailFromUserIdentifier() {
        val userIdentifier = JalvibexEnvironment.getInstance().userIdentifier
        if (!userIdentifier.isNullOrBlank() && userIdentifier.contains('@')) {
            FeedbackPreferences.getInstance().apply {
                // This return leaves the whole function, not just the apply block, because apply
                // is inline. Once the flag is set, a stored email is never overwritten.
                if (preferences.getBoolean("email_requested", false)) {
                    return
                }

                preferences.put("email", userIdentifier.trim())
                preferences.put("email_requested", true)
            }
        }
    }

    override fun stop() {
        // Clears only the flag. The database, controller, listener and sender stay in
        // FeedbackSingletons.
        isLaunched = false
    }

    override fun showFeedbackActivity() {
        if (isLaunched) {
            // If the feedback screen is already resumed, no second start is attempted.
            if (!FeedbackActivity.isResumed) {
                // The provider context is preferred. The tracker's top activity is used only when
                // the provider returns null.
                val context = JalvibexContextProvider.getContext() ?: JalvibexTrackerActivity.getInstance().topActivity
                if (context != null) {
                    // The application context cannot start an activity without a new task.
                    val makeNewTask = context == JalvibexContextProvider.getContext()
                    val intent = Intent(context, FeedbackActivity::class.java)
                    if (makeNewTask) {
                        // REORDER_TO_FRONT brings an existing FeedbackActivity forward rather than
                        // stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK)
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }

                    // Dispatched before the start attempt, so listeners get it even if
                    // startActivity then throws.
                    JalvibexLifecycle.dispatchEvent(FeedbackLifecycleEvents.BeforeFeedbackShown, null)

                    // Any failure is logged and swallowed, so callers never see an exception from
                    // here.
                    try {
                        context.startActivity(intent)
                    } catch (t: Throwable) {
                        JalvibexLogger.e("FeedbackActivity", "Failed to start Feedback activity", t)
                    }
                }
            }
        }
    }

    override fun setDefaultFeedbackGreeting(greeting: String?) {
        // A null greeting is passed through to the preferences unchanged.
        mPreferences?.put("greeting", greeting)
    }

    override fun setOnNewFeedbackListener(listener: FeedbackListener?) {
        // Same lazy setup as in launch, so a listener can be attached before launch and is kept on
        // the controller that launch later reuses.
        if (FeedbackSingletons.activeDatabase == null) {
            FeedbackSingletons.activeDatabase = FeedbackDatabase()
        }

        if (FeedbackSingletons.activeController == null) {
            FeedbackSingletons.activeController = FeedbackController(FeedbackSingletons.activeDatabase!!)
        }

        // Setting null replaces any previous listener.
        FeedbackSingletons.activeController!!.listener = listener
    }
}
