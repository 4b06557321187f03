package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppListProvider
import kotlinx.coroutines.CoroutineScope

/** Loads an app icon at the given target size in pixels. */
internal fun AppIconLoader(
    context: Context,
    packageName: String,
    targetPx: Int,
): suspend CoroutineScope.() -> ImageBitmap? = {
    AppListProvider.getIcon(context, packageName, targetPx)
}
