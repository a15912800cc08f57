/*
 * Implements the Feedback extension, with a process-wide launch flag gating all feedback work.
 * launch sets the flag, and stop clears it together with the setup flag, so the next launch
 * repeats the deferred setup. The first call to showFeedbackActivity or setOnNewFeedbackListener
 * after launch runs that setup once: it prefills the email and builds e.a and e.b. Both flags live
 * in the companion object, so every instance shares them.
 */
package com.jalvibex.library

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.internal.StabilityInferred

import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.Feedback
import com.jalvibex.library.contracts.feedback.FeedbackListener
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.feedback.FeedbackActivity
import com.jalvibex.library.feedback.d
import com.jalvibex.library.feedback.d1
import com.jalvibex.library.feedback.e
import com.jalvibex.library.feedback.f1
import com.jalvibex.library.feedback.r0
import com.jalvibex.library.shared.logging.JalvibexLogger
import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider
import com.jalvibex.library.shared.preferences.Preferences
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

/**
 * Entry point for interacting with the Jalvibex Feedback reporting process.
 */
@StabilityInferred(parameters = 0) 
class JalvibexFeedback : Feedback {
    /**
     * When no preferences are returned, setDefaultFeedbackGreeting silently does nothing.
     */
    private val mPreferences: Preferences? = JalvibexPreferencesProvider.getPreferences("feedback", true)

    override val type: Class<out Extension>
        get() = Feedback::class.java

    override fun launch(options: OptionsContainer) {
        isLaunched.set(true)
    }

    /**
     * **No-op** until [launch] runs. Performs the deferred feedback setup only once per launch.
     */
    private fun ensureSetupOnce() {
        if (!isLaunched.get()) return
        // compareAndSet lets only one caller run the setup, even when calls race. The flag stays
        // set until stop resets it.
        if (!deferredSetupDone.compareAndSet(false, true)) return
        prefillEmailFromUserIdentifier()
        val reports = r0()
        // e.a must exist before e.b, because d is built from e.a.
        if (e.a == null) {
            e.a = d1()
        }
        if (e.b == null) {
            e.b = d(e.a!!)
        }
        e.b!!.b = reports
    }

    /**
     * If the jalvibex session has a user identifier that contains '@' and the "email requested"
     * flag is off, prefill the email field.
     */
    internal fun prefillEmailFromUserIdentifier() {
        val userIdentifier = JalvibexEnvironment.getInstance().userIdentifier
        // An identifier with surrounding spaces passes this check and is stored trimmed.
        if (userIdentifier.isNullOrBlank() || !userIdentifier.contains('@')) return

        val feedbackPrefs = f1.b.a()
        // Both puts below set this flag, so the prefill happens at most once while the flag stays
        // true in these preferences.
        if (feedbackPrefs.a.getBoolean("email_requested", false)) return

        feedbackPrefs.a.put("email", userIdentifier.trim())
        feedbackPrefs.a.put("email_requested", true)
    }

    override fun stop() {
        isLaunched.set(false)
        deferredSetupDone.set(false)
    }

    override fun showFeedbackActivity() {
        // Before launch, or after stop, no activity is started.
        if (!isLaunched.get()) return
        ensureSetupOnce()
        if (FeedbackActivity.a) return
        // The application context is preferred, and the top activity is the fallback.
        var context: Context? = JalvibexContextProvider.getContext()
        if (context == null) {
            context = JalvibexTrackerActivity.getInstance().topActivity
        }
        if (context != null) {
            // This is true only when the first lookup supplied the context. With the top-activity
            // fallback, it is false.
            val isApplicationContext = context == JalvibexContextProvider.getContext()
            val feedbackActivityIntent = Intent(context, FeedbackActivity::class.java)
            // The application context has no task of its own, so a new task is required there
            val extraFlags = if (isApplicationContext) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT else Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            feedbackActivityIntent.addFlags(extraFlags)
            // The event fires before the start attempt, so listeners get it even when
            // startActivity throws.
            JalvibexLifecycle.dispatchEvent("com.jalvibex.lifecycle.BeforeFeedbackShown", null)
            try {
                context.startActivity(feedbackActivityIntent)
            } catch (t: Throwable) {
                JalvibexLogger.e("FeedbackActivity", "Failed to start Feedback activity", t)
            }
        }
    }

    override fun setDefaultFeedbackGreeting(greeting: String?) {
        mPreferences?.put("greeting", greeting)
    }

    override fun setOnNewFeedbackListener(listener: FeedbackListener?) {
        // Before launch the setup is a no-op, so e.a and e.b are created here anyway. This lets a
        // listener be stored before launch.
        ensureSetupOnce()
        if (e.a == null) {
            e.a = d1()
        }
        if (e.b == null) {
            e.b = d(e.a!!)
        }
        e.b!!.k = listener
    }

    companion object {
        private const val TAG = "JalvibexFeedback"
        private val ID = JalvibexFeedback::class.java
        private val isLaunched = AtomicBoolean(false)
        private val deferredSetupDone = AtomicBoolean(false)

        @JvmStatic
        fun registerFeedbackExtension() {
            // This check keeps repeated calls from registering a second instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexFeedback())
            }
        }
    }
}
