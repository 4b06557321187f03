/*
 * Clears the pending app-add request by setting the shared pendingAppAdd state to null when
 * invoked.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class AppAddClearPendingAction(
    private val pendingAppAdd: MutableState<AppAddRequest?>,
) : () -> Unit {
    override fun invoke() {
        pendingAppAdd.value = null
    }
}
