/*
 * Long-press handler that reads the flags set by the press routine. It does nothing for a down on
 * a child or a taskbar icon. Otherwise it sends the recorded hit id to the world handler, or calls
 * onLongPress when there is no id.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 按下落在子项或任务栏图标上时不处理长按；有命中 id 时交给 [latestWorldLongPress]。 */
internal class DockItemViewLongPressAction(
    private val onLongPress: () -> Unit,
    private val downOnChild: MutableState<Boolean>,
    private val downOnTaskbarIcon: MutableState<Boolean>,
    private val fallId: MutableState<String?>,
    private val latestWorldLongPress: State<(String) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        if (downOnChild.value || downOnTaskbarIcon.value) return
        // The world handler is read from State at call time, so the newest lambda runs.
        fallId.value?.let { latestWorldLongPress.value(it) }
            ?: onLongPress()
    }
}
