/*
 * Converts every Preferences snapshot from the source flow into one LauncherSettings value and
 * emits it to the wrapped downstream collector. Most fields are a key lookup with a fixed fallback
 * when the key is absent. A few get extra checks: enum parsing, a mask whitelist, a range clamp, a
 * comma-separated set and delegated gesture parsing. The sound flags fall back to an older shared
 * key. Nothing is kept between snapshots, so each emitted value depends only on the snapshot just
 * received.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Settings 字段从 Preferences 解析，缺失或无效时填默认值。 */
internal class SettingsFlowCollector(
    private val collector: FlowCollector<LauncherSettings>,
) : FlowCollector<Preferences> {
    /**
     * Runs once per upstream snapshot and suspends in the downstream emit, so the next snapshot is
     * not handled until this call returns.
     */
    override suspend fun emit(value: Preferences) {
        val prefs = value
        val showGrid = prefs[LauncherRepository.KEY_SHOW_GRID] ?: true
        val wallpaperFollowsCanvas = prefs[LauncherRepository.KEY_WALLPAPER_FOLLOW] ?: false
        // An absent key resolves to SYSTEM's own name. A stored name that matches no enum constant
        // makes valueOf throw, and runCatching turns that into SYSTEM; for example, "FOO" gives
        // SYSTEM instead of failing the flow.
        val wallpaperSource = runCatching {
            WallpaperSource.valueOf(prefs[LauncherRepository.KEY_WALLPAPER_SOURCE] ?: WallpaperSource.SYSTEM.name)
        }.getOrElse { WallpaperSource.SYSTEM }
        val snapToGrid = prefs[LauncherRepository.KEY_SNAP_TO_GRID] ?: true
        val showAlignGuides = prefs[LauncherRepository.KEY_SHOW_ALIGN_GUIDES] ?: true
        // Only the three listed names survive. Any other stored text, including a different case
        // such as "circle", becomes "ROUNDED", as does a missing key.
        val iconMaskMode = prefs[LauncherRepository.KEY_ICON_MASK]
            ?.takeIf { it in listOf("ORIGINAL", "CIRCLE", "ROUNDED") } ?: "ROUNDED"
        val doubleTapLockScreen = prefs[LauncherRepository.KEY_DOUBLE_TAP_LOCK] ?: false
        val doubleTapOpensHome = prefs[LauncherRepository.KEY_DOUBLE_TAP_HOME] ?: true
        val showNotifications = prefs[LauncherRepository.KEY_NOTIFICATIONS_ENABLED] ?: true
        val suppressHeadsUp = prefs[LauncherRepository.KEY_SUPPRESS_HEADS_UP] ?: false
        // Stored as one comma-joined string. Blank pieces are dropped and repeats collapse in the
        // set, so "a,,b,a" becomes {"a","b"}, and an absent key gives an empty set.
        val bubbleOffApps = prefs[LauncherRepository.KEY_BUBBLE_OFF_APPS]
            ?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet<String>()
        val allowPullDownNotifications = prefs[LauncherRepository.KEY_PULL_DOWN_NOTIFICATIONS] ?: true
        // The raw stored value, which is null when unset, is passed as it is, so gesture defaults
        // come from parseGestureBindings.
        val gestureBindings = LauncherRepository.parseGestureBindings(prefs[LauncherRepository.KEY_GESTURE_BINDINGS])
        val gestureNavGlobalEnabled = prefs[LauncherRepository.KEY_GESTURE_NAV_GLOBAL_ENABLED] ?: false
        val iconPackPackage = prefs[LauncherRepository.KEY_ICON_PACK] ?: ""
        val hideStatusBar = prefs[LauncherRepository.KEY_HIDE_STATUS_BAR] ?: false
        val activeSkinId = prefs[LauncherRepository.KEY_ACTIVE_SKIN_ID] ?: ""
        val petEnabled = prefs[LauncherRepository.KEY_PET_ENABLED] ?: false
        // A missing value means 1, and stored values outside 0..2 are clamped: 5 becomes 2 and -3
        // becomes 0.
        val petActivity = (prefs[LauncherRepository.KEY_PET_ACTIVITY] ?: 1).coerceIn(0, 2)
        val petSkin = prefs[LauncherRepository.KEY_PET_SKIN] ?: "shiro"
        // The three position values have no fallback, so a position that was never saved reaches
        // LauncherSettings as null rather than as a default coordinate.
        val petHomeX = prefs[LauncherRepository.KEY_PET_HOME_X]
        val petHomeY = prefs[LauncherRepository.KEY_PET_HOME_Y]
        val petBigX = prefs[LauncherRepository.KEY_PET_BIG_X]
        val petAiEnabled = prefs[LauncherRepository.KEY_PET_AI_ENABLED] ?: false
        val petAiProvider = prefs[LauncherRepository.KEY_PET_AI_PROVIDER] ?: "Agnes AI"
        val petAiUrl = prefs[LauncherRepository.KEY_PET_AI_URL] ?: "https://api.agnes-ai.cn/v1/chat/completions"
        val petAiModel = prefs[LauncherRepository.KEY_PET_AI_MODEL] ?: "agnes-2.5-flash"
        val petAiKey = prefs[LauncherRepository.KEY_PET_AI_KEY] ?: ""
        val petAiPetName = prefs[LauncherRepository.KEY_PET_AI_PET_NAME] ?: "小雪"
        val petAiOwnerTitle = prefs[LauncherRepository.KEY_PET_AI_OWNER_TITLE] ?: "主人"
        val petAiOwnerIntro = prefs[LauncherRepository.KEY_PET_AI_OWNER_INTRO] ?: ""
        val petAiXiaozhi = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI] ?: false
        val petAiXiaozhiUrl = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI_URL] ?: "wss://api.tenclass.net/xiaozhi/v1/"
        val petAiXiaozhiOta = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI_OTA] ?: "https://api.tenclass.net/xiaozhi/ota/"
        val petAiMcpEndpoint = prefs[LauncherRepository.KEY_PET_AI_MCP_ENDPOINT] ?: ""
        // 优先读新键，缺省则回退旧的总键
        val xiaozhiSoundLegacy = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI_SOUND] ?: true
        // Example: with the legacy key false and the chat key unset, this gives false; a chat key
        // of true overrides that to true; with neither key stored, the result is true.
        val petAiXiaozhiChatSound = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI_CHAT_SOUND] ?: xiaozhiSoundLegacy
        val petAiXiaozhiNewsSound = prefs[LauncherRepository.KEY_PET_AI_XIAOZHI_NEWS_SOUND] ?: xiaozhiSoundLegacy
        val petAiNewsEnabled = prefs[LauncherRepository.KEY_PET_AI_NEWS_ENABLED] ?: true
        val petAiInterests = prefs[LauncherRepository.KEY_PET_AI_INTERESTS] ?: ""
        val petAiStockCodes = prefs[LauncherRepository.KEY_PET_AI_STOCK_CODES] ?: ""
        val firstRunGuideDone = prefs[LauncherRepository.KEY_FIRST_RUN_GUIDE_DONE] ?: false

        // Several parameters are named differently from their locals, such as iconMaskMode to
        // iconMask and petHomeX to petX, so trace a setting by its parameter name.
        val settings = LauncherSettings(
            showGrid = showGrid,
            wallpaperFollowsCanvas = wallpaperFollowsCanvas,
            wallpaperSource = wallpaperSource,
            snapToGrid = snapToGrid,
            showAlignGuides = showAlignGuides,
            iconMask = iconMaskMode,
            doubleTapLock = doubleTapLockScreen,
            doubleTapHome = doubleTapOpensHome,
            notificationsEnabled = showNotifications,
            suppressHeadsUp = suppressHeadsUp,
            bubbleOffApps = bubbleOffApps,
            pullDownNotifications = allowPullDownNotifications,
            gestureBindings = gestureBindings,
            gestureNavGlobalEnabled = gestureNavGlobalEnabled,
            iconPack = iconPackPackage,
            hideStatusBar = hideStatusBar,
            activeSkinId = activeSkinId,
            petEnabled = petEnabled,
            petActivity = petActivity,
            petSkin = petSkin,
            petX = petHomeX,
            petY = petHomeY,
            petBigX = petBigX,
            petAiEnabled = petAiEnabled,
            petAiProvider = petAiProvider,
            petAiUrl = petAiUrl,
            petAiModel = petAiModel,
            petAiKey = petAiKey,
            petAiPetName = petAiPetName,
            petAiOwnerTitle = petAiOwnerTitle,
            petAiOwnerIntro = petAiOwnerIntro,
            petAiXiaozhi = petAiXiaozhi,
            petAiXiaozhiUrl = petAiXiaozhiUrl,
            petAiXiaozhiOta = petAiXiaozhiOta,
            petAiMcpEndpoint = petAiMcpEndpoint,
            petAiXiaozhiChatSound = petAiXiaozhiChatSound,
            petAiXiaozhiNewsSound = petAiXiaozhiNewsSound,
            petAiNewsEnabled = petAiNewsEnabled,
            petAiInterests = petAiInterests,
            petAiStockCodes = petAiStockCodes,
            firstRunGuideDone = firstRunGuideDone,
        )
        // A new LauncherSettings is emitted for every snapshot even when no field changed, because
        // nothing here filters duplicates.
        collector.emit(settings)
    }
}
