/*
 * Manages launcher skins, which are zip files stored under the app's files/skins directory. Each
 * file is named by a UUID derived from the skin id, so the same id always maps to the same file.
 * parseSkinFile checks skin.json, the optional layout.json and the referenced image paths before
 * any SkinInfo is returned; listSkins and the SKIN wallpaper export both go through it. Bitmaps
 * are decoded straight from the zip with power-of-two downsampling and kept in two small LRU
 * caches keyed by skin id, which evictCache must clear whenever a skin file is replaced or
 * deleted. Export helpers build skin.json from a palette derived from the layout, plus wallpaper
 * and preview bytes produced here.
 */
package com.talleto.launcher.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 皮肤仓库（打包/安装/导出 + 换肤应用）。皮肤 = zip：根目录 skin.json + 可选壁纸 / 预览图 +
 * 可选 layout.json（一张完整 CanvasLayout；没有 layout 的包只换外观）。
 * strict schema + 路径穿越拒绝 + 校验失败不替换（java.util.zip + org.json）。
 */
object SkinRepository {

    private const val TAG = "SkinRepository"
    /**
     * Every skin file name ends with this suffix, and listSkins only picks up files that carry it.
     */
    const val SKIN_EXT = ".zmskin"
    // 单个图片条目上限 20MB；skin.json 单独上限 1MB。
    private const val MAX_ENTRY_SIZE = 20 * 1024 * 1024L
    /**
     * Caps the decompressed size of skin.json. readEntryText enforces it both on the recorded
     * entry size and while streaming.
     */
    private const val MAX_JSON_SIZE = 1024 * 1024

    /** 皮肤壁纸 / 预览 LRU。皮肤文件安装后不变（覆盖安装 / 删除时清缓存），故无需 lastModified 失效键；
     *  miss = 读 zip + 解码。 */
    private val wallpaperCache = android.util.LruCache<String, android.graphics.Bitmap>(2)
    /**
     * Capacities count entries, not bytes. At most 2 full wallpapers and 8 previews stay decoded,
     * keyed by skin id.
     */
    private val previewCache = android.util.LruCache<String, android.graphics.Bitmap>(8)

    /** 皮肤专属子目录。 */
    internal fun skinsDir(context: Context): File {
        val dir = File(context.filesDir, "skins")
        // Created on demand, so callers such as listSkins find an existing directory on first use.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * id → 文件名：name-based UUID（MD5），按 id 稳定且文件系统安全（不含 `:`/`/`）。
     */
    private fun fileNameFor(id: String): String =
        "${java.util.UUID.nameUUIDFromBytes(id.toByteArray(Charsets.UTF_8))}$SKIN_EXT"

    /** 给定 skin id 的皮肤文件路径（删除 / 换肤引用用）。 */
    fun skinFile(context: Context, id: String): File = File(skinsDir(context), fileNameFor(id))

    /** 自选文件导入：用户在系统文件选择器里挑一个皮肤文件，复制进专属目录。校验失败不替换旧皮肤。 */
    suspend fun importSkin(context: Context, uri: Uri): SkinImportResult = withContext(Dispatchers.IO) {
        // Only moves the work onto the IO dispatcher; the import itself happens in importSkinBody.
        importSkinBody(context, uri)
    }

    /**
     * 已下载的皮肤文件安装（在线自装 / 导入共用）：解析校验（strict schema + 路径穿越）成功 →
     * 复制进专属目录，**不调系统安装器**。
     */
    suspend fun installSkinFile(context: Context, tmp: File): SkinImportResult = withContext(Dispatchers.IO) {
        installSkinFileBody(tmp, context)
    }

    // region 导出桌面皮肤 —— 「主题 = 基础布局 + 壁纸(+预览) + 配色」，导入走同一条管线（importSkin → installSkinFile）。

    /**
     * 用户自选文件后导出为皮肤。壁纸与预览按实际存在生成（无壁纸时不带 wallpaper）。
     * 配色从布局实测主导色派生。layout 总会写出 layout.json。
     */
    /**
     * @return null when the skin was written, else the reason it failed.
     */
    suspend fun exportDesktopSkin(
        context: Context,
        uri: Uri,
        fallbackName: String,
        layout: CanvasLayout,
        iconMask: String,
        wallpaperSource: WallpaperSource,
        activeSkinId: String,
    ): String? = withContext(Dispatchers.IO) {
        // The argument order differs from this signature: wallpaperSource and activeSkinId come
        // before layout.
        exportDesktopSkinBody(context, uri, fallbackName, wallpaperSource, activeSkinId, layout, iconMask)
    }

    internal fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        // Only DISPLAY_NAME is projected, so column 0 is the name. An empty cursor, a null cursor
        // or any thrown exception all yield null.
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
    }.getOrNull()

