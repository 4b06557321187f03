/*
 * Lists the filtered apps as rows, marking a row selected when the current gesture binding equals
 * that app's binding, and reporting that binding to onBind on tap.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.GestureBinding

// Lazy list content: one row per app, keyed by package name.
internal class FilteredAppList(
    private val filtered: List<AppInfo>,
    private val currentBinding: String?,
    private val onBind: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keying by package name keeps each row's state tied to its app when the filtered list
        // changes.
        scope.items(filtered, key = { it.packageName }) { app ->
            GestureAppRow(
                app = app,
                selected = currentBinding == GestureBinding.app(app.packageName),
                onClick = { onBind(GestureBinding.app(app.packageName)) },
            )
        }
    }
}
