/*
 * Bundles a layout version with its widgets and dock bars, which default to empty.
 */
package com.talleto.launcher.data

data class CanvasLayout(
    val version: Int,
    val widgets: List<WidgetData>,
    val dockBars: List<DockBarData> = emptyList()
)
