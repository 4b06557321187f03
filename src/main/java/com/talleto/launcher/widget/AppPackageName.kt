/*
 * Function object that returns the given app's packageName and does nothing else.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.AppInfo

private object AppPackageName : (AppInfo) -> String {
    override fun invoke(app: AppInfo): String = app.packageName
}
