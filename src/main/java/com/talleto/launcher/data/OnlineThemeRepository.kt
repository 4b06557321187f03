/*
 * Fetches a JSON list of themes over HTTP and loads each theme's thumbnail through a memory cache,
 * then a disk cache, then the network. Both suspend loaders run on the IO dispatcher and read
 * bodies through httpGetBytes, which uses one shared client and caps the response size. A
 * thumbnail's bytes are written to disk only after they decode, and the bitmap is downscaled
 * before it enters the memory cache. The memory cache is shared across callers and touched only
 * under its own lock; clearPreviewCache empties it but leaves the disk files in place.
 */
package com.talleto.launcher.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 在线主题仓库：从主题站点拉主题列表，缩略图懒加载 + 两级缓存。
 *
 * themes.json 结构：
 * { "themes": [ { name, sid, desc, swatches } ] }
 */
object OnlineThemeRepository {

    const val SITE_BASE = "https://theme-site.example"
    private const val THEMES_JSON = "$SITE_BASE/themes.json"
    private const val TAG = "OnlineThemeRepo"
    const val USER_AGENT = "Mozilla/5.0 (Linux; Android) Boundless/2.0"

    /** 缩略图缩放后的最大高度（px） */
    private const val PREVIEW_MEMORY_HEIGHT = 960
    /** 远程缩略图最大下载字节 */
    private const val PREVIEW_MAX_BYTES = 4L * 1024 * 1024

    /**
     * One client for every request; the interceptor overwrites the User-Agent header on each
     * outgoing request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .build()
            )
        }
        .build()

    /** 内存缩略图缓存：key = theme name */
    private val previewCache = LruCache<String, Bitmap>(48)

    data class OnlineTheme(
        val name: String,
        val sid: String,
        val desc: String,
        val swatches: List<Long>   // ARGB long
    ) {
        /** 完整 .zmskin 下载地址，URL 编码（含中文/空格） */
        val packageUrl: String get() = "$SITE_BASE/assets/themes/${encode(name)}.zmskin"
        /** 缩略图地址 */
        val thumbUrl: String get() = "$SITE_BASE/assets/themes/${encode(name)}-thumb.jpg"

        // URLEncoder turns spaces into "+", which is form encoding, so they are rewritten as "%20"
        // for a path: "Night Sky" becomes "Night%20Sky".
        private fun encode(s: String): String =
            URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }

    /** 拉取在线主题列表，失败抛异常 */
    suspend fun fetchThemes(): List<OnlineTheme> = withContext(Dispatchers.IO) {
        // The list body is capped at 1 MiB; HTTP errors, oversize bodies and malformed JSON all
        // propagate to the caller as exceptions.
        val body = httpGetBytes(THEMES_JSON, 1024L * 1024).toString(Charsets.UTF_8)
        // A missing or non-array "themes" key yields an empty list rather than an error.
        val arr = JSONObject(body).optJSONArray("themes") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name").trim()
                if (name.isEmpty()) continue
                val sw = o.optJSONArray("swatches")
                add(OnlineTheme(
                    name = name,
                    sid = o.optString("sid").trim().ifEmpty { name },
                    desc = o.optString("desc"),
                    swatches = if (sw != null)
                        (0 until sw.length()).mapNotNull {
                            // Entries that are not parseable colour strings are dropped silently,
                            // so swatches may be shorter than the JSON array.
                            runCatching { Color.parseColor(sw.getString(it).trim()).toLong() }.getOrNull()
                        }
                    else emptyList()
                ))
            }
        }
    }

    /**
     * 加载缩略图：先查内存缓存 → 再查本地磁盘缓存 → 最后才下载。
     * 下载或解码失败返回 null。
     */
    suspend fun loadPreview(context: Context, theme: OnlineTheme): Bitmap? =
        withContext(Dispatchers.IO) {
            // LruCache counts entries here, not bytes, so at most 48 bitmaps are held regardless
            // of size.
            synchronized(previewCache) { previewCache.get(theme.name) }?.let { return@withContext it }

            val cacheDir = File(context.cacheDir, "theme_previews").apply { if (!exists()) mkdirs() }
            val file = File(cacheDir, Integer.toHexString(theme.name.hashCode()) + "_v2.jpg")
            val decoded = if (file.isFile && file.length() > 0) {
                // A cached file that fails to decode is deleted, so the next call downloads it
                // again.
                BitmapFactory.decodeFile(file.absolutePath) ?: run { file.delete(); null }
            } else {
                val bytes = runCatching { httpGetBytes(theme.thumbUrl, PREVIEW_MAX_BYTES) }
                    .onFailure { Log.w(TAG, "thumb ${theme.name}: ${it.message}") }
                    .getOrNull()
                    ?: return@withContext null
                // The bytes are persisted only if they decode; a failed disk write is ignored and
                // the bitmap is still returned.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?.also { runCatching { file.writeBytes(bytes) } }
            }
            decoded?.let { src ->
                var bmp = src
                if (bmp.height > PREVIEW_MEMORY_HEIGHT) {
                    // 等比缩放到安全高度，避免占内存
                    val tw = bmp.width * PREVIEW_MEMORY_HEIGHT / bmp.height
                    val scaled = Bitmap.createScaledBitmap(bmp, tw, PREVIEW_MEMORY_HEIGHT, true)
                    // createScaledBitmap can return the same instance, so the source is recycled
                    // only when a new bitmap was made.
                    if (scaled !== bmp) bmp.recycle()
                    bmp = scaled
                }
                synchronized(previewCache) { previewCache.put(theme.name, bmp) }
                bmp
            }
        }

    fun clearPreviewCache() {
        synchronized(previewCache) { previewCache.evictAll() }
    }

    private fun httpGetBytes(url: String, maxBytes: Long): ByteArray {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val input = resp.body?.byteStream() ?: throw IOException("响应为空")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(32 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The limit is checked before the chunk is buffered, so the read stops as soon as
                // the running total passes maxBytes.
                if (total > maxBytes) throw IOException("响应过大")
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }
}
