package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppShortcutProvider

/** 应用图标（AppShortcutProvider 缓存）。 */
internal suspend fun loadShortcutAppIcon(
    context: Context,
    packageName: String,
    shortcutId: String,
): ImageBitmap? =
    AppShortcutProvider.cachedIcon(context, packageName, shortcutId)
