/*
 * Sets the shared exit-confirmation flag to true; the dismiss action and the dialog buttons set it
 * back to false.
 */
package com.talleto.launcher

import androidx.compose.runtime.MutableState

private class OpenExitConfirmAction(
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitConfirm.value = true
    }
}
