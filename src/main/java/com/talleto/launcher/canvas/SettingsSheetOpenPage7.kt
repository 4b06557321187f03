/*
 * Click handler that switches the shared page state to page 7.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class SettingsSheetOpenPage7(
    private val page: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        page.value = 7
    }
}
