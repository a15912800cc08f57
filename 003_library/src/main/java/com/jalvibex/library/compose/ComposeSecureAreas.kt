package com.jalvibex.library.compose

import android.graphics.Rect
import com.jalvibex.library.shared.security.privacy.PrivacySecureAreasProvider

/**
 * Only the first count rects are current. Later entries are stale or null.
 */
class ComposeSecureAreas(
    private val rects: Array<Rect?>
) : PrivacySecureAreasProvider.Areas {
    var count: Int = 0

    override val areasBounds: Array<Rect?>
        get() = rects

    override val areasCount: Int
        get() = count
}
