/*
 * Layout helpers for shapes that pack member widgets along one edge. The anchor edge is worked out
 * from the shape's padded content box, and members are then placed one after another from that
 * edge.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

fun shapeContentWidth(shape: WidgetData, screenW: Float): Float {
    val rawW = if (shape.isStatusBarShape) screenW else shape.width
    // A status-bar shape spans the whole screen width rather than its own width. Padding is taken
    // off both sides and the result is clamped at 0.
    return (rawW - shape.style.contentPadding * 2f).coerceAtLeast(0f)
}

fun shapeContentHeight(shape: WidgetData): Float =
    (shape.height - shape.style.contentPadding * 2f).coerceAtLeast(0f)

/**
 * For RIGHT and DOWN, packAnchor counts in from the far edge. For example, content width 180 and
 * packAnchor 20 put the edge at 160.
 */
fun packAnchorEdge(shape: WidgetData, dir: String, screenW: Float): Float = when (dir) {
    "RIGHT" -> shapeContentWidth(shape, screenW) - shape.packAnchor
    "DOWN" -> shapeContentHeight(shape) - shape.packAnchor
    else -> shape.packAnchor
}

// RIGHT and DOWN stack members backwards from the anchor edge; LEFT and UP stack forwards.
fun packShapeOffsets(
    visibleMembers: List<WidgetData>,
    dir: String,
    gap: Float,
    anchorEdge: Float,
): List<Pair<String, androidx.compose.ui.geometry.Offset>> {
    // Example for RIGHT, anchor 100, gap 5, widths 30 then 20: the x values are 70 and then 45. A
    // dir outside the four cases adds no entry.
    var cursor = anchorEdge
    val offsets = ArrayList<Pair<String, androidx.compose.ui.geometry.Offset>>(visibleMembers.size)
    visibleMembers.forEach { member ->
        when (dir) {
            "RIGHT" -> {
                cursor -= member.width
                offsets += member.id to androidx.compose.ui.geometry.Offset(cursor, member.y)
                cursor -= gap
            }
            "LEFT" -> {
                offsets += member.id to androidx.compose.ui.geometry.Offset(cursor, member.y)
                cursor += member.width + gap
            }
            "DOWN" -> {
                cursor -= member.height
                offsets += member.id to androidx.compose.ui.geometry.Offset(member.x, cursor)
                cursor -= gap
            }
            "UP" -> {
                offsets += member.id to androidx.compose.ui.geometry.Offset(member.x, cursor)
                cursor += member.height + gap
            }
        }
    }
    return offsets
}
