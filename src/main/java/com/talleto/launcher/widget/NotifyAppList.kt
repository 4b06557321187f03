/*
 * Returns AppListProvider.loadApps(context) unchanged, as a suspending call run from a coroutine.
 */
package com.talleto.launcher.widget

import android.content.Context

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

suspend fun loadNotifyAppList(context: Context): List<AppInfo> = AppListProvider.loadApps(context)
