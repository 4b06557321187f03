/*
 * Function object that writes each string it receives into the newTitle state, replacing the
 * previous value.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetNewTitle(
    private val newTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newTitle.value = value
    }
}
