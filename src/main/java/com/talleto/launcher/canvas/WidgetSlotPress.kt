/*
 * Watches a press on a widget slot without consuming it. It records whether the down hit a child
 * and whether it hit a taskbar icon. It marks the slot pressed only for downs that miss the child,
 * then clears pressed on up or cancel.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.TaskbarIconHits

/**
 * 不消费按下事件：记录落点是否命中子挂件、是否落在任务栏图标上；
 * 未命中子挂件时置按下态，等待抬起或取消后清除按下态。
 */
internal suspend fun AwaitPointerEventScope.widgetSlotPress(
    hitTestChild: (Offset) -> Boolean,
    widget: WidgetData,
    downOnChild: MutableState<Boolean>,
    downOnTaskbarIcon: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    setWidgetSlotDownOnChild(downOnChild, hitTestChild(down.position))
    // Only TASKBAR widgets whose down missed the child are hit-tested. Any other case yields null,
    // so the icon flag is written as false.
    val downIconId = widget.takeIf { it.type == WidgetType.TASKBAR }
        ?.takeIf { !downOnChild.value }
        ?.let { w ->
            TaskbarIconHits.hitAt(
                w.id,
                down.position,
                w.style.contentPadding,
            )
        }
    setWidgetSlotDownOnTaskbarIcon(downOnTaskbarIcon, downIconId != null)
    if (!downOnChild.value) {
        setWidgetSlotPressed(pressed, true)
    }
    // Only pressed is cleared afterwards. The child and icon flags keep their values until the
    // next down overwrites them.
    waitForUpOrCancellation()
    // This runs even when the down hit a child, which leaves pressed false in that case.
    setWidgetSlotPressed(pressed, false)
}

private fun setWidgetSlotDownOnChild(slot: MutableState<Boolean>, v: Boolean) {
    slot.value = v
}

private fun setWidgetSlotPressed(slot: MutableState<Boolean>, v: Boolean) {
    slot.value = v
}

private fun setWidgetSlotDownOnTaskbarIcon(slot: MutableState<Boolean>, v: Boolean) {
    slot.value = v
}
