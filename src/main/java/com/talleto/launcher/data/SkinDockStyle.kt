/*
 * Holds dock appearance settings, each with a default: enabled, on the left edge, sizes and
 * spacing in dp, and the drawer button shown.
 */
package com.talleto.launcher.data

data class SkinDockStyle(
    val enabled: Boolean = true,
    // dock 贴边位置
    val position: String = "left",
    val backgroundColor: Long = 0xFF1B1018,
    val backgroundAlpha: Float = 0.75f,
    val iconSizeDp: Int = 52,
    val itemSpacingDp: Int = 10,
    val cornerRadiusDp: Int = 24,
    val showAppDrawerButton: Boolean = true
)
