/*
 * Callback object that hides the browser picker menu by setting the shared flag to false.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal class DismissBrowserPickerMenu(
    private val showBrowserPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBrowserPicker.value = false
    }
}
