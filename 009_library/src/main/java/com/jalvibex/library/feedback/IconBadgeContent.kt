package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A Composable class for rendering a styled icon inside a clipped, optionally bordered box.
 *
 * This composable supports toggling selection state with background tint and optional border.
 *
 * @param shape Shape used for clipping and bordering.
 * @param selected Whether the icon is selected (affects background and tint).
 * @param tint The color used for icon tint and optional border.
 * @param bordered If true, a border using [tint] will be drawn.
 * @param icon The icon to render.
 * @param description Accessibility description for the icon.
 */
internal class IconBadgeContent(
    private val shape: RoundedCornerShape,
    private val selected: Boolean,
    private val tint: Color,
    private val bordered: Boolean,
    private val icon: ImageVector,
    private val description: String
) {


    /**
     * Composable function that renders the icon inside a styled box.
     *
     * - Clipped to the given [shape].
     * - If [selected], a lighter background is applied.
     * - If [bordered], a border of the tint color is drawn.
     */
    @Composable
    operator fun invoke() {
        val modifier = Modifier
            .clip(shape)
            .clipToBounds()
            .let {
                // A selected badge gets the tint at 30% alpha behind it. An unselected one gets a
                // transparent background.
                val bg = if (selected) tint.copy(alpha = 0.3f) else Color.Transparent
                // The background is applied before the padding, so it fills the whole clipped
                // area, including the 4.5 dp margin.
                it.background(bg).padding(4.5.dp)
            }
            .let {
                // The border comes after the padding, so it outlines the inner area around the
                // icon rather than the outer edge the background fills.
                if (bordered) it.border(1.dp, tint, shape) else it
            }

        // Unselected icons have their alpha set to 0.7, replacing the tint's own alpha rather than
        // scaling it.
        val iconTint = if (selected) tint else tint.copy(alpha = 0.7f)
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = modifier,
            tint = iconTint
        )
    }
}
