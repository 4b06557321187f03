/*
 * Packages a layout as a zip archive written through the content resolver to the chosen URI. It
 * names the skin from the destination's display name and resolves wallpaper bytes plus a preview
 * made from them. It then writes skin.json, layout.json, the referenced images, the wallpaper and
 * the preview. Any exception is logged and its message returned, so null means success.
 */
package com.talleto.launcher.data

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.BufferedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a `.zmskin` archive of [layout] (its images, the resolved wallpaper and a preview) to [uri].
 * Returns null on success, otherwise an error message.
 */
internal suspend fun exportDesktopSkinBody(
    context: Context,
    uri: Uri,
    fallbackName: String,
    wallpaperSource: WallpaperSource,
    activeSkinId: String,
    layout: CanvasLayout,
    iconMask: String,
): String? {
    return try {
        // For example "Night.zmskin" becomes "Night"; a missing or blank name falls back to
        // fallbackName.
        val shownName = SkinRepository.queryDisplayName(context, uri)
            ?.trim()
            ?.removeSuffix(".zmskin")
            ?.removeSuffix(".zip")
            ?.takeIf { it.isNotBlank() }
            ?: fallbackName
        val wallpaper = SkinRepository.resolveWallpaperBytes(context, wallpaperSource, activeSkinId)
        // A preview exists only when a wallpaper resolved, and skin.json names preview.png only in
        // that case.
        val preview = wallpaper?.let { SkinRepository.makePreviewBytes(it.second) }
        val whimsicalName = shownName.take(40)
        val skinJson = SkinRepository.buildSkinJson(
            whimsicalName,
            SkinRepository.derivePalette(layout),
            iconMask,
            wallpaper?.first,
            if (preview != null) "preview.png" else null,
        )
        val os = context.contentResolver.openOutputStream(uri) ?: return "无法写入所选位置"
        ZipOutputStream(BufferedOutputStream(os)).use { zos ->
            fun put(name: String, bytes: ByteArray) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(bytes)
                zos.closeEntry()
            }
            put("skin.json", skinJson.toByteArray(Charsets.UTF_8))
            put("layout.json", layout.toJsonString().toByteArray(Charsets.UTF_8))
            // Widgets and dock items may share an image file, and distinct avoids writing one
            // entry name twice, which ZipOutputStream rejects.
            val images = buildList {
                layout.widgets.forEach { addAll(LayoutRepository.collectImageFileNames(it)) }
                layout.dockBars.forEach { d ->
                    d.items.forEach { addAll(LayoutRepository.collectImageFileNames(it)) }
                }
            }.distinct()
            for (nm in images) {
                // Images whose bytes cannot be read are skipped, so the archive may lack some
                // referenced files.
                val b = LayoutRepository.readWidgetImageBytes(context, nm) ?: continue
                put("layout_images/$nm", b)
            }
            wallpaper?.let { (entry, data) -> put(entry, data) }
            preview?.let { put("preview.png", it) }
        }
        null
    } catch (e: Exception) {
        Log.w("SkinRepository", "exportDesktopSkin failed", e)
        e.message ?: "写入失败"
    }
}
