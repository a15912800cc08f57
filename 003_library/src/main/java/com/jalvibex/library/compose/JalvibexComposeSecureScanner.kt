/*
 * Finds Compose nodes that are marked secure, are password fields or have a sensitive content
 * type, and reports their screen bounds to the privacy manager. onUpdate runs a scan on the host
 * view's handler thread. It scans inline when already on that thread; otherwise it posts the scan
 * and waits up to UPDATE_TIMEOUT_MS. A scan walks the LayoutNode tree through ComposeReflection,
 * or the unmerged semantics tree as a fallback, and writes up to MAX_AREAS window-space rectangles
 * into areaBuffer. publishAreas then copies them to publishedAreas under areasLock. getAreas reads
 * that copy, shifts it to screen coordinates and fills a reused Rect pool.
 */
package com.jalvibex.library.compose

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import com.jalvibex.library.shared.compose.ComposeReflection
import com.jalvibex.library.shared.logging.JalvibexLogger
import com.jalvibex.library.shared.security.privacy.PrivacySecureAreasProvider
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@StabilityInferred(parameters = 0)
class JalvibexComposeSecureScanner(host: View) : PrivacySecureAreasProvider {
    /**
     * Held weakly so the scanner does not keep a detached view alive; once the view is collected,
     * scans publish zero areas and getAreas returns null.
     */
    private val hostRef: WeakReference<View> = WeakReference(host)

    /**
     * Scratch output of the running scan: area i occupies indices i*4 to i*4+3 as left, top,
     * right, bottom in window coordinates, so area 3 uses 12 to 15.
     */
    private val areaBuffer: FloatArray = FloatArray(MAX_AREAS * 4)
    /**
     * Stable copy read by getAreas; it is written only inside publishAreas under areasLock, so a
     * reader never sees a half-finished scan.
     */
    private val publishedAreas: FloatArray = FloatArray(MAX_AREAS * 4)
    /**
     * Number of valid areas in publishedAreas; it is volatile so getPotentialAreasCount can read
     * it without taking areasLock.
     */
    @Volatile
    private var potentialAreas: Int = 0
    private val areasLock = Any()

    private val screenLocation: IntArray = IntArray(2)
    private val windowLocation: IntArray = IntArray(2)
    /**
     * getAreas creates these Rects lazily and refills the same objects on each call, and
     * areasResult wraps this same array.
     */
    private val rectPool: Array<Rect?> = arrayOfNulls(MAX_AREAS)
    private val areasResult: ComposeSecureAreas = ComposeSecureAreas(rectPool)

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Caches the host view's handler the first time the view reports one; until then onUpdate
     * falls back to mainHandler without caching it.
     */
    @Volatile
    private var handler: Handler? = null

    /**
     * One-slot scratch passed to the ComposeReflection lookups in nodeHasSecureFlag and reused for
     * every node.
     */
    private val valueHolder: Array<Any?> = arrayOfNulls(1)

    /**
     * Guards completedScans and updatePending, and is the monitor onUpdate waits on for a scan to
     * finish.
     */
    private val updateLock = Object()
    private var completedScans = 0L
    private var updatePending = false

    companion object {
        private const val TAG = "JalvibexComposeSecureScanner"
        private const val MAX_AREAS = 32
        /**
         * Recursion limit for both tree walks; nodes deeper than this are skipped together with
         * their subtrees.
         */
        private const val MAX_TREE_DEPTH = 512
        private const val UPDATE_TIMEOUT_MS = 50L
    }

    override fun getPotentialAreasCount(): Int = potentialAreas

    /**
     * Returns null when the view is gone, its location can't be read or no areas are published;
     * otherwise returns areasResult with count rects. managingViewBounds is not read.
     */
    override fun getAreas(managingViewBounds: Rect): PrivacySecureAreasProvider.Areas? {
        val view = hostRef.get() ?: return null
        try {
            view.getLocationOnScreen(screenLocation)
            view.getLocationInWindow(windowLocation)
        } catch (e: Throwable) {
            return null
        }
        // Offset that turns window coordinates into screen coordinates
        val dx = screenLocation[0] - windowLocation[0]
        val dy = screenLocation[1] - windowLocation[1]
        var count: Int
        synchronized(areasLock) {
            // count is read under the same lock publishAreas uses, so it matches the contents of
            // publishedAreas.
            count = potentialAreas
            if (count == 0) return null
            if (count > MAX_AREAS) count = MAX_AREAS
            for (i in 0 until count) {
                val base = i * 4
                // Example: screen location (100, 250) and window location (0, 50) give dx 100 and
                // dy 200, so a published left of 10.7 truncates to 10 and becomes 110.
                val left = dx + publishedAreas[base].toInt()
                val top = dy + publishedAreas[base + 1].toInt()
                val right = dx + publishedAreas[base + 2].toInt()
                val bottom = dy + publishedAreas[base + 3].toInt()
                var rect = rectPool[i]
                if (rect == null) {
                    rect = Rect()
                    rectPool[i] = rect
                }
                rect.set(left, top, right, bottom)
            }
        }
        // Only the first count rects are valid; rects past it may still hold values from an
        // earlier call.
        areasResult.count = count
        return areasResult
    }

