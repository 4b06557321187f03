/*
 * Builds a closure that computes each running app's icon rectangle in pixels, row by row, and
 * publishes the map to TaskbarIconHits under the widget's id.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Rect
import com.talleto.launcher.data.WidgetData

internal fun taskbarIconGridHitsUpdate_aceb4d(
    n: Int,
    rows: List<List<RunningApp>>,
    widget: WidgetData,
    iconSidePx: Float,
    gapPx: Float,
    wPx: Float,
): () -> Unit = {
    val next = HashMap<String, Rect>(n)
    rows.forEachIndexed { row, rowApps ->
        val rowW = rowApps.size * iconSidePx + (rowApps.size - 1).coerceAtLeast(0) * gapPx
        // Any taskbarAlign other than LEFT or RIGHT centers the row, e.g. wPx 300 and rowW 100
        // give startX 100.
        val startX = when (widget.taskbarAlign) {
            "LEFT" -> 0f
            "RIGHT" -> (wPx - rowW)
            else -> (wPx - rowW) / 2f
        }
        val y0 = row * (iconSidePx + gapPx)
        rowApps.forEachIndexed { col, app ->
            val x0 = startX + col * (iconSidePx + gapPx)
            next[app.packageName] = Rect(x0, y0, x0 + iconSidePx, y0 + iconSidePx)
        }
    }
    TaskbarIconHits.publish(widget.id, next)
}
