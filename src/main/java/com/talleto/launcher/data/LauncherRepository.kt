/*
 * Stores the launcher's settings in one Preferences DataStore and manages the custom wallpaper
 * image file. Every suspend setter opens its own edit transaction and writes either inline or
 * through a helper, so two separate setter calls never commit as one atomic change. Readers either
 * collect flows built over the store's data or take a one-shot snapshot with first(). Gesture
 * bindings and taskbar close times are kept as ';'-separated key=value text and parsed back into
 * maps here. Wallpaper bitmaps come from a downsampled JPEG in app storage, a bundled drawable or
 * WallpaperManager, and each wallpaper loader turns exceptions into null or false.
 */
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

object LauncherRepository {

    /**
     * Declared once inside the singleton so every method reaches the same DataStore for the
     * launcher_settings file; DataStore allows only one active instance per file within a process.
     */
    private val Context.dataStore by preferencesDataStore(name = "launcher_settings")

    /**
     * The quoted strings are the names under which values sit in the saved file. Renaming a Kotlin
     * property is harmless, but changing a quoted name leaves earlier saved values unreadable
     * under the new name.
     */
    internal val KEY_CENTER_X = floatPreferencesKey("viewport_center_x")
    internal val KEY_CENTER_Y = floatPreferencesKey("viewport_center_y")
    internal val KEY_SCALE = floatPreferencesKey("viewport_scale")
    internal val KEY_SHOW_GRID = booleanPreferencesKey("show_grid")
    internal val KEY_WALLPAPER_FOLLOW = booleanPreferencesKey("wallpaper_follow_canvas")
    internal val KEY_WALLPAPER_SOURCE = stringPreferencesKey("wallpaper_source")
    /**
     * The custom image is always written to the same file, so a path cannot show that the image
     * was replaced; this integer is the value that can change when it is.
     */
    internal val KEY_CUSTOM_WALLPAPER_VERSION = intPreferencesKey("custom_wallpaper_version")
    internal val KEY_SNAP_TO_GRID = booleanPreferencesKey("snap_to_grid")
    internal val KEY_SHOW_ALIGN_GUIDES = booleanPreferencesKey("show_align_guides")
    internal val KEY_ICON_MASK = stringPreferencesKey("icon_mask")
    internal val KEY_RECENT_APPS = stringPreferencesKey("recent_apps")
    /**
     * Holds ';'-joined name=number pairs, which taskbarClosed parses into a map of Longs.
     */
    internal val KEY_TASKBAR_CLOSED = stringPreferencesKey("taskbar_closed")
    internal val KEY_DOUBLE_TAP_LOCK = booleanPreferencesKey("double_tap_lock")
    internal val KEY_DOUBLE_TAP_HOME = booleanPreferencesKey("double_tap_home")
    internal val KEY_NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
    internal val KEY_SUPPRESS_HEADS_UP = booleanPreferencesKey("suppress_heads_up")
    internal val KEY_BUBBLE_OFF_APPS = stringPreferencesKey("bubble_off_apps")
    internal val KEY_PULL_DOWN_NOTIFICATIONS = booleanPreferencesKey("pull_down_notifications")
    /**
     * Holds ';'-joined slot=value pairs; parseGestureBindings and serializeGestureBindings convert
     * it to and from a map.
     */
    internal val KEY_GESTURE_BINDINGS = stringPreferencesKey("gesture_bindings")
    internal val KEY_GESTURE_NAV_GLOBAL_ENABLED = booleanPreferencesKey("gesture_nav_global_enabled")
    internal val KEY_ICON_PACK = stringPreferencesKey("icon_pack")
    internal val KEY_HIDE_STATUS_BAR = booleanPreferencesKey("hide_status_bar")
    internal val KEY_ACTIVE_SKIN_ID = stringPreferencesKey("active_skin_id")
    internal val KEY_PET_ENABLED = booleanPreferencesKey("pet_enabled")
    internal val KEY_PET_ACTIVITY = intPreferencesKey("pet_activity")
    internal val KEY_PET_SKIN = stringPreferencesKey("pet_skin")
    internal val KEY_PET_HOME_X = floatPreferencesKey("pet_home_x")
    internal val KEY_PET_HOME_Y = floatPreferencesKey("pet_home_y")
    internal val KEY_PET_BIG_X = floatPreferencesKey("pet_big_x")
    internal val KEY_PET_AI_ENABLED = booleanPreferencesKey("pet_ai_enabled")
    internal val KEY_PET_AI_PROVIDER = stringPreferencesKey("pet_ai_provider")
    internal val KEY_PET_AI_URL = stringPreferencesKey("pet_ai_url")
    internal val KEY_PET_AI_MODEL = stringPreferencesKey("pet_ai_model")
    internal val KEY_PET_AI_KEY = stringPreferencesKey("pet_ai_key")
    internal val KEY_PET_AI_PET_NAME = stringPreferencesKey("pet_ai_pet_name")
    internal val KEY_PET_AI_OWNER_TITLE = stringPreferencesKey("pet_ai_owner_title")
    internal val KEY_PET_AI_OWNER_INTRO = stringPreferencesKey("pet_ai_owner_intro")
    internal val KEY_PET_AI_XIAOZHI = booleanPreferencesKey("pet_ai_xiaozhi")
    internal val KEY_PET_AI_XIAOZHI_URL = stringPreferencesKey("pet_ai_xiaozhi_url")
    internal val KEY_PET_AI_XIAOZHI_OTA = stringPreferencesKey("pet_ai_xiaozhi_ota")
    internal val KEY_PET_AI_MCP_ENDPOINT = stringPreferencesKey("pet_ai_mcp_endpoint")
    internal val KEY_PET_AI_XIAOZHI_SOUND = booleanPreferencesKey("pet_ai_xiaozhi_sound")
    internal val KEY_PET_AI_XIAOZHI_CHAT_SOUND = booleanPreferencesKey("pet_ai_xiaozhi_chat_sound")
    internal val KEY_PET_AI_XIAOZHI_NEWS_SOUND = booleanPreferencesKey("pet_ai_xiaozhi_news_sound")
    internal val KEY_PET_AI_NEWS_ENABLED = booleanPreferencesKey("pet_ai_news_enabled")
    internal val KEY_PET_AI_INTERESTS = stringPreferencesKey("pet_ai_interests")
    internal val KEY_PET_AI_STOCK_CODES = stringPreferencesKey("pet_ai_stock_codes")

