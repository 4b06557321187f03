/*
 * Maps each skin id to its preview as an ImageBitmap, loading previews one after another in list
 * order. Skins whose preview comes back null are left out, and a repeated id keeps the later
 * entry.
 */
package com.talleto.launcher

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.SkinRepository

internal suspend fun loadPreviews(
    skins: List<SkinInfo>,
    context: Context
): Map<String, ImageBitmap> =
    skins.mapNotNull { skin ->
        SkinRepository.loadPreview(context, skin)?.let { skin.id to it.asImageBitmap() }
    }.toMap()
