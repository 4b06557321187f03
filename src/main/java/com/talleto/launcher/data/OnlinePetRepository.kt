/*
 * Fetches a pet manifest, loads preview images through a memory-then-disk-then-network cache, and
 * downloads pack archives with resumable retries. fetchPets turns the JSON manifest into OnlinePet
 * values, whose derived URLs are then passed to loadPreview and downloadPetZip. Every request goes
 * through one shared OkHttpClient on Dispatchers.IO. httpGet caps how much of a response body is
 * read. Both cache file names go through fileInDir so that they resolve directly inside their
 * directory.
 */
package com.talleto.launcher.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 在线宠物仓库。
 *
 * - 清单  : GET /pets.json            {"pets":[{name,sid,desc,packs,frames,preview,url}]}
 * - 预览图: GET /assets/pets/<Name>-preview.webp   （preview 为空时）
 * - 整包  : GET /assets/pets/<Name>.zip            （url 为空时；HTTP Range 续传）
 */
object OnlinePetRepository {

    private const val SITE_BASE = "https://petsite.example"
    private const val PETS_JSON = "$SITE_BASE/pets.json"
    private const val TAG = "OnlinePetRepo"

    /** 预览图走内存缓存；包体 zip 分段下载到 cacheDir。 */
    private const val PREVIEW_MAX_BYTES = 4L * 1024 * 1024
    /**
     * Caps both the size the server declares for a pack and the running byte count, so a pack
     * larger than 320 MiB fails even when the server reports no length.
     */
    private const val PACK_MAX_BYTES = 320L * 1024 * 1024
    /**
     * Previews taller than this many pixels are scaled down to this height before they enter the
     * memory cache.
     */
    private const val PREVIEW_MEMORY_HEIGHT = 960

    data class OnlinePet(
        val name: String,
        val sid: String,
        val desc: String,
        val packs: Int,
        val frames: Int,
        val preview: String,
        val url: String
    ) {
        /**
         * A blank url falls back to a zip named after the pet, with the name percent-encoded.
         */
        val packageUrl: String
            get() = url.ifBlank { "$SITE_BASE/assets/pets/${encode(name)}.zip" }

        /**
         * A blank preview falls back to "<name>-preview.webp". The chosen file name is encoded as
         * one path segment, so any slash in it becomes %2F.
         */
        val previewUrl: String
            get() = "$SITE_BASE/assets/pets/${encode(preview.ifBlank { "$name-preview.webp" })}"

        /**
         * URLEncoder does form encoding and writes spaces as '+'. Replacing '+' with %20 makes
         * spaces valid in a URL path, and a literal '+' stays %2B.
         */
        private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }

    /**
     * A single client serves the manifest, preview and pack requests, so they share its timeouts
     * and its forced User-Agent header.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) Boundless/2.0")
                .build()
            chain.proceed(req)
        }
        .build()

    suspend fun fetchPets(): List<OnlinePet> = withContext(Dispatchers.IO) {
        // The manifest is read with a 1 MiB cap, and a larger response throws IOException.
        val bytes = httpGet(PETS_JSON, 1L * 1024 * 1024)
        val json = JSONObject(bytes.toString(Charsets.UTF_8))
        // If the "pets" array is missing, the result is an empty list rather than an error.
        val arr = json.optJSONArray("pets") ?: return@withContext emptyList()
        val out = ArrayList<OnlinePet>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            // Entries that are not objects, or whose name is blank after trimming, are skipped. A
            // blank sid is replaced by the name.
            if (name.isEmpty()) continue
            out.add(
                OnlinePet(
                    name = name,
                    sid = o.optString("sid").trim().ifEmpty { name },
                    desc = o.optString("desc"),
                    packs = o.optInt("packs", 0),
                    frames = o.optInt("frames", 0),
                    preview = o.optString("preview").trim(),
                    url = o.optString("url").trim()
                )
            )
        }
        out
    }

    /** 下载并解码预览图。 */
    suspend fun loadPreview(context: Context, pet: OnlinePet): Bitmap? = withContext(Dispatchers.IO) {
        // The memory cache is keyed by name, but the disk file is keyed by sid, or by a hash of
        // the name when sid is blank.
        synchronized(previewCache) { previewCache.get(pet.name) }?.let { return@withContext it }

        // 磁盘缓存：把预览图持久化到 cacheDir/pet_previews/
        // 列表刷新/页面重开时直接读本地，不再每次走网络；缺失才回落到下载。
        val dir = File(context.cacheDir, "pet_previews").apply { if (!exists()) mkdirs() }
        val cacheFile = fileInDir(
            dir,
            "${if (pet.sid.isNotBlank()) pet.sid else Integer.toHexString(pet.name.hashCode())}_v1.img",
            "${Integer.toHexString(pet.name.hashCode())}_v1.img"
        )
        // A cached file that cannot be decoded is deleted. The call then returns null without
        // downloading again, and the next call fetches fresh bytes.
        val decoded = if (cacheFile.isFile && cacheFile.length() > 0) {
            BitmapFactory.decodeFile(cacheFile.absolutePath) ?: run { cacheFile.delete(); null }
        } else {
            val bytes = runCatching { httpGet(pet.previewUrl, PREVIEW_MAX_BYTES) }
                .onFailure { e -> Log.w(TAG, "preview ${pet.name}: ${e.message}") }
                .getOrNull() ?: return@withContext null
            // A failed disk write drops the cache file, and the downloaded bytes are still decoded.
            runCatching { cacheFile.writeBytes(bytes) }.onFailure { cacheFile.delete() }
            // If the downloaded bytes cannot be decoded, the file just written is removed, so an
            // undecodable image is not read back later.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run { cacheFile.delete(); null }
        } ?: return@withContext null
        val bitmap = if (decoded.height > PREVIEW_MEMORY_HEIGHT) {
            // The width keeps the aspect ratio using integer math. For example, a 1080x1920 image
            // becomes 1080*960/1920 = 540 pixels wide.
            val w = decoded.width * PREVIEW_MEMORY_HEIGHT / decoded.height
            val scaled = Bitmap.createScaledBitmap(decoded, w, PREVIEW_MEMORY_HEIGHT, true)
            // createScaledBitmap can return the same object, so the source is recycled only when
            // it is a different bitmap.
            if (scaled !== decoded) decoded.recycle()
            scaled
        } else {
            decoded
        }
        synchronized(previewCache) { previewCache.put(pet.name, bitmap) }
        bitmap
    }

