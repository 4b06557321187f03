/*
 * Defines the string ids that a label can be bound to and groups them with display names for a
 * menu. GROUPS sets the order of the menu groups and the order within each group. IDS and display
 * are both derived from GROUPS, so an id constant that is not placed in a group is missing from
 * both. display returns null for null or unknown ids.
 */
package com.talleto.launcher.data

/**
 * 标签绑定的可选项 id 与选项组。
 */
object LabelBind {

    /**
     * Each value equals its constant's name, and IDS and display compare against these exact
     * strings.
     */
    const val MUTE = "MUTE"
    const val DND = "DND"
    const val BLUETOOTH = "BLUETOOTH"
    const val TORCH = "TORCH"
    const val AIRPLANE = "AIRPLANE"
    const val WIFI = "WIFI"
    const val ROTATE = "ROTATE"

    /**
     * These two are listed in the first GROUPS group together with the switch states above.
     */
    const val MOBILE_DATA = "MOBILE_DATA"
    const val HOTSPOT = "HOTSPOT"

    /**
     * These ids are split between the second and third GROUPS groups, not grouped as they are
     * declared here.
     */
    const val BATTERY = "BATTERY"
    const val WIFI_NAME = "WIFI_NAME"
    const val BT_DEVICE = "BT_DEVICE"
    const val BT_BATTERY = "BT_BATTERY"
    const val CHARGING = "CHARGING"
    const val CELL_NET = "CELL_NET"
    const val VOLUME = "VOLUME"
    const val BRIGHTNESS = "BRIGHTNESS"

    /**
     * These appear in the third group, after the volume and brightness entries.
     */
    const val RAM = "RAM"
    const val STORAGE = "STORAGE"
    const val COMPASS = "COMPASS"
    const val TIME = "TIME"
    const val DATE = "DATE"

    /** 选项组（名称 → (id,展示名) 列表），顺序即菜单分组顺序。 */
    val GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "开关状态" to listOf(
            MUTE to "静音",
            DND to "勿扰",
            BLUETOOTH to "蓝牙",
            WIFI to "WiFi",
            TORCH to "手电筒",
            AIRPLANE to "飞行模式",
            ROTATE to "自动旋转",
            MOBILE_DATA to "移动数据",
            HOTSPOT to "热点",
        ),
        "名称与信息" to listOf(
            WIFI_NAME to "WiFi名称",
            BT_DEVICE to "蓝牙设备",
            BT_BATTERY to "蓝牙电量",
            CELL_NET to "网络类型",
        ),
        "数值与时间" to listOf(
            BATTERY to "电池电量",
            CHARGING to "充电状态",
            VOLUME to "媒体音量",
            BRIGHTNESS to "亮度",
            RAM to "内存占用",
            STORAGE to "存储占用",
            COMPASS to "方位角",
            TIME to "时间",
            DATE to "日期",
        ),
    )

    /** 全部已注册 id（供校验与按 id 取名）。 */
    val IDS: Set<String> = GROUPS.flatMap { it.second }.map { it.first }.toSet()

    /** id → 展示名；未注册返回 null。 */
    fun display(id: String?): String? = GROUPS.flatMap { it.second }.firstOrNull { it.first == id }?.second
}
