/*
 * Callback that cancels a pending portal pick by setting the shared pick-target id to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

private class ClearPortalPick(
    private val portalPickForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        portalPickForId.value = null
    }
}