    internal val KEY_FIRST_RUN_GUIDE_DONE = booleanPreferencesKey("first_run_guide_done")

    /** Emits null until a whole viewport has been saved. */
    fun viewportFlow(context: Context): Flow<ViewportState?> = ViewportFlow(context.dataStore.data)

    suspend fun saveViewport(context: Context, viewport: ViewportState) {
        // The whole viewport is written inside one edit, so its fields commit together.
        context.dataStore.edit { saveViewportEdit(it, viewport) }
    }

    fun settingsFlow(context: Context): Flow<LauncherSettings> = SettingsFlow(context.dataStore.data)

    /**
     * Splits on ';' and then on the first '=' only, so a value may contain '=' but a slot name
     * cannot. Entries with no '=' or with an empty slot name are dropped, a later duplicate slot
     * overwrites an earlier one, and null or blank input gives an empty map. For example,
     * "up=home;junk;=x;down=" gives {up=home, down=""}.
     */
    internal fun parseGestureBindings(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split(';').mapNotNull {
            val idx = it.indexOf('=')
            if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
        }.toMap()
    }

    /**
     * Blank slot names are removed before the entries are joined with ';'. For the text to parse
     * back into the same map, slot names must contain neither ';' nor '=', and values must not
     * contain ';'.
     */
    internal fun serializeGestureBindings(bindings: Map<String, String>): String =
        bindings.entries.filter { it.key.isNotBlank() }
            .joinToString(";", transform = serializeGestureBinding)

    suspend fun setShowGrid(context: Context, value: Boolean) {
        context.dataStore.edit { it.applyShowGrid(value) }
    }

    suspend fun setSnapToGrid(context: Context, value: Boolean) {
        context.dataStore.edit { it.applySnapToGrid(value) }
    }

    suspend fun setShowAlignGuides(context: Context, value: Boolean) {
        context.dataStore.edit { it.applyShowAlignGuides(value) }
    }

    suspend fun setIconMask(context: Context, value: String) {
        context.dataStore.edit { it.setIconMaskEdit(value) }
    }

    suspend fun setDoubleTapLock(context: Context, value: Boolean) {
        context.dataStore.edit { it.setDoubleTapLockEdit(value) }
    }

    suspend fun setDoubleTapHome(context: Context, value: Boolean) {
        context.dataStore.edit { setDoubleTapHomeEdit(it, value) }
    }

