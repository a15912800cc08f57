/*
 * Draws a chat bubble outline with a triangular tail at one bottom corner, as a Compose Shape.
 * createOutline converts the corner and tail sizes from dp to pixels and narrows the bubble body
 * by the tail width on the tail's side. It then traces one closed path clockwise from the top
 * edge, adding corner arcs through addCircleArc and drawing the tail as straight segments. The
 * corner on the tail's side gets no arc because the tail takes its place.
 */
package com.jalvibex.library.feedback

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jalvibex.library.feedback.MessageComposables.addCircleArc
import com.jalvibex.library.feedback.MessageComposables.mediumSpacing
import com.jalvibex.library.feedback.MessageComposables.smallSpacing

internal class BubbleShape(
    val outgoing: Boolean,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val width = size.width
        val height = size.height
        // Sizes scale with density: at density 2 the 12.dp corner becomes 24px. The tail and arrow
        // sizes follow smallSpacing and mediumSpacing the same way.
        val corner = with(density) { 12.dp.toPx() }
        val tail = with(density) { smallSpacing.toPx() }
        val arrowWidth = with(density) { mediumSpacing.toPx() }
        val path =
            Path().apply {
                val left = 0f
                val top = 0f
                // Only the body edge on the tail's side moves in. Example: width 200 and tail 16px
                // give a body of 16..200 when outgoing and 0..184 otherwise, leaving a strip for
                // the tail apex to reach the full edge.
                val bubbleRight = if (outgoing) width else width - tail
                val bubbleLeft = if (outgoing) left + tail else left

                // The tail sits at the bottom-left when outgoing is set, at the bottom-right otherwise.
                if (outgoing) {
                    // top-start
                    moveTo(bubbleLeft + corner, top)
                    lineTo(bubbleRight - corner, top)
                    addCircleArc(
                        path = this,
                        left = bubbleRight - 2 * corner,
                        top = top,
                        width = corner,
                        height = corner,
                        startAngle = 270f,
                    )
                    lineTo(bubbleRight, height - corner)
                    addCircleArc(
                        path = this,
                        left = bubbleRight - 2 * corner,
                        top = height - 2 * corner,
                        width = corner,
                        height = corner,
                        startAngle = 0f,
                    )
                    // The bottom edge runs to the body's left edge with no arc, so the tail goes
                    // straight out to the apex at x = 0. It then returns to the body edge
                    // arrowWidth above the bottom.
                    lineTo(bubbleLeft + corner, height)
                    lineTo(bubbleLeft, height)
                    lineTo(left, height) // tail apex
                    lineTo(bubbleLeft, height - arrowWidth) // tail end
                    lineTo(bubbleLeft, top + corner)
                    addCircleArc(
                        path = this,
                        left = bubbleLeft,
                        top = top,
                        width = corner,
                        height = corner,
                        startAngle = 180f,
                    )
                } else {
                    // top-start
                    moveTo(left + corner, top)
                    lineTo(bubbleRight - corner, top)
                    addCircleArc(
                        path = this,
                        left = bubbleRight - 2 * corner,
                        top = top,
                        width = corner,
                        height = corner,
                        startAngle = 270f,
                    )
                    lineTo(bubbleRight, top + corner)
                    // The right edge stops arrowWidth above the bottom, so the tail runs out to
                    // the apex at full width and back along the bottom line, leaving that corner
                    // square.
                    lineTo(bubbleRight, height - arrowWidth)
                    lineTo(width, height) // tail apex
                    lineTo(bubbleRight, height)
                    lineTo(bubbleRight - corner, height)
                    lineTo(bubbleLeft + corner, height)
                    addCircleArc(
                        path = this,
                        left = bubbleLeft,
                        top = height - 2 * corner,
                        width = corner,
                        height = corner,
                        startAngle = 90f,
                    )
                    lineTo(bubbleLeft, top + corner)
                    addCircleArc(
                        path = this,
                        left = bubbleLeft,
                        top = top,
                        width = corner,
                        height = corner,
                        startAngle = 180f,
                    )
                }
                // close() joins the last arc to the starting point on the top edge, so the outline
                // has no gap.
                close()
            }
        // Generic wraps an arbitrary path, which the tail requires.
        return Outline.Generic(path)
    }
}
