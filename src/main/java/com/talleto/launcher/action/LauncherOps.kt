/*
 * Holds a fixed table of operations keyed by string ids. The constants name the ids, Op carries
 * each id's display data and requirements, and ALL lists one Op per id in a set order. The queries
 * all read that table: visibleAll filters it by the running SDK level, byId looks an id up in it,
 * and isInternal tests an id against the separate INTERNAL set. Everything here is read-only once
 * the object is initialized, so callers need no particular call order.
 */
package com.talleto.launcher.action

import android.os.Build

/**
 * The catalog of operations the launcher offers, each identified by a string id.
 */
object LauncherOps {
    // Navigation
    const val LOCK_SCREEN = "LOCK_SCREEN"
    /**
     * Each value is spelled exactly like its constant name, and byId and isInternal compare these
     * exact strings, so changing a value changes which Op or INTERNAL entry it matches.
     */
    const val OPEN_DRAWER = "OPEN_DRAWER"
    const val OPEN_CONTACTS = "OPEN_CONTACTS"
    const val OPEN_SETTINGS = "OPEN_SETTINGS"      // launcher's own settings
    const val GO_HOME = "GO_HOME"
    const val TOGGLE_EDIT = "TOGGLE_EDIT"
    const val RESTART_LAUNCHER = "RESTART_LAUNCHER"
    const val OPEN_REPO = "OPEN_REPO"
    const val OPEN_RECYCLE = "OPEN_RECYCLE"
    const val SET_WALLPAPER = "SET_WALLPAPER"
    const val VOICE_ASSISTANT = "VOICE_ASSISTANT"

    // System actions
    const val NOTIFICATIONS = "NOTIFICATIONS"
    const val QUICK_SETTINGS = "QUICK_SETTINGS"
    const val RECENTS = "RECENTS"
    const val POWER_MENU = "POWER_MENU"
    const val SMS = "SMS"
    const val SYSTEM_BACK = "SYSTEM_BACK"
    const val SYSTEM_HOME = "SYSTEM_HOME"

    // Capture
    const val SCREENSHOT = "SCREENSHOT"

    // Device controls
    const val TORCH = "TORCH"
    const val WIFI_PANEL = "WIFI_PANEL"
    const val DIALER = "DIALER"
    const val CELL_SIGNAL = "CELL_SIGNAL"

    // Toggles and settings shortcuts
    const val WIFI_TOGGLE = "WIFI_TOGGLE"
    const val VOLUME_PANEL = "VOLUME_PANEL"
    const val DND_TOGGLE = "DND_TOGGLE"
    const val MUTE_TOGGLE = "MUTE_TOGGLE"
    const val AUTO_BRIGHTNESS_TOGGLE = "AUTO_BRIGHTNESS_TOGGLE"
    const val CLEAR_MEMORY = "CLEAR_MEMORY"
    const val BLUETOOTH_TOGGLE = "BLUETOOTH_TOGGLE"
    const val BLUETOOTH_SETTINGS = "BLUETOOTH_SETTINGS"
    const val WIFI_SETTINGS = "WIFI_SETTINGS"
    /**
     * None of the eight airplane, rotate, data and hotspot ids from here down gets an icon
     * argument in ALL, so their Op.icon stays null.
     */
    const val AIRPLANE_SETTINGS = "AIRPLANE_SETTINGS"
    const val ROTATE_TOGGLE = "ROTATE_TOGGLE"
    const val MOBILE_DATA_TOGGLE = "MOBILE_DATA_TOGGLE"
    const val HOTSPOT_TOGGLE = "HOTSPOT_TOGGLE"
    const val AIRPLANE_TOGGLE = "AIRPLANE_TOGGLE"
    const val ROTATE_SETTINGS = "ROTATE_SETTINGS"
    const val DATA_SETTINGS = "DATA_SETTINGS"
    const val HOTSPOT_SETTINGS = "HOTSPOT_SETTINGS"

    /**
     * char is a one- or two-character label such as "Wi". color is a Long because literals such as
     * 0xFFFF453A exceed Int.MAX_VALUE. The default minApi of 0 passes every SDK check. needsA11y
     * is true for exactly six entries in ALL: NOTIFICATIONS, QUICK_SETTINGS, RECENTS, POWER_MENU,
     * SYSTEM_BACK and SCREENSHOT.
     */
    data class Op(
        val id: String,
        val title: String,
        val char: String,
        val color: Long,
        val needsA11y: Boolean = false,
        val minApi: Int = 0,
        /** Icon name, e.g. "lock"; null when the op has no icon. */
        val icon: String? = null,
    )

