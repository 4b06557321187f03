/*
 * Ends a resize by clearing resizingId, whatever widget id arrives.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class WidgetResizeEndAction(private val resizingId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) { resizingId.value = null }
}
