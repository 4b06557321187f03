package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/**
 * Loads the icon of an installed app through [AppListProvider].
 */
suspend fun loadAppIcon(context: Context, app: AppInfo): ImageBitmap {
    // Only the package name selects the icon; other AppInfo fields are ignored.
    return AppListProvider.getIcon(context, app.packageName)
}