    override fun onUpdate() {
        // Picks the cached handler, else the host view's handler (cached for next time), else the
        // main thread handler when the view is gone or has none.
        val target = handler ?: hostRef.get()?.handler?.also { handler = it } ?: mainHandler
        // Already on the target thread, so the scan runs directly; posting and then waiting here
        // would block the very thread that must run the scan until the timeout.
        if (Looper.myLooper() == target.looper) {
            runScanSafely()
            return
        }
        var shouldPost: Boolean
        var requestId: Long
        synchronized(updateLock) {
            // The request is satisfied once one more scan than already completed has finished; if
            // a scan is already pending, no new post is made and that pending scan counts.
            requestId = completedScans + 1L
            shouldPost = !updatePending
            if (shouldPost) {
                updatePending = true
            }
        }
        // If post fails, the request is marked complete and all waiters are woken, so nobody waits
        // for a scan that will never run; the previously published areas stay.
        if (shouldPost && !target.post { runScan(this) }) {
            synchronized(updateLock) {
                updatePending = false
                if (completedScans < requestId) {
                    completedScans = requestId
                }
                updateLock.notifyAll()
            }
            return
        }
        // Wait a short time for the scan on the host's thread to finish
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(UPDATE_TIMEOUT_MS)
        synchronized(updateLock) {
            // On timeout or interrupt the method returns without the new scan, and getAreas keeps
            // serving the last published areas.
            while (completedScans < requestId) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0L) return
                try {
                    // wait takes millis plus extra nanos, so 37,500,000 ns remaining becomes 37 ms
                    // and 500,000 ns.
                    val waitMillis = remainingNanos / 1_000_000L
                    val waitNanos = (remainingNanos % 1_000_000L).toInt()
                    updateLock.wait(waitMillis, waitNanos)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that wait cleared, so the caller can still see
                    // it.
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    private fun runScan(scanner: JalvibexComposeSecureScanner) {
        scanner.runScanSafely()
    }

    private fun runScanSafely() {
        try {
            scanSecureNodes()
        } finally {
            synchronized(updateLock) {
                // Runs in finally, so waiters are released and updatePending is cleared even when
                // the scan throws.
                completedScans += 1L
                updatePending = false
                updateLock.notifyAll()
            }
        }
    }

    private fun scanSecureNodes() {
        val view = hostRef.get()
        if (view == null) {
            publishAreas(0)
            return
        }
        // Without base reflection, or below when none of the three keys resolves, no node can
        // match, so zero areas are published at once and earlier results are cleared.
        if (!ComposeReflection.ensureBaseReflection()) {
            publishAreas(0)
            return
        }

        val jalvibexSecureKey = ComposeReflection.getJalvibexSecureKey()
        val passwordKey = ComposeReflection.getPasswordKey()
        val contentTypeKey = ComposeReflection.getContentTypeKey()
        if (jalvibexSecureKey == null && passwordKey == null && contentTypeKey == null) {
            publishAreas(0)
            return
        }

        var count = 0
        try {
            // Prefers the LayoutNode walk and uses the unmerged semantics tree when the walker is
            // unavailable or the view has no root LayoutNode. A missing semantics owner or root
            // publishes zero and ends the scan.
            count = if (
                ComposeReflection.ensureLayoutNodeReflection() &&
                ComposeReflection.isLayoutNodeWalkerAvailable()
            ) {
                val rootLayoutNode = ComposeReflection.getRootLayoutNode(view)
                if (rootLayoutNode != null) {
                    collectLayoutNodeAreas(rootLayoutNode, 0, jalvibexSecureKey, passwordKey, contentTypeKey, 0)
                } else {
                    val semanticsOwner = ComposeReflection.getSemanticsOwner(view)
                        ?: return publishAreas(0)
                    val semanticsRoot = ComposeReflection.getUnmergedRootSemanticsNode(semanticsOwner)
                        ?: return publishAreas(0)
                    collectSemanticsNodeAreas(
                        semanticsRoot,
                        0,
                        jalvibexSecureKey,
                        passwordKey,
                        contentTypeKey,
                        0
                    )
                }
            } else {
                val semanticsOwner = ComposeReflection.getSemanticsOwner(view)
                    ?: return publishAreas(0)
                val semanticsRoot = ComposeReflection.getUnmergedRootSemanticsNode(semanticsOwner)
                    ?: return publishAreas(0)
                collectSemanticsNodeAreas(semanticsRoot, 0, jalvibexSecureKey, passwordKey, contentTypeKey, 0)
            }
        } catch (t: Throwable) {
            // Any failure during the walk publishes zero areas instead of a partial result.
            JalvibexLogger.e(TAG, "Compose secure scan failed", t)
            count = 0
        }

        publishAreas(count)
    }

    private fun publishAreas(count: Int) {
        synchronized(areasLock) {
            // Zero skips the copy, because potentialAreas being 0 alone makes getAreas return
            // null.
            if (count > 0) {
                System.arraycopy(areaBuffer, 0, publishedAreas, 0, count * 4)
            }
            potentialAreas = count
        }
    }

    private fun collectLayoutNodeAreas(
        node: Any,
        depth: Int,
        jalvibexSecureKey: Any?,
        passwordKey: Any?,
        contentTypeKey: Any?,
        count: Int
    ): Int {
        // Depth-first pre-order walk that passes the running count through the recursion and
        // returns the new count; it stops adding once MAX_AREAS areas are stored.
        if (depth > MAX_TREE_DEPTH) return count
        var next = count
        if (next >= MAX_AREAS) return next
        // An unplaced node is skipped together with all of its children.
        if (!ComposeReflection.isLayoutNodePlaced(node)) return next

        val config = ComposeReflection.getLayoutNodeSemanticsConfiguration(node)
        if (config != null && nodeHasSecureFlag(config, jalvibexSecureKey, passwordKey, contentTypeKey)) {
            val coords = ComposeReflection.getLayoutNodeCoordinates(node)
            if (coords != null) {
                val rect = ComposeReflection.boundsInWindow(coords)
                if (rect != null) {
                    val base = next * 4
                    areaBuffer[base] = ComposeReflection.getRectLeft(rect)
                    areaBuffer[base + 1] = ComposeReflection.getRectTop(rect)
                    areaBuffer[base + 2] = ComposeReflection.getRectRight(rect)
                    areaBuffer[base + 3] = ComposeReflection.getRectBottom(rect)
                    next++
                }
            }
        }

        // A node without a children list ends this branch, and null children are skipped.
        val children = ComposeReflection.getLayoutNodeChildren(node) ?: return next
        for (i in 0 until children.size) {
            if (next >= MAX_AREAS) break
            val child = children[i] ?: continue
            next = collectLayoutNodeAreas(child, depth + 1, jalvibexSecureKey, passwordKey, contentTypeKey, next)
        }
        return next
    }

    private fun collectSemanticsNodeAreas(
        node: Any,
        depth: Int,
        jalvibexSecureKey: Any?,
        passwordKey: Any?,
        contentTypeKey: Any?,
        count: Int
    ): Int {
        // Same walk over semantics nodes, but without the placed check and with bounds taken
        // straight from each node.
        if (depth > MAX_TREE_DEPTH) return count
        var next = count
        if (next >= MAX_AREAS) return next

        val config = ComposeReflection.getSemanticsNodeConfig(node)
        if (config != null && nodeHasSecureFlag(config, jalvibexSecureKey, passwordKey, contentTypeKey)) {
            val rect = ComposeReflection.getSemanticsNodeBoundsInWindow(node)
            if (rect != null) {
                val base = next * 4
                areaBuffer[base] = ComposeReflection.getRectLeft(rect)
                areaBuffer[base + 1] = ComposeReflection.getRectTop(rect)
                areaBuffer[base + 2] = ComposeReflection.getRectRight(rect)
                areaBuffer[base + 3] = ComposeReflection.getRectBottom(rect)
                next++
            }
        }

        val children = ComposeReflection.getSemanticsNodeChildren(node) ?: return next
        for (i in 0 until children.size) {
            if (next >= MAX_AREAS) break
            val child = children[i] ?: continue
            next = collectSemanticsNodeAreas(child, depth + 1, jalvibexSecureKey, passwordKey, contentTypeKey, next)
        }
        return next
    }

    /**
     * Checks the keys in the order jalvibexSecure, password, content type and returns at the first
     * match; a key passed as null is skipped.
     */
    private fun nodeHasSecureFlag(
        config: Any,
        jalvibexSecureKey: Any?,
        passwordKey: Any?,
        contentTypeKey: Any?
    ): Boolean {
        // An explicit jalvibexSecure mark or a password key matches directly. A content type matches
        // only when its value is sensitive.
        if (jalvibexSecureKey != null &&
            ComposeReflection.semanticsConfigContains(config, jalvibexSecureKey, valueHolder)
        ) {
            return true
        }
        if (passwordKey != null &&
            ComposeReflection.semanticsConfigContains(config, passwordKey, valueHolder)
        ) {
            return true
        }
        if (contentTypeKey != null &&
            ComposeReflection.semanticsConfigContains(config, contentTypeKey, valueHolder) &&
            ComposeReflection.isSensitiveContentTypeValue(
                ComposeReflection.semanticsConfigGet(config, contentTypeKey, valueHolder)
            )
        ) {
            return true
        }
        return false
    }
}
