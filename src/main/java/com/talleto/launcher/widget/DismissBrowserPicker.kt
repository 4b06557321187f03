/*
 * Callback object that hides the browser picker by clearing the shared showBrowserPicker flag.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal class DismissBrowserPicker(
    private val showBrowserPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBrowserPicker.value = false
    }
}
