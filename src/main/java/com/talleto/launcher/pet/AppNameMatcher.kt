/*
 * Resolves a name to a package name by scanning the app list in order, so when several labels
 * match, list order decides.
 */
package com.talleto.launcher.pet

import com.talleto.launcher.data.AppInfo

/**
 * 按应用名查包名:取第一个名称相等或互相包含的应用。
 */
class AppNameMatcher(private val apps: List<AppInfo>) : (String) -> String? {

    override fun invoke(name: String): String? {
        // 相等或互相包含的第一个应用,全无 → null
        return apps.firstOrNull { it.label == name || it.label.contains(name) || name.contains(it.label) }
            ?.packageName
    }
}
