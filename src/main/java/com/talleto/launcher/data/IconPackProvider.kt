/*
 * Lists installed icon packs and serves replacement app icons from the currently active one.
 * listPacks finds packs through the theme intent actions and, only when none match, scans
 * installed packages for an appfilter resource. packedIcon reads activePack and maps the app's
 * package to a drawable name through loadMapping, which parses a pack's appfilter once and caches
 * it. It then loads the drawable, can crop and scale it, and stores the result in an LRU cache
 * keyed by pack, package and size. peekPackedIcon only reads that cache. applyActivePack empties
 * the image cache before switching packs, but parsed mappings are kept.
 */
package com.talleto.launcher.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.util.LruCache
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import org.xmlpull.v1.XmlPullParser

/**
 * 图标包提供者。
 *
 * 设计要点：
 * 1. 图标包内容完全通过 Resources 读取（appfilter 映射 + drawable 资源）。
 * 2. Bitmap → ImageBitmap 返回给 Compose。
 * 3. 未命中返回 null，由调用方 fallback 到系统图标；调用方可传 targetPx（裁成居中正方形
 *    后缩放）。
 */
object IconPackProvider {

    /**
     * Actions are queried in this order, and a package found by an earlier action keeps the label
     * and icon from that match, because later duplicates are skipped.
     */
    private val THEME_ACTIONS = listOf(
        "org.adw.launcher.THEMES",
        "com.gau.go.launcherex.theme",
        "com.fede.launcher.THEME_ICONPACK_DEFAULT",
        "com.novalauncher.THEME"
    )

    /** 当前启用的图标包 applicationId；"" = 系统默认（不美化）。 */
    var activePack by mutableStateOf("")

    /**
     * Maps a pack id to its parsed appfilter. It is only touched inside the synchronized
     * loadMapping, and its entries are never removed.
     */
    private val mappingCache = HashMap<String, Map<String, String>>()
    // 有界 LRU 图片缓存，键为 "pack|packageName|targetPx"。
    private val bitmapCache = LruCache<String, ImageBitmap>(256)

