package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/**
 * Icons are requested at size 96. Apps without an icon are left out; a duplicate package name keeps only the last icon.
 */
suspend fun loadNotifyAppIcons(list: List<AppInfo>, context: Context): Map<String, ImageBitmap> =
    list.mapNotNull { app -> AppListProvider.getIcon(context, app.packageName, 96)?.let { app.packageName to it } }.toMap()
