/*
 * Exposes the scanner's reused Rect pool as secure areas, with count telling readers how many
 * leading entries are valid.
 */
package com.jalvibex.library.compose

import android.graphics.Rect
import com.jalvibex.library.shared.security.privacy.PrivacySecureAreasProvider

class ComposeSecureAreas(
    private val rects: Array<Rect?>
) : PrivacySecureAreasProvider.Areas {
    var count: Int = 0

    override fun getAreasBounds(): Array<Rect?> = rects

    override fun getAreasCount(): Int = count
}
