package com.talleto.launcher.data

/** 皮肤的桌面顶部状态栏图标 / 文字配置。 */
data class SkinStatusBarStyle(
    /** 是否显示状态栏 */
    val enabled: Boolean = true,
    /** 状态栏高度（dp） */
    val heightDp: Int = 36,
    /** 状态栏背景色（ARGB） */
    val backgroundColor: Long = 0xFF131313,
    /** 状态栏背景透明度 */
    val backgroundAlpha: Float = 0.92f,
    /** 图标 / 文字的默认颜色（ARGB） */
    val textColor: Long = 0xFFFFFFFF,
    val showDate: Boolean = true,
    val showTitle: Boolean = true,
    val title: String = "无疆桌面",
    /** 显示音量图标 */
    val showVolumeButton: Boolean = true,
    /** 显示电源图标 */
    val showPowerButton: Boolean = true,
)
