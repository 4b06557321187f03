package com.talleto.launcher.data

import android.content.Context
import android.util.Log

import java.io.File

/**
 * Registers an already-staged skin file: parse + validate, then **adopt** it into the store —
 * promote the staged file in place (rename, no recompress) and extract its `layout_images/`.
 * The staged file is always removed afterwards.
 */
internal suspend fun installSkinFileBody(tmp: File, context: Context): SkinRepository.SkinImportResult {
    return try {
        val parsed = SkinRepository.parseSkinFile(tmp)
        if (!parsed.success) {
            Log.w("SkinRepository", "installSkinFile rejected: ${parsed.error}")
            return SkinRepository.SkinImportResult(parsed.error)
        }
        // A successful parse always carries a skin.
        val skin = parsed.skin!!
        // Extract layout_images/, then keep the staged file as the installed skin (rename, no recompression).
        skin.layout?.let { SkinRepository.extractLayoutImages(context, tmp, it) }
        val dest = SkinRepository.skinFile(context, skin.id)
        // renameTo can fail when the target already exists.
        dest.takeIf { it.exists() }?.delete()
        if (!tmp.renameTo(dest)) {
            // Rename can fail (e.g. across volumes); fall back to a copy.
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
        // Drops any cached copy for this id, since its file was just replaced.
        SkinRepository.evictCache(skin.id)
        SkinRepository.SkinImportResult(skin = skin)
    } catch (e: Exception) {
        Log.w("SkinRepository", "installSkinFile failed", e)
        SkinRepository.SkinImportResult("皮肤文件损坏：${e.message ?: "无法读取"}")
    } finally {
        // After a successful rename tmp is already gone; this cleans up rejections and failures.
        tmp.takeIf { it.exists() }?.delete()
    }
}
