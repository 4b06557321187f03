/*
 * A callback for app lists that ignores the list it receives.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.AppInfo

private object NoOpAppListCallback : (List<AppInfo>) -> Unit {
    override fun invoke(apps: List<AppInfo>) = Unit
}
