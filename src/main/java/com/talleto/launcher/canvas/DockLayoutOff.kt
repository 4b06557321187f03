/*
 * Callback that clears the dockLayoutActive flag, which DockBarResize also clears after a resize.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class DockLayoutOff(private val dockLayoutActive: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // 隐藏栏角手柄
        dockLayoutActive.value = false
    }
}
