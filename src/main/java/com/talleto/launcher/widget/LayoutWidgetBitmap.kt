package com.talleto.launcher.widget

import android.content.Context
import android.graphics.Bitmap
import com.talleto.launcher.data.LayoutRepository

/** Loads the stored widget image named [name]. */
internal suspend fun loadWidgetBitmap(context: Context, name: String): Bitmap? {
    // Returns whatever the repository gives, including null, with no extra handling.
    return LayoutRepository.loadWidgetImage(context, name)
}
