package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/**
 * Icons are requested at size 96. A duplicate package name keeps only the last icon.
 */
suspend fun loadNotifyAppIcons(list: List<AppInfo>, context: Context): Map<String, ImageBitmap> =
    list.associate { app -> app.packageName to AppListProvider.getIcon(context, app.packageName, 96) }
