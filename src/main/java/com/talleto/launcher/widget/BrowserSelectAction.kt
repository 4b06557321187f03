/*
 * Invoked as a plain callback, it saves the chosen browser's package name into a copy of the
 * widget data via onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.BrowserListProvider
import com.talleto.launcher.data.WidgetData

private class BrowserSelectAction(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val browser: BrowserListProvider.BrowserInfo,
    private val showBrowserPicker: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        onUpdate(widget.copy(browserPkg = browser.packageName))
        // Runs after the update so the picker closes only once the choice is handed on.
        showBrowserPicker.value = false
    }
}