    suspend fun setNotificationsEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it.setNotificationsEnabledEdit(value) }
    }

    suspend fun setSuppressHeadsUp(context: Context, value: Boolean) {
        context.dataStore.edit { it.applySuppressHeadsUp(value) }
    }

    suspend fun setBubbleAppOff(context: Context, packageName: String, off: Boolean) {
        context.dataStore.edit { setBubbleAppOffEdit(it, off, packageName) }
    }

    suspend fun setPullDownNotifications(context: Context, value: Boolean) {
        context.dataStore.edit { it.applyPullDownNotifications(value) }
    }

    suspend fun setGestureBinding(context: Context, slot: String, value: String) {
        // The read, change and write all happen inside one edit. DataStore runs edits one after
        // another, so two concurrent setGestureBinding calls cannot overwrite each other's slot.
        context.dataStore.edit { prefs ->
            val map = parseGestureBindings(prefs[KEY_GESTURE_BINDINGS]).toMutableMap()
            // A blank value clears the slot instead of storing an empty binding.
            if (value.isBlank()) map.remove(slot) else map[slot] = value
            prefs[KEY_GESTURE_BINDINGS] = serializeGestureBindings(map)
        }
    }

    suspend fun setGestureNavGlobalEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it.setGestureNavGlobalEnabledEdit(value) }
    }

    suspend fun setIconPack(context: Context, value: String) {
        context.dataStore.edit { it.setIconPackEdit(value) }
    }

    suspend fun setHideStatusBar(context: Context, value: Boolean) {
        context.dataStore.edit { it.setHideStatusBarEdit(value) }
    }

    suspend fun setActiveSkinId(context: Context, value: String) {
        context.dataStore.edit { setActiveSkinIdEdit(it, value) }
    }

    suspend fun setPetEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it.applyPetEnabled(value) }
    }

    suspend fun setPetActivity(context: Context, value: Int) {
        context.dataStore.edit { it.setPetActivityEdit(value) }
    }

    suspend fun setPetSkin(context: Context, value: String) {
        context.dataStore.edit { it.applyPetSkin(value) }
    }

    suspend fun setPetAiEnabled(context: Context, value: Boolean) {
        context.dataStore.edit { it.setPetAiEnabledEdit(value) }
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
        context.dataStore.edit { it.setPetAiKeyEdit(value) }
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
        context.dataStore.edit { it.applyPetAiXiaozhiUrl(value) }
    }

    suspend fun setPetAiXiaozhiOta(context: Context, value: String) {
        context.dataStore.edit { it.applyPetAiXiaozhiOta(value) }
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
        context.dataStore.edit { it.setPetAiInterestsEdit(value) }
    }

    suspend fun setPetAiStockCodes(context: Context, value: String) {
        context.dataStore.edit { it[KEY_PET_AI_STOCK_CODES] = value }
    }

    suspend fun setFirstRunGuideDone(context: Context, value: Boolean) {
        context.dataStore.edit { it.setFirstRunGuideDoneEdit(value) }
    }

    suspend fun setPetHome(context: Context, x: Float, y: Float) {
        // Runs as a single edit, so whatever applyPetHome writes commits together.
        context.dataStore.edit { it.applyPetHome(x, y) }
    }

    /**
     * Reads one snapshot of the store and does not keep observing it.
     */
    suspend fun petHome(context: Context): Pair<Float, Float>? {
        val p = context.dataStore.data.first()
        val x = p[KEY_PET_HOME_X]; val y = p[KEY_PET_HOME_Y]
        // Returns a position only when both coordinates are stored; a lone x or y counts as no
        // saved home.
        return if (x != null && y != null) x to y else null
    }

    /**
     * Returns null until a value has been stored under KEY_PET_BIG_X.
     */
    suspend fun petBigX(context: Context): Float? =
        context.dataStore.data.first()[KEY_PET_BIG_X]

    suspend fun setPetBigX(context: Context, ratio: Float) {
        context.dataStore.edit { it.applyPetBigX(ratio) }
    }

    /** 桌面上（含文件夹与 Dock 栏）是否放着通讯录组件；没有时不读联系人。 */
    fun isContactsWidgetEnabled(context: Context): Boolean {
        val layout = LayoutRepository.loadLayout(context)
        // The check recurses through children, so a contacts widget nested at any depth, for
        // example inside a folder, counts.
        fun has(w: WidgetData): Boolean = w.type == WidgetType.CONTACTS || w.children.any(::has)
        // Looks at top-level canvas widgets and at every item of every dock bar.
        return layout.widgets.any(::has) || layout.dockBars.any { bar -> bar.items.any(::has) }
    }

    fun recentAppsFlow(context: Context): Flow<List<String>> = RecentAppsFlow(context.dataStore.data)

    suspend fun pushRecentApp(context: Context, packageName: String) {
        context.dataStore.edit { pushRecentAppEdit(it, packageName) }
    }

    suspend fun taskbarClosed(context: Context): Map<String, Long> {
        // A missing key gives an empty map.
        val raw = context.dataStore.data.first()[KEY_TASKBAR_CLOSED] ?: return emptyMap()
        // Entries without '=', with an empty name, or with a number that does not parse as a Long
        // are skipped. For example, "a=1700;b=x;=5" gives {a=1700}, and a later duplicate name
        // overwrites an earlier one.
        return raw.split(';').mapNotNull {
            val idx = it.indexOf('=')
            if (idx <= 0) null
            else it.substring(0, idx) to (it.substring(idx + 1).toLongOrNull() ?: return@mapNotNull null)
        }.toMap()
    }

    suspend fun setTaskbarClosed(context: Context, closed: Map<String, Long>) {
        context.dataStore.edit { it.setTaskbarClosed(closed) }
    }

    suspend fun setWallpaperFollowsCanvas(context: Context, value: Boolean) {
        context.dataStore.edit { it.setWallpaperFollowsCanvas(value) }
    }

    suspend fun setWallpaperSource(context: Context, value: WallpaperSource) {
        context.dataStore.edit { it.setWallpaperSource(value) }
    }

    fun customWallpaperVersionFlow(context: Context): Flow<Int> =
        CustomWallpaperVersionFlow(context.dataStore.data)

    suspend fun bumpCustomWallpaperVersion(context: Context) {
        context.dataStore.edit { bumpCustomWallpaperVersionEdit(it) }
    }

    /**
     * There is one fixed file, so each successful save replaces the previous custom image.
     */
    private fun customWallpaperFile(context: Context) = File(context.filesDir, "wallpaper_custom.jpg")

    /**
     * Returns true only if the image is decoded and written without an exception. Any exception,
     * an unreadable uri, or a stream that decodes to nothing gives false. The early returns leave
     * the whole function, because runCatching is inline.
     */
    fun saveCustomWallpaper(context: Context, uri: Uri): Boolean {
        return runCatching {
            val resolver = context.contentResolver
            // The first pass reads only the image dimensions and allocates no pixel memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // The dimensions stay non-positive when the stream could not be opened or is not a
            // decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
            val maxDim = maxOf(bounds.outWidth, bounds.outHeight)
            // Largest power-of-two sample that keeps the longer side at or above 1080 px
            var sample = 1
            // Worked example: for a 4000x3000 image, maxDim is 4000. 4000/2 = 2000 is at least
            // 1080, so sample becomes 2. 4000/4 = 1000 is below 1080, so the loop stops and the
            // image decodes at 2000x1500. An image whose longer side is under 2160 keeps sample 1.
            while (maxDim / (sample * 2) >= 1080) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // The stream is opened a second time because the bounds pass has already consumed the
            // first one.
            val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return false
            // The write has its own runCatching so the bitmap is still recycled when writing
            // throws. ok is true when neither opening the file nor compress threw.
            val ok = runCatching {
                FileOutputStream(customWallpaperFile(context)).use {
                    // Saved as JPEG at quality 88, whatever the format of the source image.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)
                }
            }.isSuccess
            bitmap.recycle()
            ok
        }.getOrDefault(false)
    }

    fun loadCustomWallpaper(context: Context): Bitmap? {
        val file = customWallpaperFile(context)
        // Returns null when no custom image has been saved yet. decodeFile can also return null
        // for a damaged file.
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    fun readCustomWallpaperBytes(context: Context): ByteArray? {
        val file = customWallpaperFile(context)
        if (!file.exists()) return null
        // Returns the JPEG bytes as stored on disk, without decoding them; a failed read gives
        // null.
        return runCatching { file.readBytes() }.getOrNull()
    }

    fun readBuiltinWallpaperBytes(context: Context): ByteArray? = runCatching {
        // Reads the bundled drawable's encoded bytes as raw data, so no bitmap is decoded.
        context.resources.openRawResource(R.drawable.wallpaper_ubuntu).readBytes()
    }.getOrNull()

    fun loadSystemWallpaper(context: Context): Bitmap? =
        runCatching { WallpaperManager.getInstance(context).drawable?.toBitmap() }.getOrNull()

    fun loadBuiltinWallpaper(context: Context): Bitmap? =
        runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.wallpaper_ubuntu) }.getOrNull()

    /**
     * Takes the system wallpaper's primary color as an ARGB Int; the result is null when the
     * platform reports no colors or the call throws.
     */
    fun loadWallpaperPrimaryColor(context: Context): Int? = runCatching {
        WallpaperManager.getInstance(context)
            .getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            ?.primaryColor
            ?.toArgb()
    }.getOrNull()
}
