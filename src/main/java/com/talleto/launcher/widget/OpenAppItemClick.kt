/*
 * Turns a tap into an OPEN_APP action for the captured app's package. The clicked argument is
 * ignored, so the captured app is always used.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.WidgetAction

internal class OpenAppItemClick(
    private val onApply: (WidgetAction) -> Unit,
    private val app: AppInfo,
) : (AppInfo) -> Unit {
    override fun invoke(clicked: AppInfo) {
        onApply(WidgetAction("OPEN_APP", app.packageName))
    }
}
