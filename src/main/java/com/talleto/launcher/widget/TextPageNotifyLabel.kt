/*
 * Looks up the app label for the widget's notifyPkg off the main thread and stores it in
 * notifyAppLabel.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun textPageNotifyLabel(
    widget: WidgetData,
    propContext: Context,
    notifyAppLabel: MutableState<String>,
) {
    // Without a package, notifyAppLabel is left unchanged.
    val pkg = widget.notifyPkg ?: return
    notifyAppLabel.value = withContext(Dispatchers.IO) {
        // Any lookup failure, such as an unknown package, yields null, so the package name itself
        // is stored.
        runCatching {
            propContext.packageManager.getApplicationLabel(
                propContext.packageManager.getApplicationInfo(pkg, 0),
            ).toString()
        }.getOrNull()
    } ?: pkg
}
