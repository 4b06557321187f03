/*
 * Suspends while AppListProvider fetches the icon for a package name; the result may be null.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppListProvider

internal suspend fun loadBubbleAppIcon(context: Context, packageName: String): ImageBitmap? =
    AppListProvider.getIcon(context, packageName)
