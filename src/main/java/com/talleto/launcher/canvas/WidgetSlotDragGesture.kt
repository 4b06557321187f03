/*
 * Handles one press until release for a widget slot: presses on a child are ignored, and otherwise
 * moving past touch slop turns into start, delta and end callbacks.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.talleto.launcher.data.WidgetData

/**
 * 追踪单指触摸，区分「点子图标」与「拖动槽位」。
 */
internal suspend fun AwaitPointerEventScope.widgetSlotDrag(
    hitTestChild: (Offset) -> Boolean,
    onWidgetDragStart: (String) -> Unit,
    widget: WidgetData,
    onWidgetDrag: (String, Offset) -> Unit,
    onWidgetDragEnd: (String) -> Unit,
) {
    // requireUnconsumed = false still starts tracking when another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A press on a child leaves the gesture entirely to it.
    if (hitTestChild(down.position)) return
    var dragging = false
    var lastPos = down.position

    while (true) {
        val event = awaitPointerEvent()
        // Stops when the original pointer leaves the event or lifts.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        when {
            !dragging -> {
                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    dragging = true
                    onWidgetDragStart(widget.id)
                    change.consume()
                    // lastPos follows every pre-drag event, so this first delta is only the latest
                    // step, not the full slop distance.
                    val delta = change.position - lastPos
                    if (delta != Offset.Zero) {
                        onWidgetDrag(widget.id, delta)
                    }
                }
                lastPos = change.position
            }
            else -> {
                val delta = change.position - lastPos
                lastPos = change.position
                if (delta != Offset.Zero) {
                    change.consume()
                    onWidgetDrag(widget.id, delta)
                }
            }
        }
    }

    // End is reported only for a drag that started.
    if (dragging) {
        onWidgetDragEnd(widget.id)
    }
}