    /**
     * Holds 39 entries with unique ids, and visibleAll keeps their order. Some char values repeat
     * (three "Wi", two "飞", two "热"), so char alone does not identify an op.
     */
    val ALL = listOf(
        Op(LOCK_SCREEN, "锁定屏幕", "锁", 0xFFFF453AL, icon = "lock"),
        Op(OPEN_DRAWER, "打开应用抽屉", "抽", 0xFF5E5CE6L, icon = "apps"),
        Op(OPEN_CONTACTS, "打开通讯录", "讯", 0xFF0A84FFL, icon = "contacts"),
        Op(OPEN_SETTINGS, "桌面设置", "设", 0xFF2A6BD6L, icon = "settings"),
        Op(GO_HOME, "返回原点", "回", 0xFFFF9500L, icon = "origin"),
        Op(TOGGLE_EDIT, "切换编辑模式", "编", 0xFF34C759L, icon = "edit"),
        Op(NOTIFICATIONS, "展开通知面板", "通", 0xFF30D158L, needsA11y = true, icon = "bell"),
        Op(QUICK_SETTINGS, "快速设置", "快", 0xFF64D2FFL, needsA11y = true, icon = "tune"),
        Op(RECENTS, "最近应用", "近", 0xFF5AC8FAL, needsA11y = true, icon = "recent"),
        Op(POWER_MENU, "电源菜单", "电", 0xFFFFD60AL, needsA11y = true, icon = "power"),
        Op(SET_WALLPAPER, "更换壁纸", "壁", 0xFF00C7BEL, icon = "gallery"),
        Op(VOICE_ASSISTANT, "语音助手", "语", 0xFFAF52DEL, icon = "mic"),
        Op(WIFI_PANEL, "WiFi 网络", "Wi", 0xFF007AFFL, icon = "wifi"),
        Op(TORCH, "手电筒", "灯", 0xFFFFD60AL, icon = "flashlight"),
        Op(DIALER, "拨号", "拨", 0xFF30B0C7L, icon = "phone"),
        Op(SMS, "短信", "信", 0xFF34C759L, icon = "chat"),
        Op(SYSTEM_BACK, "返回", "返", 0xFF8E8E93L, needsA11y = true, icon = "back"),
        Op(SYSTEM_HOME, "回系统主页", "主", 0xFF0A84FFL, icon = "home"),
        Op(SCREENSHOT, "截取屏幕", "截", 0xFF32D74BL, needsA11y = true, minApi = 30, icon = "screenshot"),
        Op(OPEN_REPO, "组件仓库", "仓", 0xFF8E8E93L, icon = "add"),
        Op(OPEN_RECYCLE, "回收站", "收", 0xFFFF6B6BL, icon = "trash"),
        Op(VOLUME_PANEL, "音量调节", "音", 0xFF30B0C7L, icon = "volume"),
        Op(MUTE_TOGGLE, "静音开关", "静", 0xFFFF453AL, icon = "volume"),
        Op(AUTO_BRIGHTNESS_TOGGLE, "自动亮度开关", "亮", 0xFFFFB340L, icon = "brightness"),
        Op(DND_TOGGLE, "勿扰开关", "扰", 0xFFAF52DEL, icon = "moon"),
        Op(CLEAR_MEMORY, "清除内存", "清", 0xFF30D158L, icon = "speed"),
        Op(BLUETOOTH_TOGGLE, "蓝牙开关", "蓝", 0xFF5AC8FAL, icon = "bluetooth"),
        Op(BLUETOOTH_SETTINGS, "蓝牙设置", "牙", 0xFF007AFFL, icon = "bluetooth"),
        Op(WIFI_TOGGLE, "WiFi 开关", "Wi", 0xFF30D158L, icon = "wifi"),
        Op(WIFI_SETTINGS, "WiFi 设置", "Wi", 0xFF007AFFL, icon = "wifi"),
        Op(AIRPLANE_TOGGLE, "飞行模式开关", "飞", 0xFFFF9500L),
        Op(ROTATE_TOGGLE, "自动旋转开关", "转", 0xFF64D2FFL),
        Op(MOBILE_DATA_TOGGLE, "移动数据开关", "数", 0xFF30D158L),
        Op(HOTSPOT_TOGGLE, "热点开关", "热", 0xFF64D2FFL),
        Op(AIRPLANE_SETTINGS, "飞行模式设置", "飞", 0xFF8E8E93L),
        Op(ROTATE_SETTINGS, "显示设置", "显", 0xFF8E8E93L),
        Op(DATA_SETTINGS, "流量设置", "流", 0xFF8E8E93L),
        Op(HOTSPOT_SETTINGS, "热点设置", "热", 0xFF8E8E93L),
        Op(RESTART_LAUNCHER, "重启桌面", "启", 0xFF98989DL, icon = "refresh"),
    )

    /** Ops that are handled inside the launcher. */
    val INTERNAL = setOf(
        OPEN_DRAWER, OPEN_CONTACTS, OPEN_SETTINGS, GO_HOME, TOGGLE_EDIT,
        OPEN_REPO, OPEN_RECYCLE, VOLUME_PANEL,
        DND_TOGGLE,
        CLEAR_MEMORY,
        BLUETOOTH_TOGGLE,
        WIFI_TOGGLE, AIRPLANE_TOGGLE, ROTATE_TOGGLE, MOBILE_DATA_TOGGLE, HOTSPOT_TOGGLE,
        AUTO_BRIGHTNESS_TOGGLE,
    )

    /** Ops offered to the user on this device (filters by [Op.minApi]). */
    fun visibleAll(): List<Op> = ALL.filter { Build.VERSION.SDK_INT >= it.minApi }

    /**
     * Scans ALL linearly and ignores minApi, so it also finds ops that visibleAll hides, such as
     * SCREENSHOT on API 29. A null or unknown id yields null because every Op.id is non-null.
     */
    fun byId(id: String?): Op? = ALL.firstOrNull { it.id == id }

    /**
     * Returns false for null and for any id outside INTERNAL. For example, LOCK_SCREEN gives false
     * while TOGGLE_EDIT gives true.
     */
    fun isInternal(id: String?): Boolean = id != null && id in INTERNAL
}
