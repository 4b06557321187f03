package com.talleto.launcher.dock

/** 每个坞图标单元格的矩形。 */
data class DockItemSlotRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
)
