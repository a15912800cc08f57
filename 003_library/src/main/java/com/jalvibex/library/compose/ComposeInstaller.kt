/*
 * Installs the Compose privacy extension once per process and keeps one secure-area scanner per
 * Compose view. install registers activity lifecycle callbacks and starts a daemon worker. The
 * worker checks that Compose is available and adds a tracker target whose predicate matches
 * Compose views. The tracker then calls onViewTrackingEvent. An added view gets a
 * JalvibexComposeSecureScanner registered as a secure-area provider, and a gone or stopped view
 * has it removed. scannersByView is the shared state, guarded by its own monitor, and initLatch
 * signals that the background step has ended.
 */
package com.jalvibex.library.compose

import android.app.Application
import android.view.View
import com.jalvibex.library.JalvibexContextProvider
import com.jalvibex.library.contracts.common.Callback2
import com.jalvibex.library.contracts.common.Predicate
import com.jalvibex.library.shared.compose.ComposeReflection
import com.jalvibex.library.shared.logging.JalvibexLogger
import com.jalvibex.library.shared.security.privacy.JalvibexSecureViewsManager
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity
import com.jalvibex.library.shared.trackers.JalvibexTrackerUI
import com.jalvibex.library.shared.trackers.JalvibexTrackerView
import com.jalvibex.library.shared.trackers.JalvibexTrackerView.TrackingEvent
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

object ComposeInstaller {
    /**
     * Only the first install call proceeds; this is reset to false if the worker can't start, so a
     * later call can retry.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Released when the background install ends in any way, or when the worker fails to start.
     */
    internal val initLatch = CountDownLatch(1)
    private val isComposeViewPredicate = Predicate<View> { view -> isComposeViewNonNull(view) }
    private val viewTrackingCallback = Callback2<View, TrackingEvent> { view, event ->
        onViewTrackingEvent(view, event)
    }
    /**
     * Holds one scanner per tracked view, and weak keys let an entry go when its view is
     * collected; every access synchronizes on the map itself.
     */
    private val scannersByView = WeakHashMap<View, JalvibexComposeSecureScanner>()

    fun install() {
        if (!installed.compareAndSet(false, true)) return
        // If the context is not an Application, lifecycle callbacks are skipped but the worker
        // still starts.
        val application = JalvibexContextProvider.getContext() as? Application
        if (application != null) {
            application.registerActivityLifecycleCallbacks(ComposeLifecycleCallbacks(application))
        }
        try {
            // A daemon worker runs the reflection checks, so install returns at once and the
            // thread never keeps the process alive.
            val worker = Thread(ComposeInstaller::installInBackground, "JalvibexCompose-Init")
            worker.isDaemon = true
            worker.start()
        } catch (t: Throwable) {
            JalvibexLogger.e("JalvibexComposeInst", "Failed to start Jalvibex Compose installer worker", t)
            initLatch.countDown()
            installed.set(false)
        }
    }

    private fun isComposeViewNonNull(view: View?): Boolean =
        view != null && ComposeReflection.isComposeView(view)

    private fun installInBackground() {
        try {
            // When Compose is unavailable nothing is registered, yet the finally block still
            // releases the latch.
            if (ComposeReflection.isComposeAvailable()) {
                JalvibexTrackerView.getInstance()
                JalvibexTrackerActivity.getInstance()
                JalvibexTrackerUI.getInstance()

                val target = JalvibexTrackerView.Target.create(
                    isComposeViewPredicate,
                    viewTrackingCallback
                )
                JalvibexTrackerView.getInstance().addViewTrackingTarget(target)
            }
        } catch (t: Throwable) {
            JalvibexLogger.e("JalvibexComposeInst", "Failed to install Jalvibex Compose extension", t)
        } finally {
            initLatch.countDown()
        }
    }

    private fun onViewTrackingEvent(view: View?, event: TrackingEvent?) {
        if (view == null || event == null) return
        try {
            if (event.isAdded) {
                synchronized(scannersByView) {
                    // Repeated added events for the same view keep the first scanner and its
                    // provider registration.
                    if (scannersByView.containsKey(view)) return
                    val scanner = JalvibexComposeSecureScanner(view)
                    scannersByView[view] = scanner
                    JalvibexSecureViewsManager.getInstance().addSecureAreaProvider(view, scanner)
                }
            } else if (event.isGone || event.isStopped) {
                onViewRemoved(view)
            }
        } catch (t: Throwable) {
            JalvibexLogger.e("JalvibexComposeInst", "Compose tracker callback failed", t)
        }
    }

    private fun onViewRemoved(view: View) {
        synchronized(scannersByView) {
            // A view with no scanner returns here, so removeSecureAreaProvider is called only for
            // views that were registered.
            scannersByView.remove(view) ?: return
            JalvibexSecureViewsManager.getInstance().removeSecureAreaProvider(view)
        }
    }
}
