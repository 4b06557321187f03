/*
 * Sets the shared exit-confirmation flag to false, hiding the confirmation when invoked.
 */
package com.talleto.launcher

import androidx.compose.runtime.MutableState

private class DismissExitConfirmAction(
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitConfirm.value = false
    }
}
