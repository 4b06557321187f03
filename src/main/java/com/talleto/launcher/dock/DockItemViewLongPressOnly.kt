/*
 * Long-press handler with no world routing: it calls onLongPress only when the press flags show
 * the down missed both the children and the taskbar icons.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState

internal class DockItemViewLongPressOnly(
    private val onLongPress: () -> Unit,
    private val downOnChild: MutableState<Boolean>,
    private val downOnTaskbarIcon: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value && !downOnTaskbarIcon.value) {
            onLongPress()
        }
    }
}
