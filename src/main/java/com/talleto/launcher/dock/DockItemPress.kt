/*
 * Runs one press gesture for a dock item and writes where the finger landed into shared states
 * that the tap and long-press handlers read afterwards. It waits for the first down and checks it
 * against the child bounds and the taskbar icons. It then resolves a world hit id through root
 * coordinates and raises the pressed flag only for a plain press, lowering it again on release or
 * cancel.
 */
package com.talleto.launcher.dock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.TaskbarIconHits

/** 处理一次按下：记录是否落在子项或任务栏图标上、落点命中的 id，并维护按下状态。 */
internal suspend fun AwaitPointerEventScope.dockItemPress(
    item: WidgetData,
    shapeChildren: List<WidgetData>,
    downOnChild: MutableState<Boolean>,
    downOnTaskbarIcon: MutableState<Boolean>,
    latestWorldHitIdAt: State<(Offset) -> String?>,
    coords: MutableState<LayoutCoordinates?>,
    fallId: MutableState<String?>,
    pressed: MutableState<Boolean>,
) {
    // Passing requireUnconsumed = false means the press is still tracked when another detector has
    // already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val pins = item.style.contentPadding
    // Child bounds are shifted by the content padding, and the edges count as inside. For example,
    // with padding 8, a child at x 10 with width 40 covers x 18 to 58.
    downOnChild.value = shapeChildren.any { c ->
        down.position.x >= c.x + pins && down.position.x <= c.x + pins + c.width &&
            down.position.y >= c.y + pins && down.position.y <= c.y + pins + c.height
    }
    downOnTaskbarIcon.value = item.type == WidgetType.TASKBAR &&
        !downOnChild.value &&
        TaskbarIconHits.hitAt(item.id, down.position, pins) != null
    fallId.value = if (downOnChild.value) {
        null
    } else {
        // Without layout coordinates the lookup still runs, using Offset.Zero.
        val dest = coords.value?.localToRoot(down.position) ?: Offset.Zero
        latestWorldHitIdAt.value(dest)
    }
    // The pressed flag turns on only when the down hits neither a child nor a world id.
    if (!downOnChild.value && fallId.value == null) {
        pressed.value = true
    }

    waitForUpOrCancellation()
    // This reset runs after both a release and a cancellation.
    pressed.value = false
}
