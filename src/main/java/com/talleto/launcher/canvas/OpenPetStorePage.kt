/*
 * Callback that sets the shared page state to 8 each time it runs.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class OpenPetStorePage(
    private val page: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        page.value = 8
    }
}
