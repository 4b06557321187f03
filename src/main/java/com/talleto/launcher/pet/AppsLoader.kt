/*
 * Wraps AppListProvider.loadApps so callers hold the context once and load the app list on demand.
 */
package com.talleto.launcher.pet

import android.content.Context
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/** 加载应用列表 */
class AppsLoader(private val context: Context) {
    fun load(): List<AppInfo> = AppListProvider.loadApps(context)
}
