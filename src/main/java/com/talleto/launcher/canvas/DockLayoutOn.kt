/*
 * Callback that sets the dockLayoutActive flag; DockLayoutOff and DockBarResize both reset it.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class DockLayoutOn(private val dockLayoutActive: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // 显示栏角手柄
        dockLayoutActive.value = true
    }
}
