/*
 * Groups widget types into status-tile sets and gives per-type default colours. ALL_TYPES is built
 * from TOGGLE_TYPES, so a type added there joins both sets. TEXT_POS_TYPES is listed separately
 * and includes TOGGLE_BUTTON, which is in neither of the other sets.
 */
package com.talleto.launcher.data

object StatusTile {
    // 可作为开关按钮的组件
    val TOGGLE_TYPES: Set<WidgetType> = setOf(
        WidgetType.WIFI, WidgetType.BLUETOOTH, WidgetType.DND, WidgetType.TORCH, WidgetType.AIRPLANE,
        WidgetType.ROTATE, WidgetType.MOBILE_DATA, WidgetType.HOTSPOT,
    )

    // 全部开关 / 面板组件
    val ALL_TYPES: Set<WidgetType> = TOGGLE_TYPES + setOf(
        WidgetType.CELL, WidgetType.BRIGHTNESS, WidgetType.VOLUME, WidgetType.COMPASS, WidgetType.RAM, WidgetType.STORAGE,
    )

    // 支持「文字位置」设置的组件
    val TEXT_POS_TYPES: Set<WidgetType> = setOf(
        WidgetType.WIFI, WidgetType.CELL, WidgetType.BLUETOOTH, WidgetType.TORCH, WidgetType.DND,
        WidgetType.AIRPLANE, WidgetType.ROTATE, WidgetType.MOBILE_DATA, WidgetType.HOTSPOT, WidgetType.RAM, WidgetType.STORAGE,
        WidgetType.TOGGLE_BUTTON,
    )

    // 各类型按钮的默认开启（亮起）颜色
    fun defaultOnColor(type: WidgetType): Long = when (type) {
        WidgetType.WIFI -> 0xFF0A84FF
        WidgetType.BLUETOOTH -> 0xFF5E5CE6
        WidgetType.DND -> 0xFFBF5AF2
        WidgetType.TORCH -> 0xFFFFD60A
        WidgetType.AIRPLANE -> 0xFFFF9500
        WidgetType.ROTATE -> 0xFF64D2FF
        WidgetType.HOTSPOT -> 0xFF64D2FF
        // Types without their own entry, such as CELL or RAM, fall to the green default.
        WidgetType.TOGGLE_BUTTON -> 0xFFFF453A
        else -> 0xFF30D158
    }

    /**
     * Accepts exactly the three StatusTileIcon names, case-sensitively, and rejects null.
     */
    fun validIcon(v: String?): Boolean = v == "SWITCH" || v == "LED" || v == "WIFI_FAN"
}
