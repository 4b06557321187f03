package com.talleto.launcher.data

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.File
import java.io.FileOutputStream

/** Reads the incoming file and hands the staged copy to [SkinRepository.installSkinFile]. */
internal suspend fun importSkinBody(context: Context, uri: Uri): SkinRepository.SkinImportResult {
    // Stage the incoming bytes, then hand the file to installSkinFile.
    val tmp = File(SkinRepository.skinsDir(context), ".import_${System.nanoTime()}.zmskin")
    return try {
        val input = context.contentResolver.openInputStream(uri)
            ?: return SkinRepository.SkinImportResult("文件读取失败")
        // Stream to disk and give up once the file passes 64 MB.
        var total = 0L
        input.use { ins ->
            FileOutputStream(tmp).use { fos ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    total += n
                    // Checked before writing, so at most 64 MB reaches disk; returning here still
                    // closes both streams, and finally removes the partial file.
                    if (total > 64L * 1024 * 1024) return SkinRepository.SkinImportResult("文件过大（超过 64MB）")
                    fos.write(buf, 0, n)
                }
            }
        }
        // installSkinFile usually moves tmp away; failures come back as a result, not an
        // exception.
        SkinRepository.installSkinFile(context, tmp)
    } catch (e: Exception) {
        Log.w("SkinRepository", "importSkin failed", e)
        SkinRepository.SkinImportResult("皮肤文件损坏：${e.message ?: "无法读取"}")
    } finally {
        // Runs on every path, including the size-limit return.
        tmp.takeIf { it.exists() }?.delete()
    }
}
