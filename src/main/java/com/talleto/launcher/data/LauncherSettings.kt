package com.talleto.launcher.data

/**
 * Launcher preferences beyond the icon layout.
 */
data class LauncherSettings(
    /** Show the faint grid while dragging. */
    val showGrid: Boolean = true,
    /** Let the canvas sample the wallpaper. */
    val wallpaperFollowsCanvas: Boolean = false,
    /** Where the wallpaper is taken from; only consulted when [wallpaperFollowsCanvas] is on. */
    val wallpaperSource: WallpaperSource = WallpaperSource.SYSTEM,
    /** Align cell edges to the grid on drop. */
    val snapToGrid: Boolean = true,
    /** Draw alignment guides while something is held. */
    val showAlignGuides: Boolean = true,
    /** Key of the icon mask shape. */
    val iconMask: String = "ROUNDED",
    /** Lock the screen on a double tap. */
    val doubleTapLock: Boolean = false,
    /** Return to the desktop on a double tap. */
    val doubleTapHome: Boolean = true,
    /** Show notifications. */
    val notificationsEnabled: Boolean = true,
    /** Suppress heads-up notifications. */
    val suppressHeadsUp: Boolean = false,
    /** Packages that don't get a notification bubble. */
    val bubbleOffApps: Set<String> = emptySet(),
    /** The notification shade can be pulled down. */
    val pullDownNotifications: Boolean = true,
    /** Gesture to action bindings; none are assigned by default. */
    val gestureBindings: Map<String, String> = emptyMap(),
    /** Global gesture navigation. */
    val gestureNavGlobalEnabled: Boolean = false,
    /** "" = the default icons; else the selected icon pack. */
    val iconPack: String = "",
    /** Hide the status bar. */
    val hideStatusBar: Boolean = false,
    /** "" = the default skin; else the id of the active skin. */
    val activeSkinId: String = "",
    /** Show the desktop pet. */
    val petEnabled: Boolean = false,
    /** Pet activity level. */
    val petActivity: Int = 1,
    /** Pet skin key. */
    val petSkin: String = "shiro",
    /** Last pet position; null when unset. */
    val petX: Float? = null,
    val petY: Float? = null,
    /** Horizontal position of the maximized pet. */
    val petBigX: Float? = null,
    /** Pet chat configuration. */
    val petAiEnabled: Boolean = false,
    val petAiProvider: String = "Agnes AI",
    val petAiUrl: String = "https://api.agnes-ai.cn/v1/chat/completions",
    val petAiModel: String = "agnes-2.5-flash",
    val petAiKey: String = "",
    val petAiPetName: String = "小雪",
    val petAiOwnerTitle: String = "主人",
    val petAiOwnerIntro: String = "",
    val petAiXiaozhi: Boolean = false,
    val petAiXiaozhiUrl: String = "wss://api.tenclass.net/xiaozhi/v1/",
    val petAiXiaozhiOta: String = "https://api.tenclass.net/xiaozhi/ota/",
    val petAiMcpEndpoint: String = "",
    val petAiXiaozhiChatSound: Boolean = true,
    val petAiXiaozhiNewsSound: Boolean = true,
    val petAiNewsEnabled: Boolean = true,
    val petAiInterests: String = "",
    val petAiStockCodes: String = "",
    /** The first-run setup guide has been acknowledged. */
    val firstRunGuideDone: Boolean = false,
)