    /**
     * 扫描已安装图标包：先按主题 action 查找，找不到时再扫描含 appfilter 资源的已安装包。
     * 任何异常都返回空列表。
     */
    fun listPacks(context: Context): List<IconPackInfo> {
        return runCatching {
            val pm = context.packageManager
            // LinkedHashMap keeps packages in discovery order and holds one entry per package.
            val result = LinkedHashMap<String, IconPackInfo>()

            for (action in THEME_ACTIONS) {
                for (ri in pm.queryIntentActivities(Intent(action), 0)) {
                    val pkg = ri.activityInfo?.packageName ?: continue
                    if (pkg == context.packageName) continue
                    if (result.containsKey(pkg)) continue
                    // If a label cannot be loaded, the package name is used, so a pack is still
                    // listed; a failed icon becomes null.
                    val label = runCatching { ri.loadLabel(pm).toString() }.getOrDefault(pkg)
                    val icon = runCatching {
                        ri.loadIcon(pm)?.toBitmap()?.asImageBitmap()
                    }.getOrNull()
                    result[pkg] = IconPackInfo(pkg, label, icon)
                }
            }

            // The slower scan of every installed package runs only when no theme action matched
            // anything.
            if (result.isEmpty()) {
                val installed = runCatching { pm.getInstalledPackages(PackageManager.GET_META_DATA) }
                    .getOrDefault(emptyList())
                for (info in installed) {
                    val pkg = info.packageName ?: continue
                    if (pkg == context.packageName) continue
                    if (result.containsKey(pkg)) continue
                    // An exception here skips only this package, and return@runCatching skips
                    // packages that have no appfilter.
                    runCatching {
                        val resources = pm.getResourcesForApplication(pkg)
                        val hasXml = resources.getIdentifier("appfilter", "xml", pkg) != 0 ||
                            resources.getIdentifier("appfilter", "raw", pkg) != 0
                        if (!hasXml) return@runCatching
                        val appInfo = info.applicationInfo ?: return@runCatching
                        val label = runCatching {
                            pm.getApplicationLabel(appInfo).toString()
                        }.getOrDefault(pkg)
                        val icon = runCatching {
                            pm.getApplicationIcon(appInfo)
                                .toBitmap().asImageBitmap()
                        }.getOrNull()
                        result[pkg] = IconPackInfo(pkg, label, icon)
                    }
                }
            }

            result.values.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * 解析一个图标包的 appfilter → (图标包的 drawable 资源名) 映射。
     * 键含：① "pkg|cls"（精确）② "pkg"（首条生效）。
     */
    @Synchronized
    private fun loadMapping(context: Context, packPkg: String): Map<String, String> {
        // A pack whose parsing failed is cached as an empty map, so it is not parsed again.
        mappingCache[packPkg]?.let { return it }
        val map = HashMap<String, String>()
        runCatching {
            val res = context.packageManager.getResourcesForApplication(packPkg)
            // A compiled xml appfilter is preferred, and the raw one is used only when no xml
            // resource exists.
            val xmlId = res.getIdentifier("appfilter", "xml", packPkg)
                .takeIf { it != 0 }
                ?: res.getIdentifier("appfilter", "raw", packPkg)
            if (xmlId != 0) {
                // A raw appfilter is plain XML text, which only a pull parser over its stream reads.
                val raw = if (res.getResourceTypeName(xmlId) == "raw") res.openRawResource(xmlId) else null
                val xml = raw?.let { Xml.newPullParser().apply { setInput(it, null) } } ?: res.getXml(xmlId)
                try {
                var ev = xml.next()
                while (ev != XmlPullParser.END_DOCUMENT) {
                    if (ev == XmlPullParser.START_TAG && xml.name == "item") {
                        val comp = xml.getAttributeValue(null, "component") ?: ""
                        val draw = xml.getAttributeValue(null, "drawable")
                        if (draw != null) {
                            // For component "ComponentInfo{a.b/a.b.Main}", inner is
                            // "a.b/a.b.Main", the class key is "a.b|a.b.Main" and the package key
                            // is "a.b". A value without braces is used whole.
                            val inner = comp.substringAfter('{').substringBefore('}')
                            if (inner.isNotBlank()) {
                                val block = inner.replace('/', '|')
                                // For each key the first matching item wins, so later items for
                                // the same package or component are ignored.
                                if (!map.containsKey(block)) map[block] = draw
                                val pkg = inner.substringBefore('/')
                                if (!map.containsKey(pkg)) map[pkg] = draw
                            }
                        }
                    }
                    ev = xml.next()
                }
                } finally {
                    (xml as? XmlResourceParser)?.close()
                    raw?.close()
                }
            }
        }
        // The map is stored even when empty or partial, because parse errors are swallowed by
        // runCatching.
        mappingCache[packPkg] = map
        return map
    }

    /** 同步读缓存（不命中 null），供列表项首帧读取。 */
    fun peekPackedIcon(packageName: String, targetPx: Int = 0): ImageBitmap? {
        // activePack is read once so the cache key and the early return use the same pack.
        val pack = activePack
        if (pack.isBlank()) return null
        // The key format must match packedIcon exactly; targetPx 0 and each size have separate
        // entries.
        return bitmapCache["$pack|$packageName|$targetPx"]
    }

    /**
     * 取 packageName 在当前选中图标包下的图标。
     * 以 packageName 查 appfilter 映射，按映射到的 drawable 名加载资源。
     */
    fun packedIcon(context: Context, packageName: String, targetPx: Int = 0): ImageBitmap? {
        val pack = activePack
        if (pack.isBlank()) return null
        val key = "$pack|$packageName|$targetPx"
        bitmapCache[key]?.let { return it }

        val result = runCatching {
            val map = loadMapping(context, pack)
            // Only the package-level key is looked up, so "pkg|cls" entries play no part in this
            // lookup.
            val appName = map[packageName] ?: return@runCatching null

            val pm = context.packageManager
            val res = pm.getResourcesForApplication(pack)

            val resId = res.getIdentifier(appName, "drawable", pack)
            if (resId == 0) return@runCatching null

            // The drawable is rasterized at its intrinsic size before any cropping.
            val raw = res.getDrawable(resId, null).toBitmap()

            // 居中正方形裁剪 + 缩放到目标像素。
            val cropped = if (targetPx > 0) {
                // For a 120x96 bitmap with targetPx 48, side is 96, the crop starts at x 12 and y
                // 0, and the 96x96 square is scaled down to 48x48.
                val side = minOf(raw.width, raw.height)
                val sq = if (side < raw.width || side < raw.height) {
                    Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
                } else raw
                if (side != targetPx) {
                    Bitmap.createScaledBitmap(sq, targetPx, targetPx, true)
                } else sq
            } else raw
            cropped.asImageBitmap()
        }.getOrNull()

        // Misses and failures are not cached, so they are looked up again on the next call.
        if (result != null) bitmapCache.put(key, result)
        return result
    }

    fun applyActivePack(pkg: String) {
        // The cache is emptied before activePack changes, so readers of the new pack find no
        // images from the old one.
        synchronized(bitmapCache) { bitmapCache.evictAll() }  // 换包 → 清图片缓存；mappingCache 不清
        activePack = pkg
    }
}
