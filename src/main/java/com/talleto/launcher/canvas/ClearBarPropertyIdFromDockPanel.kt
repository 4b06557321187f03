/*
 * Same effect as ClearBarPropertyIdAction: a no-argument callback that sets barPropertyId to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClearBarPropertyIdFromDockPanel(
    private val barPropertyId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // 清空属性面板状态
        barPropertyId.value = null
    }
}