    /**
     * 下载 pet 包 zip 到 cacheDir/pet_downloads/，支持 HTTP Range 续传，最多尝试 5 次。
     */
    suspend fun downloadPetZip(
        context: Context,
        pet: OnlinePet,
        onProgress: (percent: Int) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "pet_downloads").apply { if (!exists()) mkdirs() }
        val file = fileInDir(
            dir,
            "${if (pet.sid.isNotBlank()) pet.sid else "pet${pet.name.hashCode()}"}.zip",
            "pet${pet.name.hashCode()}.zip"
        )

        var lastError: Exception? = null
        // Runs attempts 1 through 5. Each attempt resumes from whatever the partial file already
        // holds.
        for (attempt in 1 until 6) {
            try {
                val startOffset = if (file.isFile) file.length() else 0L
                val reqBuilder = Request.Builder().url(pet.packageUrl)
                // Only a non-empty partial file sends a Range request, for example "bytes=1000-"
                // to get the rest after 1000 bytes.
                if (startOffset > 0) reqBuilder.header("Range", "bytes=$startOffset-")
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    // 416：本地文件已完整
                    if (resp.code == 416 && startOffset > 0) return@withContext file
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("响应为空")
                    // Bytes are appended only when the server actually answers 206. A 200 reply
                    // means the whole file is sent again, so the file is overwritten from the
                    // start.
                    val resuming = resp.code == 206 && startOffset > 0
                    val total = if (resp.code == 206) {
                        // For a 206 reply, the total is read after the slash in Content-Range. For
                        // example, "bytes 1000-4999/5000" gives 5000.
                        resp.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
                    } else {
                        body.contentLength()
                    }.let { if (it <= 0L) (if (resuming) startOffset else 0L) + body.contentLength() else it }
                    if (total > PACK_MAX_BYTES) throw IOException("包体积超出上限")

                    var done = if (resuming) startOffset else 0L
                    body.byteStream().use { input ->
                        FileOutputStream(file, resuming).use { output ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buf)
                                if (read < 0) break
                                output.write(buf, 0, read)
                                done += read
                                if (done > PACK_MAX_BYTES) throw IOException("包体积超出上限")
                                if (total > 0) {
                                    // Progress is the percentage of the total. For example, 2500
                                    // of 5000 bytes gives 50.
                                    val p = ((done * 100) / total).toInt().coerceIn(0, 100)
                                    onProgress(p)
                                }
                            }
                        }
                    }
                    // A short body leaves the partial file in place, so the next attempt resumes
                    // from its current length.
                    if (total > 0 && file.length() != total) {
                        throw IOException("下载不完整（${file.length()}/${total} 字节）")
                    }
                    if (!file.isFile || file.length() <= 0L) throw IOException("下载内容为空")

                    return@withContext file
                }
            } catch (e: IOException) {
                // Only IOException is caught and retried. Any other exception stops the download
                // at once.
                lastError = e
            }
        }
        throw lastError ?: IOException("下载失败")
    }

    /** 文件名解析后必须直接位于 dir 内，否则改用 fallback 名称。 */
    private fun fileInDir(dir: File, name: String, fallback: String): File {
        val candidate = File(dir, name)
        // Comparing canonical parents rejects names that contain separators or "..". Those fall
        // back to a name built from the pet name's hash.
        return if (candidate.canonicalFile.parentFile == dir.canonicalFile) candidate else File(dir, fallback)
    }

    private fun httpGet(url: String, maxBytes: Long): ByteArray {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body?.byteStream() ?: throw IOException("响应为空")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(32 * 1024)
            var total = 0L
            while (true) {
                val n = body.read(buf)
                if (n < 0) break
                total += n
                // The limit is checked before the chunk is kept, so a response over maxBytes fails
                // without ever buffering the chunk that crosses the limit.
                if (total > maxBytes) throw IOException("响应过大")
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    // ---- 预览图内存缓存；读写均在 synchronized(previewCache) 中进行 ----
    private val previewCache = LruCache<String, Bitmap>(24)
}