    /**
     * 按壁纸来源取壁纸原字节（zip 条目名 + 字节）。读不到返回 null（skin.json 不声明壁纸）。
     * 自定义 / 内置 / 皮肤壁纸按原字节写出，系统壁纸 bitmap 经 JPEG 编码。
     */
    internal fun resolveWallpaperBytes(
        context: Context, source: WallpaperSource, activeSkinId: String,
    ): Pair<String, ByteArray>? = when (source) {
        WallpaperSource.CUSTOM -> LauncherRepository.readCustomWallpaperBytes(context)?.let { "wallpaper.jpg" to it }
        WallpaperSource.BUILTIN -> LauncherRepository.readBuiltinWallpaperBytes(context)?.let { "wallpaper.png" to it }
        // The system wallpaper is only available as a Bitmap, so it is re-encoded as JPEG at
        // quality 90. A failed compress yields null rather than an empty entry.
        WallpaperSource.SYSTEM -> LauncherRepository.loadSystemWallpaper(context)?.let { bmp ->
            val bos = java.io.ByteArrayOutputStream()
            if (bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, bos)) "wallpaper.jpg" to bos.toByteArray() else null
        }
        WallpaperSource.SKIN -> {   // 从已导入皮肤导出：把它自己的壁纸再导出去（沿用原文件名，取不到时用 wallpaper.png）
            val file = skinFile(context, activeSkinId)
            // Re-parses the active skin to find its declared wallpaper. If parsing fails and skin
            // is null, the name falls back to wallpaper.png. Any zip error becomes null.
            if (!file.exists()) null else runCatching {
                ZipFile(file).use { zip ->
                    val imageName = parseSkinFile(file).skin?.wallpaperImage ?: "wallpaper.png"
                    val entry = zip.getEntry(imageName.trimStart(*charArrayOf())) ?: return@use null
                    if (entry.isDirectory) return@use null
                    val bytes = zip.getInputStream(entry).use { it.readBytes() }
                    // Only the last path segment is kept as the exported entry name, e.g.
                    // 'img/bg.jpg' is written as 'bg.jpg'.
                    val entryName = imageName.substringAfterLast('/').ifEmpty { "wallpaper.png" }
                    entryName to bytes
                }
            }.getOrNull()
        }
    }

    /** 预览图：原壁纸缩到长边 480px，编码为 PNG 字节；解码失败返回 null。 */
    internal fun makePreviewBytes(wallpaperBytes: ByteArray): ByteArray? {
        return runCatching {
            // 1. 只读边界算 inSampleSize
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(wallpaperBytes, 0, wallpaperBytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles sample while the halved long side is still at least 480. For 4000x3000:
            // 2000, 1000 and 500 pass, 250 fails, so sample is 8 and the decode is about 500x375.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 480) sample *= 2
            // 2. 降采样解码后精确缩放
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = BitmapFactory.decodeByteArray(wallpaperBytes, 0, wallpaperBytes.size, opts) ?: return null
            // Exact scale to a 480 long side, e.g. 500x375 becomes 480x360. Images whose decoded
            // long side is under 480 are scaled up here.
            val scale = 480f / maxOf(decoded.width, decoded.height)
            val scaled = Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            val bytes = ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            }
            // createScaledBitmap may hand back the source itself when the size is unchanged. So
            // scaled is recycled only when it is a different object, and only after encoding.
            if (scaled !== decoded) scaled.recycle()
            decoded.recycle()
            bytes
        }.getOrNull()
    }

    /** 从布局实测主导色派生皮肤配色（bg/accent/text）。 */
    internal fun derivePalette(layout: CanvasLayout): SkinPalette {
        // Dock bar items count alongside free-standing widgets.
        val items = layout.widgets + layout.dockBars.flatMap { it.items }
        // Items accepted by AccentWidgetFilter feed the accent colour and all others feed bg. A
        // null bgColor is skipped, and the default applies when no colour is left.
        val bg = mostFrequent(items.filterNot(AccentWidgetFilter).mapNotNull { it.style.bgColor }, 0xFF000000L)
        val accent = mostFrequent(items.filter(AccentWidgetFilter).mapNotNull { it.style.bgColor }, 0xFFE95420L)
        val text = mostFrequent(items.map { it.style.textColor }, 0xFFFFFFFFL)
        return SkinPalette(bg, accent, text)
    }

    /**
     * Counts each colour and returns the one with the highest count, e.g. [red, blue, red] gives
     * red. An empty list returns default.
     */
    private fun mostFrequent(list: List<Long>, default: Long): Long =
        list.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: default

    /**
     * Alpha is masked away, e.g. 0xFFE95420 becomes '#E95420'.
     */
    private fun hex6(color: Long): String = "#%06X".format((color and 0xFFFFFFL))   // 去掉 alpha

    /** 导出用 skin.json。 */
    internal fun buildSkinJson(name: String, palette: SkinPalette, iconMask: String, wallpaperEntry: String?, previewEntry: String?): String {
        // The id gets a fresh random UUID on every call. Two exports of the same desktop therefore
        // become two separate skins with separate files.
        val json = org.json.JSONObject()
            .put("format", SkinInfo.FORMAT)
            .put("formatVersion", 1)
            .put("id", "desktop_${java.util.UUID.randomUUID()}")
            .put("name", name)
            .put("version", "1.0.0")
            .put("description", "由无疆桌面导出的桌面皮肤（含布局 + 壁纸 + 配色）")
            .put("palette", org.json.JSONObject()
                .put("bg", hex6(palette.bg))
                .put("accent", hex6(palette.accent))
                .put("text", hex6(palette.text)))
            .put("iconMask", iconMask)
        // The wallpaper and preview keys are written only when a matching entry was produced, so
        // skin.json never points at an image it was not given.
        if (wallpaperEntry != null) {
            json.put("wallpaper", org.json.JSONObject().put("image", wallpaperEntry).put("fit", "crop"))
        }
        if (previewEntry != null) {
            json.put("preview", org.json.JSONObject().put("image", previewEntry))
        }
        return json.toString(2)
    }
    // endregion

    /**
     * 解析皮肤文件得 [SkinInfo]；任何规则失败返回带原因的 [SkinParseResult]（不抛、不半成品）。
     * strict schema：format/formatVersion 校验 + 路径穿越拒绝 + 超大条目拒绝。
     */
    fun parseSkinFile(file: File): SkinParseResult = runCatching {
        // Every rejection returns a result with a non-null error and no skin. Only the final
        // success path sets skin.
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("skin.json") ?: return@use SkinParseResult("")
            if (entry.isDirectory) return@use SkinParseResult("")
            val text = readEntryText(zip, entry, MAX_JSON_SIZE) ?: return@use SkinParseResult("")
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: return@use SkinParseResult("")

            val format = json.optString("format")
            if (format != SkinInfo.FORMAT) {
                return@use SkinParseResult("不是有效的皮肤文件（format 标识不符）")
            }
            // A missing formatVersion counts as 1. Only values above 1 are rejected.
            val version = json.optInt("formatVersion", 1)
            if (version > 1) {
                return@use SkinParseResult("皮肤版本过新（v$version），请升级桌面")
            }

            // 皮肤描述 + 可选布局
            val baseSkin = SkinInfo.fromJson(json) ?: return@use SkinParseResult("")
            // layout.json 不存在 → 只换外观；layout.json 存在但无效 → 拒绝整个皮肤（防止坏布局半应用）。
            val layoutEntry = zip.getEntry("layout.json")
            // layout.json gets a separate 5MB cap. A directory entry with that name is treated as
            // if it were absent.
            val skin = if (layoutEntry != null && !layoutEntry.isDirectory) {
                val layoutText = readEntryText(zip, layoutEntry, MAX_LAYOUT_SIZE) ?: return@use SkinParseResult("")
                val layout = LayoutRepository.parseImportedLayout(layoutText) ?: return@use SkinParseResult("皮肤布局损坏（layout.json 不是有效布局）")
                baseSkin.copy(layout = layout)
            } else baseSkin
            // 任一引用路径非法（路径穿越）→ 整个安装拒绝
            val bad = listOfNotNull(skin.wallpaperImage, skin.previewImage).firstOrNull { !isSafeEntryPath(it) }
            // Only the wallpaper and preview paths are checked here. readEntryBitmap repeats the
            // check at load time for any name it is given.
            if (bad != null) return@use SkinParseResult("" + bad + "")
            SkinParseResult(skin = skin)
        }
    }.getOrElse {
        // Anything thrown inside, such as a file that is not a zip, lands here, and its message is
        // folded into the error text.
        Log.w(TAG, "parseSkinFile failed", it)
        SkinParseResult("皮肤文件损坏：${it.message ?: ""}")
    }

    /** 校验 zip 内条目路径：拒绝空路径、绝对路径与非法路径段（防路径穿越）。 */
    private fun isSafeEntryPath(path: String): Boolean {
        if (path.isBlank() || path.startsWith("/")) return false
        // 'a/b.png' passes. 'a/../b.png' fails on '..', 'a//b.png' fails on the empty segment, and
        // a trailing slash fails the same way.
        return path.split('/').none { it == ".." || it.isEmpty() }
    }

    private fun readEntryText(zip: ZipFile, entry: ZipEntry, maxSize: Int): String? {
        // entry.size is -1 when the zip records no size, which passes this check. The counting
        // loop below still stops once the total exceeds maxSize.
        if (entry.size > maxSize) return null
        zip.getInputStream(entry).use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                if (total > maxSize) return null
                out.write(buf, 0, n)
            }
            // Bytes are decoded as UTF-8 only after the whole entry has been read within the
            // limit.
            return out.toString(Charsets.UTF_8.name())
        }
    }

    /** 列出专属目录全部有效皮肤（按 name 排序）。损坏文件跳过（读得出描述文件才算）。 */
    fun listSkins(context: Context): List<SkinInfo> =
        skinsDir(context).listFiles { f -> f.isFile && f.name.endsWith(SKIN_EXT) && !f.name.startsWith(".") }
            ?.mapNotNull { parseSkinFile(it).skin }
            ?.sortedWith(SkinRepositoryListSkinsComparator())
            ?: emptyList()

    /** 删除皮肤文件（同时丢掉对应缓存）。 */
    fun deleteSkin(context: Context, id: String): Boolean {
        // The cache is evicted before the delete and regardless of its outcome. A delete that
        // throws reports false.
        evictCache(id)
        return runCatching { skinFile(context, id).delete() }.getOrDefault(false)
    }

    /** 皮肤文件变更 → 丢掉对应壁纸/预览缓存（覆盖安装 / 删除用）。 */
    internal fun evictCache(id: String) {
        synchronized(wallpaperCache) { wallpaperCache.remove(id) }
        synchronized(previewCache) { previewCache.remove(id) }
    }

    /** 读皮肤壁纸 bitmap（应用换肤用）；LRU 缓存。 */
    fun loadWallpaper(context: Context, skin: SkinInfo): android.graphics.Bitmap? {
        val entry = skin.wallpaperImage ?: return null
        // A cache hit returns before any zip access. The lock covers only the lookup and the put,
        // not the decode, so concurrent misses may each decode the same file.
        synchronized(wallpaperCache) { wallpaperCache[skin.id] }?.let { return it }
        // 上限 2160px：兼容最高 4K 原图；内存靠 LruCache 限 2 槽兜底。
        val bmp = readEntryBitmap(skinFile(context, skin.id), entry, maxDim = 2160) ?: return null
        synchronized(wallpaperCache) { wallpaperCache.put(skin.id, bmp) }
        return bmp
    }

    /** 读皮肤预览图（换肤列表 / 预览页展示用）；声明的预览读不到时退回 preview.png；LRU 缓存。 */
    fun loadPreview(context: Context, skin: SkinInfo): android.graphics.Bitmap? {
        synchronized(previewCache) { previewCache[skin.id] }?.let { return it }
        val file = skinFile(context, skin.id)
        // With no declared preview, preview.png is tried once. With a declared preview that cannot
        // be read, preview.png is tried as a fallback. Only a non-null bitmap is cached, so a miss
        // is retried on the next call.
        val bmp = (readEntryBitmap(file, skin.previewImage ?: "preview.png", maxDim = 420)
            ?: if (skin.previewImage != null) readEntryBitmap(file, "preview.png", maxDim = 420) else null)
            ?: return null
        synchronized(previewCache) { previewCache.put(skin.id, bmp) }
        return bmp
    }

    /** 解码 zip 内一个图片条目，降采样使长边不超过 [maxDim]（应用换肤只需缩略/屏宽，不必全保真，省内存）。 */
    private fun readEntryBitmap(
        file: File,
        entryName: String,
        maxDim: Int,
    ): android.graphics.Bitmap? {
        if (!isSafeEntryPath(entryName)) return null   // 路径穿越防线
        return runCatching {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(entryName) ?: return@use null
                // Entries whose recorded size exceeds 20MB are refused before any decoding.
                if (entry.isDirectory || entry.size > MAX_ENTRY_SIZE) return@use null
                // 1. 只读边界算 inSampleSize
                val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The stream is opened twice because the bounds pass consumes it; the real decode
                // needs a fresh stream.
                zip.getInputStream(entry).use {
                    android.graphics.BitmapFactory.decodeStream(it, null, opts)
                }
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return@use null
                var sample = 1
                val longSide = maxOf(opts.outWidth, opts.outHeight)
                // Stops at the largest power of two that keeps the long side at or above maxDim,
                // so the decoded long side lands between maxDim and twice it. For example, 1920
                // with maxDim 420 gives sample 4, about 480. Images already below maxDim decode at
                // full size.
                while (longSide / (sample * 2) >= maxDim) sample *= 2
                // 2. 正式解码
                val opts2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
                zip.getInputStream(entry).use {
                    android.graphics.BitmapFactory.decodeStream(it, null, opts2)
                }
            }
        }.getOrNull()
    }

    /**
     * 将皮肤 layout 中 image 组件引用的图片文件从 zip 提取到本地存储，
     * 确保 image 组件引用的本地文件可用。失败时静默跳过。
     */
    internal fun extractLayoutImages(context: Context, file: File, layout: CanvasLayout) {
        // Image names are collected from widgets and dock items alike. distinct below keeps a
        // shared image from being written twice.
        val imageFiles = layout.widgets.flatMap { LayoutRepository.collectImageFileNames(it) } +
            layout.dockBars.flatMap { dock -> dock.items.flatMap { LayoutRepository.collectImageFileNames(it) } }
        if (imageFiles.isEmpty()) return
        // An error such as an unreadable zip ends the whole extraction silently, and images
        // already saved stay in place.
        runCatching {
            ZipFile(file).use { zip ->
                imageFiles.distinct().forEach { fileName ->
                    // 图片优先在 layout_images/ 子目录内找，找不到再找根目录
                    val entry = zip.getEntry("$LAYOUT_IMAGE_DIR$fileName") ?: zip.getEntry(fileName)
                    // A missing, directory or oversized entry skips only that image; the rest are
                    // still extracted.
                    if (entry == null || entry.isDirectory || entry.size > MAX_ENTRY_SIZE) return@forEach
                    val bytes = zip.getInputStream(entry).use { input ->
                        val out = java.io.ByteArrayOutputStream()
                        val buf = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            if (total > MAX_ENTRY_SIZE) return@use null   // 防超大条目 OOM
                            out.write(buf, 0, n)
                        }
                        out.toByteArray()
                    } ?: return@forEach
                    // The file is saved under the same name the layout collected, so image widgets
                    // that refer to it find it locally.
                    LayoutRepository.saveWidgetImageFile(context, fileName, bytes)
                }
            }
        }
    }

    /** 安装结果。 */
    data class SkinImportResult(
        val error: String? = null,
        val skin: SkinInfo? = null,
    ) {
        /**
         * error is the only signal here: a result with no error counts as success even when skin
         * is null.
         */
        val success: Boolean get() = error == null
    }

    /** 解析结果（纯 parse，不落盘）。 */
    data class SkinParseResult(
        val error: String? = null,
        val skin: SkinInfo? = null,
    ) {
        val success: Boolean get() = error == null
    }

    /** zip 内 layout 图片条目的目录前缀。 */
    private const val LAYOUT_IMAGE_DIR = "layout_images/"
    private const val MAX_LAYOUT_SIZE = 5 * 1024 * 1024  // layout.json 上限 5MB
}
