/*
 * Draws a folder bubble into a DrawScope: a rounded panel with a triangular arrow on one edge,
 * filled in one fixed colour, then a thin outline around the panel only. All coordinates are
 * absolute within the scope. The side value picks the edge that carries the arrow. arrowX places
 * the arrow along the top or bottom edge, and arrowY places it along the left or right edge.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private class DockFolderBubbleBackground(
    private val panelX: Float,
    private val panelY: Float,
    private val panelW: Float,
    private val panelH: Float,
    private val radius: Float,
    private val side: BubbleSide,
    private val arrowX: Float,
    private val arrowHalfW: Float,
    private val arrowH: Float,
    private val arrowY: Float
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val fill = Color(0xF21C2230)
        // The rectangle is built from width and height, so a zero panelW or panelH gives a flat
        // rectangle.
        val rect = Rect(panelX, panelY, panelX + panelW, panelY + panelH)
        val path = Path().apply {
            addRoundRect(RoundRect(rect, CornerRadius(radius, radius)))
            // The triangle is added as a second subpath of the same path, so one fill covers both
            // panel and arrow.
            when (side) {
                BubbleSide.UP -> {
                    // UP puts the arrow below the panel, with its tip arrowH past the bottom edge.
                    val by = panelY + panelH
                    // The base sits 1 unit inside the edge, so the triangle overlaps the panel
                    // instead of meeting it exactly at the border.
                    moveTo(arrowX - arrowHalfW, by - 1f)
                    lineTo(arrowX + arrowHalfW, by - 1f)
                    lineTo(arrowX, by + arrowH)
                }
                BubbleSide.DOWN -> {
                    // DOWN puts the tip above the top edge, LEFT puts it right of the panel, and
                    // RIGHT puts it left of the panel.
                    moveTo(arrowX - arrowHalfW, panelY + 1f)
                    lineTo(arrowX + arrowHalfW, panelY + 1f)
                    lineTo(arrowX, panelY - arrowH)
                }
                BubbleSide.LEFT -> {
                    val bx = panelX + panelW
                    moveTo(bx - 1f, arrowY - arrowHalfW)
                    lineTo(bx - 1f, arrowY + arrowHalfW)
                    lineTo(bx + arrowH, arrowY)
                }
                BubbleSide.RIGHT -> {
                    moveTo(panelX + 1f, arrowY - arrowHalfW)
                    lineTo(panelX + 1f, arrowY + arrowHalfW)
                    lineTo(panelX - arrowH, arrowY)
                }
                else -> Unit
            }
            close()
        }
        scope.drawPath(path, fill)
        // The outline path holds only the rounded rectangle, so the arrow gets no stroke.
        scope.drawPath(
            path = Path().apply {
                addRoundRect(RoundRect(rect, CornerRadius(radius, radius)))
            },
            color = Color.White.copy(alpha = 0.16f),
            style = Stroke(width = 1f)
        )
    }
}
