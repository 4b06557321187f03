/*
 * Closes the app picker by clearing its flag, and also resets the search query to an empty string.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClosePickerAction(private val pickingApp: MutableState<Boolean>, private val query: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pickingApp.value = false
        query.value = ""
    }
}
