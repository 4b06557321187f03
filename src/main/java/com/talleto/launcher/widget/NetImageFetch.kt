package com.talleto.launcher.widget

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Any exception thrown by fetchNetImage yields null instead of propagating.
 */
internal suspend fun fetchNetImageOrNull(url: String): ImageBitmap? =
    runCatching { fetchNetImage(url) }.getOrNull()
