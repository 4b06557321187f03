package com.talleto.launcher.widget

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

/** Decode one slideshow frame; null if it can't be read. */
internal suspend fun loadSlideshowBitmap(context: Context, uri: Uri): ImageBitmap? =
    runCatching {
        // A null stream or any error while reading or decoding yields null.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeSampledBitmap() }
    }.getOrNull()
