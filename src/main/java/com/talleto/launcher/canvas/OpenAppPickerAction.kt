/*
 * Opens the app picker by setting its flag to true; ClosePickerAction sets it back.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class OpenAppPickerAction(private val pickingApp: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickingApp.value = true
    }
}
