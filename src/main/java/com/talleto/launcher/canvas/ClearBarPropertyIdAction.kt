/*
 * Callback that closes the bar property panel by setting the tracked bar id to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClearBarPropertyIdAction(private val barPropertyId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // 清空属性面板状态
        barPropertyId.value = null
    }
}
