package com.talleto.launcher.widget

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.WidgetData

class NotifyAppPackageClick(
    private val onUpdate: (WidgetData) -> Unit,
    private val app: AppInfo,
    private val widget: WidgetData,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Linking a package clears the system-state link and netUrl in the same copy, but netPath is kept.
        onUpdate(widget.copy(labelBind = null, netUrl = null, notifyPkg = app.packageName))
        onBack()
    }
}
