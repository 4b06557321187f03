package com.talleto.launcher.data

/**
 * 用户自建"坞栏"。
 * 位置用 [xRatio]/[yRatio] = 占桌面宽高的比例。
 * [DockBarData.horizontal] 控部件排列方向。
 */
data class DockBarData(
    val id: String = java.util.UUID.randomUUID().toString(),
    val horizontal: Boolean = true,
    val xRatio: Float = 0.05f,
    val yRatio: Float = 0.85f,
    val items: List<WidgetData> = emptyList(),
    val style: WidgetStyle = DOCK_BAR_DEFAULT_STYLE,
    /** item 网格格基——坞栏记自己的，独立于桌面 */
    val itemSize: Float = 48f,
    /** 整片宽；null = 未设定。 */
    val widthPx: Float? = null,
    /** 整片高；null = 未设定。 */
    val heightPx: Float? = null,
)
