/*
 * Maps a dock bar to its item list, usable wherever a (DockBarData) -> List function is expected.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

internal object MenuSelectionItems : (DockBarData) -> List<WidgetData> {
    override fun invoke(it: DockBarData): List<WidgetData> = it.items
}
