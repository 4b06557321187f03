package com.talleto.launcher.data

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.talleto.launcher.R
import com.talleto.launcher.canvas.ViewportState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object LauncherRepository {

    private val Context.dataStore by preferencesDataStore(name = "launcher_settings")

    private val KEY_CENTER_X = floatPreferencesKey("viewport_center_x")
    private val KEY_CENTER_Y = floatPreferencesKey("viewport_center_y")
    private val KEY_SCALE = floatPreferencesKey("viewport_scale")
    private val KEY_SHOW_GRID = booleanPreferencesKey("show_grid")
    private val KEY_WALLPAPER_FOLLOW = booleanPreferencesKey("wallpaper_follow_canvas")
    private val KEY_WALLPAPER_SOURCE = stringPreferencesKey("wallpaper_source")
    private val KEY_CUSTOM_WALLPAPER_VERSION = intPreferencesKey("custom_wallpaper_version")
    private val KEY_SNAP_TO_GRID = booleanPreferencesKey("snap_to_grid")
    private val KEY_SHOW_ALIGN_GUIDES = booleanPreferencesKey("show_align_guides")
    private val KEY_ICON_MASK = stringPreferencesKey("icon_mask")
    private val KEY_RECENT_APPS = stringPreferencesKey("recent_apps")
    private val KEY_TASKBAR_CLOSED = stringPreferencesKey("taskbar_closed")
    private val KEY_DOUBLE_TAP_LOCK = booleanPreferencesKey("double_tap_lock")
    private val KEY_DOUBLE_TAP_HOME = booleanPreferencesKey("double_tap_home")
    private val KEY_NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
    private val KEY_SUPPRESS_HEADS_UP = booleanPreferencesKey("suppress_heads_up")
    private val KEY_BUBBLE_OFF_APPS = stringPreferencesKey("bubble_off_apps")
    private val KEY_PULL_DOWN_NOTIFICATIONS = booleanPreferencesKey("pull_down_notifications")
    private val KEY_GESTURE_BINDINGS = stringPreferencesKey("gesture_bindings")
    private val KEY_GESTURE_NAV_GLOBAL_ENABLED = booleanPreferencesKey("gesture_nav_global_enabled")
    private val KEY_ICON_PACK = stringPreferencesKey("icon_pack")
    private val KEY_HIDE_STATUS_BAR = booleanPreferencesKey("hide_status_bar")
    private val KEY_ACTIVE_SKIN_ID = stringPreferencesKey("active_skin_id")
    private val KEY_PET_ENABLED = booleanPreferencesKey("pet_enabled")
    private val KEY_PET_ACTIVITY = intPreferencesKey("pet_activity")
    private val KEY_PET_SKIN = stringPreferencesKey("")
    private val KEY_PET_HOME_X = floatPreferencesKey("")
    private val KEY_PET_HOME_Y = floatPreferencesKey("")
    private val KEY_PET_BIG_X = floatPreferencesKey("")
    private val KEY_PET_AI_ENABLED = booleanPreferencesKey("")
    private val KEY_PET_AI_PROVIDER = stringPreferencesKey("pet_ai_provider")
    private val KEY_PET_AI_URL = stringPreferencesKey("")
    private val KEY_PET_AI_MODEL = stringPreferencesKey("")
    private val KEY_PET_AI_KEY = stringPreferencesKey("")
    private val KEY_PET_AI_PET_NAME = stringPreferencesKey("")
    private val KEY_PET_AI_OWNER_TITLE = stringPreferencesKey("pet_ai_owner_title")
    private val KEY_PET_AI_OWNER_INTRO = stringPreferencesKey("pet_ai_owner_intro")
    private val KEY_PET_AI_XIAOZHI = booleanPreferencesKey("")
    private val KEY_PET_AI_XIAOZHI_URL = stringPreferencesKey("")
    private val KEY_PET_AI_XIAOZHI_OTA = stringPreferencesKey("")
    private val KEY_PET_AI_MCP_ENDPOINT = stringPreferencesKey("")
    private val KEY_PET_AI_XIAOZHI_SOUND = booleanPreferencesKey("")
    private val KEY_PET_AI_XIAOZHI_CHAT_SOUND = booleanPreferencesKey("")
    private val KEY_PET_AI_XIAOZHI_NEWS_SOUND = booleanPreferencesKey("")
    private val KEY_PET_AI_NEWS_ENABLED = booleanPreferencesKey("pet_ai_news_enabled")
    private val KEY_PET_AI_INTERESTS = stringPreferencesKey("pet_ai_interests")
    private val KEY_PET_AI_STOCK_CODES = stringPreferencesKey("pet_ai_stock_codes")

    private val KEY_FIRST_RUN_GUIDE_DONE = booleanPreferencesKey("first_run_guide_done")

    fun viewportFlow(context: Context): Flow<ViewportState> = context.dataStore.data.map { prefs ->
        ViewportState(
            centerX = prefs[KEY_CENTER_X] ?: 0f,
            centerY = prefs[KEY_CENTER_Y] ?: 0f,
            scale = prefs[KEY_SCALE] ?: 1f
        )
    }

    suspend fun saveViewport(context: Context, viewport: ViewportState) {
        context.dataStore.edit { prefs ->
            prefs[KEY_CENTER_X] = viewport.centerX
            prefs[KEY_CENTER_Y] = viewport.centerY
            prefs[KEY_SCALE] = viewport.scale
        }
    }

    fun settingsFlow(context: Context): Flow<LauncherSettings> = context.dataStore.data.map { prefs ->
        LauncherSettings(
            showGrid = prefs[KEY_SHOW_GRID] ?: false,
            wallpaperFollowsCanvas = prefs[KEY_WALLPAPER_FOLLOW] ?: false,
            wallpaperSource = WallpaperSource.fromKey(prefs[KEY_WALLPAPER_SOURCE]),
            snapToGrid = prefs[KEY_SNAP_TO_GRID] ?: true,
            showAlignGuides = prefs[KEY_SHOW_ALIGN_GUIDES] ?: true,
            iconMask = IconMask.fromKey(prefs[KEY_ICON_MASK]),
            notificationsEnabled = prefs[KEY_NOTIFICATIONS_ENABLED] ?: true,
            suppressHeadsUp = prefs[KEY_SUPPRESS_HEADS_UP] ?: false,
            bubbleAppOff = prefs[KEY_BUBBLE_OFF_APPS]?.takeIf { it.isNotBlank() }
                ?.split(',')?.toSet() ?: emptySet(),
            pullDownNotifications = prefs[KEY_PULL_DOWN_NOTIFICATIONS] ?: false,
            gestureBindings = parseGestureBindings(prefs[KEY_GESTURE_BINDINGS]),
            gestureNavGlobalEnabled = prefs[KEY_GESTURE_NAV_GLOBAL_ENABLED] ?: false,
            iconPack = prefs[KEY_ICON_PACK]?.takeIf { it.isNotBlank() } ?: "",
            hideStatusBar = prefs[KEY_HIDE_STATUS_BAR] ?: false,
            activeSkinId = prefs[KEY_ACTIVE_SKIN_ID]?.takeIf { it.isNotBlank() } ?: "",
            petEnabled = prefs[KEY_PET_ENABLED] ?: false,
            petActivity = prefs[KEY_PET_ACTIVITY] ?: 2,
            petSkin = prefs[KEY_PET_SKIN]?.takeIf { it.isNotBlank() } ?: "debo",
            petAiEnabled = prefs[KEY_PET_AI_ENABLED] ?: false,
            petAiProvider = prefs[KEY_PET_AI_PROVIDER]?.takeIf { it.isNotBlank() } ?: "openai",
            petAiUrl = prefs[KEY_PET_AI_URL] ?: "",
            petAiModel = prefs[KEY_PET_AI_MODEL] ?: "",
            petAiKey = prefs[KEY_PET_AI_KEY] ?: "",
            petAiPetName = prefs[KEY_PET_AI_PET_NAME]?.takeIf { it.isNotBlank() } ?: "Debo",
            petAiOwnerTitle = prefs[KEY_PET_AI_OWNER_TITLE] ?: "",
            petAiOwnerIntro = prefs[KEY_PET_AI_OWNER_INTRO] ?: "",
            petAiXiaozhi = prefs[KEY_PET_AI_XIAOZHI] ?: false,
            petAiXiaozhiUrl = prefs[KEY_PET_AI_XIAOZHI_URL] ?: "",
            petAiXiaozhiOta = prefs[KEY_PET_AI_XIAOZHI_OTA] ?: "",
            petAiMcpEndpoint = prefs[KEY_PET_AI_MCP_ENDPOINT] ?: "",
            petAiXiaozhiSound = prefs[KEY_PET_AI_XIAOZHI_SOUND] ?: false,
            petAiXiaozhiChatSound = prefs[KEY_PET_AI_XIAOZHI_CHAT_SOUND] ?: false,
            petAiXiaozhiNewsSound = prefs[KEY_PET_AI_XIAOZHI_NEWS_SOUND] ?: false,
            petAiNewsEnabled = prefs[KEY_PET_AI_NEWS_ENABLED] ?: false,
            petAiInterests = prefs[KEY_PET_AI_INTERESTS] ?: "",
            petAiStockCodes = prefs[KEY_PET_AI_STOCK_CODES] ?: "",
            firstRunGuideDone = prefs[KEY_FIRST_RUN_GUIDE_DONE] ?: false,
            doubleTapLock = prefs[KEY_DOUBLE_TAP_LOCK] ?: false,
            doubleTapHome = prefs[KEY_DOUBLE_TAP_HOME] ?: true,
        )
    }

    private fun parseGestureBindings(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split(';').mapNotNull {
            val idx = it.indexOf('=')
            if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
        }.toMap()
    }

    private fun serializeGestureBindings(bindings: Map<String, String>): String =
        bindings.entries.filter { it.key.isNotBlank() }
            .joinToString(";") { "${it.key}=${it.value}" }

    suspend fun setShowGrid(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_SHOW_GRID] = value }
    }

    suspend fun setSnapToGrid(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_SNAP_TO_GRID] = value }
    }

    suspend fun setShowAlignGuides(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_SHOW_ALIGN_GUIDES] = value }
    }

    suspend fun setIconMask(context: Context, value: String) {
        context.dataStore.edit { it[KEY_ICON_MASK] = value }
    }

    suspend fun setDoubleTapLock(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_DOUBLE_TAP_LOCK] = value }
    }

    suspend fun setDoubleTapHome(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_DOUBLE_TAP_HOME] = value }
    }

    suspend fun setNotificationsEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_NOTIFICATIONS_ENABLED] = value }
    }

    suspend fun setSuppressHeadsUp(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_SUPPRESS_HEADS_UP] = value }
    }

    suspend fun setBubbleAppOff(context: Context, packageName: String, off: Boolean) {
        context.dataStore.edit { prefs ->
            val set = prefs[KEY_BUBBLE_OFF_APPS]?.takeIf { it.isNotBlank() }
                ?.split(',')?.toMutableSet() ?: mutableSetOf()
            if (off) set.add(packageName) else set.remove(packageName)
            prefs[KEY_BUBBLE_OFF_APPS] = set.joinToString(",")
        }
    }

    suspend fun setPullDownNotifications(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PULL_DOWN_NOTIFICATIONS] = value }
    }

    suspend fun setGestureBinding(context: Context, slot: String, value: String) {
        context.dataStore.edit { prefs ->
            val map = parseGestureBindings(prefs[KEY_GESTURE_BINDINGS]).toMutableMap()
            if (value.isBlank()) map.remove(slot) else map[slot] = value
            prefs[KEY_GESTURE_BINDINGS] = serializeGestureBindings(map)
        }
    }

    suspend fun setGestureNavGlobalEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_GESTURE_NAV_GLOBAL_ENABLED] = value }
    }

    suspend fun setIconPack(context: Context, value: String) {
        context.dataStore.edit { it[KEY_ICON_PACK] = value }
    }

    suspend fun setHideStatusBar(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_HIDE_STATUS_BAR] = value }
    }

    suspend fun setActiveSkinId(context: Context, value: String) {
        context.dataStore.edit { it[KEY_ACTIVE_SKIN_ID] = value }
    }

    suspend fun setPetEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_ENABLED] = value }
    }

    suspend fun setPetActivity(context: Context, value: Int) {
        context.dataStore.edit { it[KEY_PET_ACTIVITY] = value }
    }

    suspend fun setPetSkin(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_SKIN] = value }
    }

    suspend fun setPetAiEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_AI_ENABLED] = value }
    }

    suspend fun setPetAiProvider(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_PROVIDER] = value }
    }

    suspend fun setPetAiUrl(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_URL] = value }
    }

    suspend fun setPetAiModel(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_MODEL] = value }
    }

    suspend fun setPetAiKey(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_KEY] = value }
    }

    suspend fun setPetAiPetName(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_PET_NAME] = value }
    }

    suspend fun setPetAiOwnerTitle(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_OWNER_TITLE] = value }
    }

    suspend fun setPetAiOwnerIntro(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_OWNER_INTRO] = value }
    }

    suspend fun setPetAiXiaozhi(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_AI_XIAOZHI] = value }
    }

    suspend fun setPetAiXiaozhiUrl(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_XIAOZHI_URL] = value }
    }

    suspend fun setPetAiXiaozhiOta(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_XIAOZHI_OTA] = value }
    }

    suspend fun setPetAiMcpEndpoint(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_MCP_ENDPOINT] = value }
    }

    suspend fun setPetAiXiaozhiChatSound(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_AI_XIAOZHI_CHAT_SOUND] = value }
    }

    suspend fun setPetAiXiaozhiNewsSound(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_AI_XIAOZHI_NEWS_SOUND] = value }
    }

    suspend fun setPetAiNewsEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_PET_AI_NEWS_ENABLED] = value }
    }

    suspend fun setPetAiInterests(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_INTERESTS] = value }
    }

    suspend fun setPetAiStockCodes(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_STOCK_CODES] = value }
    }

    suspend fun setFirstRunGuideDone(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_FIRST_RUN_GUIDE_DONE] = value }
    }

    suspend fun setPetHome(context: Context, x: Float, y: Float) {
        context.dataStore.edit {
            it[KEY_PET_HOME_X] = x
            it[KEY_PET_HOME_Y] = y
        }
    }

    suspend fun petHome(context: Context): Pair<Float, Float>? {
        val p = context.dataStore.data.first()
        val x = p[KEY_PET_HOME_X]; val y = p[KEY_PET_HOME_Y]
        return if (x != null && y != null) x to y else null
    }

    suspend fun petBigX(context: Context): Float? =
        context.dataStore.data.first()[KEY_PET_BIG_X]

    suspend fun setPetBigX(context: Context, ratio: Float) {
        context.dataStore.edit { it[KEY_PET_BIG_X] = ratio }
    }

    fun recentAppsFlow(context: Context): Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[KEY_RECENT_APPS]?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
    }

    suspend fun pushRecentApp(context: Context, packageName: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_RECENT_APPS]?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
            val updated = listOf(packageName) + current.filterNot { it == packageName }
            prefs[KEY_RECENT_APPS] = updated.joinToString(",")
        }
    }

    suspend fun taskbarClosed(context: Context): Map<String, Long> {
        val raw = context.dataStore.data.first()[KEY_TASKBAR_CLOSED] ?: return emptyMap()
        return raw.split(';').mapNotNull {
            val idx = it.indexOf('=')
            if (idx <= 0) null
            else it.substring(0, idx) to (it.substring(idx + 1).toLongOrNull() ?: return@mapNotNull null)
        }.toMap()
    }

    suspend fun setTaskbarClosed(context: Context, closed: Map<String, Long>) {
        context.dataStore.edit { it[KEY_TASKBAR_CLOSED] = closed.entries.joinToString(";") { e -> "${e.key}=${e.value}" } }
    }

    suspend fun setWallpaperFollowsCanvas(context: Context, value: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_WALLPAPER_FOLLOW] = value
        }
    }

    suspend fun setWallpaperSource(context: Context, value: WallpaperSource) {
        context.dataStore.edit { it[KEY_WALLPAPER_SOURCE] = value.key }
    }

    fun customWallpaperVersionFlow(context: Context): Flow<Int> =
        context.dataStore.data.map { it[KEY_CUSTOM_WALLPAPER_VERSION] ?: 0 }

    suspend fun bumpCustomWallpaperVersion(context: Context) {
        context.dataStore.edit { it[KEY_CUSTOM_WALLPAPER_VERSION] = (it[KEY_CUSTOM_WALLPAPER_VERSION] ?: 0) + 1 }
    }

    private fun customWallpaperFile(context: Context) = File(context.filesDir, "wallpaper_custom.jpg")

    fun saveCustomWallpaper(context: Context, uri: Uri): Boolean {
        return runCatching {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
            val maxDim = maxOf(bounds.outWidth, bounds.outHeight)
            // Largest power-of-two sample that keeps the longer side at or above 1080 px
            var sample = 1
            while (maxDim / (sample * 2) >= 1080) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return false
            val ok = runCatching {
                FileOutputStream(customWallpaperFile(context)).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)
                }
            }.isSuccess
            bitmap.recycle()
            ok
        }.getOrDefault(false)
    }

    fun loadCustomWallpaper(context: Context): Bitmap? {
        val file = customWallpaperFile(context)
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    fun readCustomWallpaperBytes(context: Context): ByteArray? {
        val file = customWallpaperFile(context)
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()
    }

    fun readBuiltinWallpaperBytes(context: Context): ByteArray? = runCatching {
        context.resources.openRawResource(R.drawable.wallpaper_ubuntu).readBytes()
    }.getOrNull()

    fun loadSystemWallpaper(context: Context): Bitmap? =
        runCatching { WallpaperManager.getInstance(context).drawable?.toBitmap() }.getOrNull()

    fun loadBuiltinWallpaper(context: Context): Bitmap? =
        runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.wallpaper_ubuntu) }.getOrNull()

    fun loadWallpaperPrimaryColor(context: Context): Int? = runCatching {
        WallpaperManager.getInstance(context)
            .getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            ?.primaryColor
            ?.toArgb()
    }.getOrNull()
}
