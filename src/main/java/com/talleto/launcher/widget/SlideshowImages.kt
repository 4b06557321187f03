package com.talleto.launcher.widget

import android.content.Context
import android.net.Uri

/** Lists the slideshow images in [dirStr]. Empty on failure. */
internal suspend fun listSlideshowImagesOrEmpty(context: Context, dirStr: String): List<Uri> =
    runCatching { listSlideshowImages(context, dirStr) }.getOrDefault(emptyList())
