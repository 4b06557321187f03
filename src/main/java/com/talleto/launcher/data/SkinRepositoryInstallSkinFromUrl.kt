/*
 * Downloads a skin package over HTTP on the IO dispatcher into a hidden temp file in the skins
 * directory, then passes that file to installSkinFile. HTTP errors, oversize downloads and
 * exceptions all come back as a SkinImportResult message instead of being thrown. The outer
 * finally deletes the temp file on every path.
 */
package com.talleto.launcher.data

import android.content.Context
import android.util.Log
import com.talleto.launcher.data.SkinRepository.SkinImportResult
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 先下载到临时文件再安装；临时文件无论成败最后都会删除
suspend fun SkinRepository.installSkinFromUrl(context: Context, url: String): SkinImportResult = withContext(Dispatchers.IO) {
    val tmp = File(skinsDir(context), ".import_" + System.nanoTime() + ".zmskin")
    try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Boundless/2.0")
        }
        try {
            // Any status outside 200..299 returns a message before the temp file is created.
            if (conn.responseCode !in 200..299) {
                return@withContext SkinImportResult("下载失败（HTTP " + conn.responseCode + "）")
            }
            var written = 0L
            var tooLarge = false
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        written += n
                        // The limit is checked before the chunk is written, so a read that crosses
                        // 67,108,864 bytes is dropped and the partial file is deleted later.
                        if (written > 64 * 1024 * 1024) {
                            tooLarge = true
                            break
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
            if (tooLarge) return@withContext SkinImportResult("主题包过大（超过 64MB）")
        } finally {
            // Runs on the early returns too, so the connection is released before an HTTP-error or
            // oversize result is returned.
            conn.disconnect()
        }
        installSkinFile(context, tmp)
    } catch (e: Exception) {
        Log.w("SkinRepository", "installSkinFromUrl failed", e)
        SkinImportResult("下载失败：" + (e.message ?: "网络异常"))
    } finally {
        // Deletes even after a successful install, so installSkinFile must be done with tmp when
        // it returns.
        if (tmp.exists()) tmp.delete()
    }
}
