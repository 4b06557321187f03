/*
 * Lists the apps that have a launcher entry as AppInfo records sorted by label, and serves their
 * icons by package name and target size. getIcon tries IconPackProvider first, then a shared cache
 * keyed "package|size", and decodes and normalizes the icon on a miss. peekIcon reads the same two
 * sources without decoding, and preloadIcons fills the cache in the background so that later peeks
 * hit. toPinyin and initialOf compute the search text and section letter stored on each record.
 */
package com.talleto.launcher.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.github.promeg.pinyinhelper.Pinyin
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * 枚举可启动应用并缓存按需加载的图标。
 *
 * 图标缓存键：包名 + 请求边长（"包名|边长"），
 * 不同边长各缓存一份。
 */
object AppListProvider {

    /**
     * Shared by the IO preload coroutine and any caller of getIcon; nothing here removes entries,
     * so each package and size pair keeps its bitmap for the life of the process.
     */
    private val iconCache = ConcurrentHashMap<String, ImageBitmap>()

    fun loadApps(context: Context): List<AppInfo> {
        // A failure anywhere in the query or mapping yields an empty list, never a partial one.
        return runCatching {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val self = context.packageName
            pm.queryIntentActivities(intent, 0)
                .asSequence()
                .mapNotNull { ri ->
                    val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                    if (pkg == self) return@mapNotNull null   // 排除桌面自己
                    // loadLabel 异常时回退包名，本条仍保留
                    val label = runCatching { ri.loadLabel(pm).toString() }.getOrElse { pkg }
                    AppInfo(
                        packageName = pkg,
                        label = label,
                        pinyin = toPinyin(label),
                        initial = initialOf(label),
                    )
                }
                .distinctBy { it.packageName } // 同一包可能有多个启动入口
                .sortedWith { a, b -> Collator.getInstance(Locale.CHINA).compare(a.label, b.label) }
                .toList()
        }.getOrDefault(emptyList())
    }

    /** 同步取图标（已在缓存直接返回，否则当场解码并缓存 —— 调用方需放到 IO 线程）。 */
    fun getIcon(context: Context, packageName: String, targetPx: Int = 0): ImageBitmap? {
        // 图标包优先；命中则不走原图缓存
        IconPackProvider.packedIcon(context, packageName, targetPx)?.let { return it }
        // The size is part of the key, so one app requested at 48 and 96 px is decoded twice and
        // cached twice.
        val key = "$packageName|$targetPx"
        iconCache[key]?.let { return it }
        // An unknown package or a failed decode returns null and caches nothing, so the next call
        // tries again.
        return runCatching {
            val drawable = context.packageManager.getApplicationIcon(packageName)
            val bmp = scaledToTarget(drawable.toBitmap(), targetPx).asImageBitmap()
            iconCache[key] = bmp
            bmp
        }.getOrNull()
    }

    /** 把解码出的图标规整成目标正方形：非正方形先居中裁成正方形，再缩放到目标边长。 */
    private fun scaledToTarget(bmp: Bitmap, targetPx: Int): Bitmap {
        if (targetPx <= 0) return bmp   // 无目标尺寸：原样返回
        // For example, a 120x100 icon with target 96 gives side 100, is cropped at x offset 10 to
        // 100x100, then scaled to 96x96; a 96x96 icon is returned unchanged.
        val side = minOf(bmp.width, bmp.height)
        val square = if (side < bmp.width || side < bmp.height) {
            Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
        } else bmp
        return if (side == targetPx) square else Bitmap.createScaledBitmap(square, targetPx, targetPx, true)
    }

    /** 只读缓存：已缓存则返回，未命中返回 null，不做解码。 */
    fun peekIcon(packageName: String, targetPx: Int = 0): ImageBitmap? {
        if (packageName.isBlank()) return null
        // 与 getIcon 同源分流：图标包优先，其余看原图缓存；后台预热由 preloadIcons 负责
        return IconPackProvider.peekPackedIcon(packageName, targetPx) ?: iconCache["$packageName|$targetPx"]
    }

    /** 后台预解码应用图标，减少当场解码压力（按 targetPx 分档）。 */
    suspend fun preloadIcons(context: Context, apps: List<AppInfo>, targetPx: Int = 0) =
        withContext(Dispatchers.IO) {
            apps.forEachIndexed { i, a ->
                getIcon(context, a.packageName, targetPx)
                // Yields after every eighth icon (indices 7, 15, ...), so cancellation and other
                // coroutines get a turn between decodes.
                if (i % 8 == 7) yield()   // 可取消的礼让，避免长时间 IO 阻塞其他协程
            }
        }

    fun toPinyin(label: String): String {
        val sb = StringBuilder(label.length * 2)
        // Syllables are joined with no separator, and other characters, including digits and
        // spaces, are kept lowercased.
        for (c in label) {
            // Everything is lowercased, as the searches lowercase the query: "微信" becomes "weixin",
            // "Mail" becomes "mail".
            if (Pinyin.isChinese(c)) sb.append(Pinyin.toPinyin(c).lowercase(Locale.ROOT)) else sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }

    fun initialOf(label: String): String {
        // An empty label or a non-letter first character gives "#"; a Chinese first character
        // gives the first letter of its pinyin, so "微信" yields "W".
        val first = label.firstOrNull() ?: return "#"
        return when {
            Pinyin.isChinese(first) -> Pinyin.toPinyin(first).take(1).uppercase(Locale.ROOT)
            first.isLetter() -> first.toString().uppercase(Locale.ROOT)
            else -> "#"
        }
    }
}
