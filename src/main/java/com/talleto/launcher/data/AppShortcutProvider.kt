/*
 * Reads another app's launcher shortcuts through LauncherApps and starts them by id, and
 * separately parses the shortcut XML that the package's launcher activities name in their
 * "android.app.shortcuts" meta-data. query feeds cachedIcon, which picks one shortcut by id,
 * converts its icon through loadIcon and stores hits in a process-wide map keyed by package and
 * id. cachedIconOrNull reads only that map. Errors are caught with runCatching and come back as
 * false, null or an empty list.
 */
package com.talleto.launcher.data

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.net.Uri
import android.os.Process
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用快捷方式读取：通过 LauncherApps 查询动态/固定/manifest 快捷方式，
 * 另可直接解析 manifest <shortcuts>。
 * 全程容错——任何拿不到的字段都跳过，失败时返回空结果。
 */
object AppShortcutProvider {

    /** 是否拥有 shortcut host 权限 */
    @Suppress("DEPRECATION")
    fun hasHostPermission(context: Context): Boolean = runCatching {
        (context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps)
            .hasShortcutHostPermission()
    }.getOrElse { false }

    /**
     * 查 [packageName] 的动态/固定/manifest 快捷方式，只保留启用的，按 id 去重、按 rank 排序。
     * 出错时整体 runCatching 返回空列表。
     */
    fun query(context: Context, packageName: String): List<ShortcutInfo> = runCatching {
        val launcherApps = context.getSystemService(
            Context.LAUNCHER_APPS_SERVICE
        ) as LauncherApps

        @Suppress("DEPRECATION")
        val query = LauncherApps.ShortcutQuery().apply {
            // Dynamic, pinned and manifest shortcuts are all requested at once, so the distinctBy
            // below keeps only the first entry for any repeated id.
            setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
                    LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
            )
            setPackage(packageName)
        }

