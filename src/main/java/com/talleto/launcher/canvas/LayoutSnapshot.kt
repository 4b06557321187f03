/*
 * Bundles the widget, dock bar and recycle-bin lists into one value describing a layout.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

data class LayoutSnapshot(
    val widgets: List<WidgetData>,
    val dockBars: List<DockBarData>,
    val recycleBin: List<RecycleBinEntry>,
)
