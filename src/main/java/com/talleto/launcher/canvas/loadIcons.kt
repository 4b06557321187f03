/*
 * Maps each matched app's package name to its icon loaded at size 128; if a package name appears
 * twice, the later icon is kept.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

private suspend fun loadIcons(
    matchedApps: List<AppInfo>,
    context: Context
): Map<String, ImageBitmap?> =
    matchedApps.associate { it.packageName to AppListProvider.getIcon(context, it.packageName, 128) }
