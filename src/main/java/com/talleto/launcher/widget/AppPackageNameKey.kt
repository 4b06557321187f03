/*
 * Supplies each AppInfo's package name as a reusable function object.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.AppInfo

private object AppPackageNameKey : (AppInfo) -> String {
    override fun invoke(app: AppInfo): String = app.packageName
}