        // Results come only from the caller's own user profile, and a null result becomes an empty
        // list. Disabled entries are filtered before deduplication, so a disabled copy cannot hide
        // an enabled one with the same id. Ranks 2, 0, 1 come out as 0, 1, 2.
        launcherApps.getShortcuts(query, Process.myUserHandle())
            ?.filter { it.isEnabled }
            ?.distinctBy { it.id }
            ?.sortedBy { it.rank }
            ?: emptyList()
    }.getOrElse { emptyList() }

    /** 把 shortcut 的图标转成 ImageBitmap；failure 返回 null。 */
    fun loadIcon(context: Context, shortcut: ShortcutInfo): ImageBitmap? = runCatching {
        val launcherApps = context.getSystemService(
            Context.LAUNCHER_APPS_SERVICE
        ) as LauncherApps
        // The screen's densityDpi is passed so that the system returns the drawable sized for this
        // display before it is rasterised.
        val density = context.resources.displayMetrics.densityDpi
        @Suppress("DEPRECATION")
        launcherApps.getShortcutIconDrawable(shortcut, density)
            ?.toBitmap()
            ?.asImageBitmap()
    }.getOrNull()

    /**
     * 按 (package, shortcutId) 从 [query] 结果里取图标并缓存。
     */
    private val iconCache = ConcurrentHashMap<String, ImageBitmap>()

    /**
     * The key joins package and id with '|', so package "a.b" and id "new" give "a.b|new". On a
     * miss this runs a full query for the package, so every uncached call costs one LauncherApps
     * lookup. An icon that could not be found is looked up again on the next call.
     */
    fun cachedIcon(context: Context, packageName: String, shortcutId: String): ImageBitmap? {
        val key = "$packageName|$shortcutId"
        if (iconCache.containsKey(key)) return iconCache[key]
        val icon = query(context, packageName).firstOrNull { it.id == shortcutId }
            ?.let { loadIcon(context, it) }
        // ConcurrentHashMap 不接受 null 值，取不到的图标不缓存
        if (icon != null) iconCache[key] = icon
        return icon
    }

    /** 不触发系统取数的缓存查询；无缓存返回 null。 */
    fun cachedIconOrNull(packageName: String, shortcutId: String): ImageBitmap? =
        iconCache["$packageName|$shortcutId"]

    /**
     * 触发一个快捷方式。
     * 返回 true 表示 start 调用本身没抛异常；失败（app 被卸、shortcut 被删等）返回 false。
     */
    @Suppress("DEPRECATION")
    fun start(context: Context, packageName: String, shortcutId: String): Boolean = runCatching {
        val launcherApps = context.getSystemService(
            Context.LAUNCHER_APPS_SERVICE
        ) as LauncherApps
        // The two nulls are the source bounds and the activity options, so the shortcut opens with
        // default placement and animation.
        launcherApps.startShortcut(
            packageName, shortcutId, null, null, Process.myUserHandle(),
        )
        true
    }.getOrElse { false }

    // ---------- Manifest shortcuts ----------
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /**
     * 解析包的 manifest `<shortcuts>`。标签用静态资源；图标尽力（拿不到就 null）。
     */
    fun queryManifestShortcuts(context: Context, packageName: String): List<ManifestShortcut> {
        // Each launcher activity of the package that carries the shortcuts meta-data is parsed
        // into one shared list, and distinctBy keeps the first entry for each id. A failure
        // outside parseShortcutXml, such as an unknown package, turns the whole result into an
        // empty list.
        return runCatching {
            val pm = context.packageManager
            val launchers = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(packageName),
                PackageManager.GET_META_DATA,
            )
            buildList<ManifestShortcut> {
                for (act in launchers) {
                    // Missing meta-data and a missing key both yield 0, which means the activity
                    // declares no shortcuts.
                    val xmlRes = act.activityInfo.metaData?.getInt("android.app.shortcuts", 0)
                        ?: 0
                    if (xmlRes == 0) continue
                    val res = pm.getResourcesForApplication(packageName)
                    parseShortcutXml(res, xmlRes, packageName, into = this)
                }
            }.distinctBy { it.id }
        }.getOrElse { emptyList() }
    }

    /**
     * 解析一个 shortcuts.xml。极度简化——只处理 <shortcut> 的 id / 标签 / icon
     * 以及其中的 <intent>；既无 targetClass 也无 action 的条目跳过。嵌套 categories 忽略。
     */
    private fun parseShortcutXml(
        res: Resources,
        xmlRes: Int,
        packageName: String,
        into: MutableList<ManifestShortcut>,
    ) {
        // Errors are caught per XML file. Shortcuts already added to into before a failure stay
        // there, and other activities are still parsed.
        runCatching {
            val parser = res.getXml(xmlRes)
            try {
            var curId: String? = null
            var curEnabled = true
            var curShort: String? = null
            var curLong: String? = null
            var curIcon: ImageBitmap? = null
            var curAction: String? = null
            var curTargetClass: String? = null
            var curTargetPackage: String? = null
            var curData: String? = null
            var curDataMime: String? = null

            // Builds one entry from the current state. It is skipped when there is no id, or when
            // there is neither an action nor a target class. The action falls back to ACTION_MAIN,
            // and the label falls back from short to long to the id.
            fun flush() {
                val id = curId ?: return
                val action = curAction
                val targetClass = curTargetClass
                if (targetClass == null && action == null) return
                val data = curData
                val mime = curDataMime
                val intent = Intent(action ?: Intent.ACTION_MAIN).apply {
                    // When the intent has no targetPackage, the component is resolved inside the
                    // package being parsed.
                    if (targetClass != null) setClassName(curTargetPackage ?: packageName, targetClass)
                    // Data and type are set together because Intent.setData clears the type and
                    // setType clears the data.
                    if (data != null && mime != null) setDataAndType(Uri.parse(data), mime)
                    else if (data != null) this.data = Uri.parse(data)
                    else if (mime != null) type = mime
                }
                into += ManifestShortcut(
                    id = id,
                    label = curShort ?: curLong ?: id,
                    icon = curIcon,
                    intent = intent,
                )
            }

            // next() moves to the following event, and eventType then reports that same event. The
            // opening START_DOCUMENT is passed over before the first check.
            while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    org.xmlpull.v1.XmlPullParser.START_TAG -> when (parser.name) {
                        "shortcut" -> {
                            curId = parser.getAttributeValue(ANDROID_NS, "shortcutId")
                            // A shortcut without an enabled attribute counts as enabled.
                            curEnabled = parser.getAttributeBooleanValue(ANDROID_NS, "enabled", true)
                            curShort = labelAttr(parser, res, "shortcutShortLabel")
                            curLong = labelAttr(parser, res, "shortcutLongLabel")
                            val iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0)
                            // An icon that fails to load leaves the shortcut with a null icon
                            // rather than dropping it.
                            curIcon = if (iconRes != 0) runCatching {
                                @Suppress("DEPRECATION")
                                res.getDrawable(iconRes, null).toBitmap().asImageBitmap()
                            }.getOrNull() else null
                            // reset intent
                            curAction = null; curTargetClass = null;
                            curTargetPackage = null; curData = null; curDataMime = null
                        }
                        "intent" -> {
                            // Each <intent> overwrites all five fields, with absent attributes
                            // becoming null, so only the last intent inside a shortcut is used.
                            curAction = parser.getAttributeValue(ANDROID_NS, "action")
                            curTargetPackage = parser.getAttributeValue(ANDROID_NS, "targetPackage")
                            curTargetClass = parser.getAttributeValue(ANDROID_NS, "targetClass")
                            curData = parser.getAttributeValue(ANDROID_NS, "data")
                            curDataMime = parser.getAttributeValue(ANDROID_NS, "mimeType")
                        }
                    }
                    // Disabled shortcuts are dropped here. The intent fields are left as they are
                    // and are cleared at the next <shortcut> start tag.
                    org.xmlpull.v1.XmlPullParser.END_TAG -> if (parser.name == "shortcut") {
                        if (curEnabled) flush()
                        curId = null; curEnabled = true
                        curShort = null; curLong = null; curIcon = null
                    }
                }
            }
            } finally {
                // Closing in finally releases the parser even when parsing throws. runCatching
                // then absorbs the error.
                parser.close()
            }
        }
    }

    /**
     * A resource reference is resolved through the package's resources, and the raw attribute
     * value is used if that lookup fails. A literal empty string becomes null, so flush falls
     * through to the next label choice.
     */
    private fun labelAttr(
        parser: XmlResourceParser,
        res: Resources,
        attr: String,
    ): String? {
        val resId = parser.getAttributeResourceValue(ANDROID_NS, attr, 0)
        return if (resId != 0) {
            runCatching { res.getString(resId) }.getOrNull()
                ?: parser.getAttributeValue(ANDROID_NS, attr)
        } else {
            parser.getAttributeValue(ANDROID_NS, attr)?.ifEmpty { null }
        }
    }
}
