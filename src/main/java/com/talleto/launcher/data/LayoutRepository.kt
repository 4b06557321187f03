/*
 * Persists the canvas layout and a recycle bin as JSON files in the app's private files directory,
 * and keeps widget images as files in a private subfolder behind a shared in-memory bitmap cache.
 * Layout loading falls back to an empty layout when the file is missing or unreadable, and save
 * errors are swallowed. Images are added by saveWidgetImage (downsampled and re-encoded as JPEG)
 * or saveWidgetImageFile (raw bytes), read by loadWidgetImage, which fills the cache, and removed
 * by deleteWidgetImage. Writers and the deleter evict the cached bitmap first, so the next read
 * reloads from disk.
 */
package com.talleto.launcher.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LayoutRepository {
    /**
     * Imported layouts whose version is above this value are rejected by parseImportedLayout.
     */
    const val LAYOUT_VERSION = 2

    /**
     * Holds bitmaps up to an eighth of the heap, counted by byte size; every access is wrapped in
     * synchronized on this instance.
     */
    private val imageCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private fun layoutFile(context: Context): File =
        File(context.filesDir, "canvas_layout.json")

    private fun imageDir(context: Context): File =
        File(context.filesDir, "widget_images").also { if (!it.exists()) it.mkdirs() }

    fun loadLayout(context: Context): CanvasLayout {
        val file = layoutFile(context)
        // A first run with no saved file yields an empty layout stamped with the current version.
        if (!file.exists()) return CanvasLayout(LAYOUT_VERSION, emptyList())
        return runCatching { parseLayout(file.readText()) }
            .getOrElse { CanvasLayout(LAYOUT_VERSION, emptyList()) }
    }

    fun saveLayout(context: Context, layout: CanvasLayout) {
        // Failures are silently dropped, so the caller cannot tell whether the layout was written.
        runCatching { layoutFile(context).writeText(layout.toJsonString()) }
    }

    fun parseImportedLayout(text: String): CanvasLayout? {
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (!obj.has("widgets")) return null
        // A missing version is treated as 1 and accepted; only versions newer than this code
        // understands are refused.
        if (obj.optInt("version", 1) > LAYOUT_VERSION) return null
        return runCatching { parseLayout(text) }.getOrNull()
    }

    // ── 回收站 ───────────────────────────────────────────────────────────────

    private const val RECYCLE_KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000

    private fun recycleFile(context: Context): File = File(context.filesDir, "recycle_bin.json")

    fun loadRecycleBin(context: Context): List<RecycleBinEntry> {
        val file = recycleFile(context)
        if (!file.exists()) return emptyList()
        // Read once, so every entry in this pass is judged against the same instant.
        val now = System.currentTimeMillis()
        val alive = mutableListOf<RecycleBinEntry>()
        val expired = mutableListOf<RecycleBinEntry>()
        runCatching {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                // A malformed entry is skipped on its own, not the whole bin.
                val e = runCatching {
                    val obj = array.getJSONObject(i)
                    RecycleBinEntry(widgetFromJson(obj.getJSONObject("widget")), obj.getLong("at"))
                }.getOrNull() ?: continue
                // Entries younger than seven days survive; for example, one deleted eight days ago
                // goes to expired.
                if (now - e.deletedAt < RECYCLE_KEEP_MILLIS) alive.add(e) else expired.add(e)
            }
        }
        // Expired entries lose their image files, and the bin is rewritten only when something
        // actually expired.
        if (expired.isNotEmpty()) {
            expired.forEach { entry ->
                collectImageFileNames(entry.widget).forEach { deleteWidgetImage(context, it) }
            }
            // 顺手清理过期条目
            saveRecycleBin(context, alive)
        }
        return alive
    }

    /**
     * Overwrites the whole file with exactly the given list, storing each entry as a widget object
     * plus its deletion time.
     */
    fun saveRecycleBin(context: Context, entries: List<RecycleBinEntry>) {
        runCatching {
            val array = JSONArray()
            entries.forEach { e ->
                array.put(JSONObject().put("widget", e.widget.toJson()).put("at", e.deletedAt))
            }
            recycleFile(context).writeText(array.toString())
        }
    }

    /** 递归收集控件树内所有图片文件名 */
    fun collectImageFileNames(widget: WidgetData): List<String> {
        val names = mutableListOf<String>()
        // The main image name counts only for IMAGE widgets, while background and foreground
        // images count for every type.
        if (widget.type == WidgetType.IMAGE) widget.imageFileName?.let { names.add(it) }
        widget.style.bgImageFileName?.let { names.add(it) }
        widget.style.fgImageFileName?.let { names.add(it) }
        widget.children.forEach { names.addAll(collectImageFileNames(it)) }
        return names
    }

    // ── 图片处理：复制到私有目录并压缩降采样 ──────────────────────────────────

    /** 从 content uri 保存图片到私有目录，返回文件名；失败返回 null */
    fun saveWidgetImage(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        // 先读尺寸决定采样率，避免直接解码巨图爆内存
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        }.onFailure { return null }
        // Non-positive bounds mean the stream could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val maxSide = 1440
        var sample = 1
        var side = maxOf(bounds.outWidth, bounds.outHeight)
        // Halves the size until one more halving would fall below 1440; a 4000×3000 image gives
        // sample 2 and decodes near 2000×1500.
        while (side / 2 >= maxSide) { sample *= 2; side /= 2 }

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = runCatching {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
        }.getOrNull() ?: return null

        // The random name means repeated saves never overwrite an existing image file.
        val fileName = "img_${UUID.randomUUID().toString().take(12)}.jpg"
        val ok = runCatching {
            FileOutputStream(File(imageDir(context), fileName)).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }.isSuccess
        // The bitmap is never cached here, so it is recycled once written.
        bitmap.recycle()
        return if (ok) fileName else null
    }

    /**
     * Rejects separators and "..", so the name cannot leave the image folder.
     */
    private fun isPlainFileName(fileName: String): Boolean =
        fileName.isNotBlank() && !fileName.contains('/') && !fileName.contains('\\') &&
            !fileName.contains("..")

    fun loadWidgetImage(context: Context, fileName: String): Bitmap? {
        if (!isPlainFileName(fileName)) return null
        // A cache hit skips both the existence check and decoding.
        synchronized(imageCache) { imageCache.get(fileName) }?.let { return it }
        val file = File(imageDir(context), fileName)
        if (!file.exists()) return null
        val bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            ?: return null
        // Only successfully decoded bitmaps are cached, so missing or broken files are checked
        // again on each call.
        synchronized(imageCache) { imageCache.put(fileName, bitmap) }
        return bitmap
    }

    fun deleteWidgetImage(context: Context, fileName: String?) {
        if (fileName == null || !isPlainFileName(fileName)) return
        // The cache entry is evicted before the file is deleted, so a stale bitmap is not served
        // afterward.
        synchronized(imageCache) { imageCache.remove(fileName) }
        runCatching { File(imageDir(context), fileName).delete() }
    }

    // ── 原始图片字节 ─────────────────────────────────────────────────────────

    /** 直接写入已有字节，返回是否成功 */
    fun saveWidgetImageFile(context: Context, fileName: String, bytes: ByteArray): Boolean {
        // 只允许纯文件名，禁止路径穿越
        if (fileName.isBlank() || fileName.contains('/') || fileName.contains("..")) return false
        // Evicts the old bitmap so the next load decodes the new bytes.
        synchronized(imageCache) { imageCache.remove(fileName) }
        return runCatching {
            File(imageDir(context), fileName).writeBytes(bytes)
            true
        }.getOrDefault(false)
    }

    /** 读取图片原始字节，不存在返回 null */
    fun readWidgetImageBytes(context: Context, fileName: String): ByteArray? {
        // Invalid names are reported as absent, just like missing files.
        if (fileName.isBlank() || fileName.contains('/') || fileName.contains("..")) return null
        val file = File(imageDir(context), fileName)
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()
    }
}
