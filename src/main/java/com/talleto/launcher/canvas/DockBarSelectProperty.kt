/*
 * Callback that opens a dock bar's property panel by storing that bar's id; the bar object itself
 * is not kept.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData

internal class DockBarSelectProperty(private val barPropertyId: MutableState<String?>) : (DockBarData) -> Unit {
    override fun invoke(bar: DockBarData) {
        // 打开该栏的属性面板
        barPropertyId.value = bar.id
    }
}
