package com.talleto.launcher.widget

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception thrown by fetchNetImage yields null instead of propagating, except the caller's
 * cancellation.
 */
internal suspend fun fetchNetImageOrNull(url: String): ImageBitmap? =
    runCatching { fetchNetImage(url) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
