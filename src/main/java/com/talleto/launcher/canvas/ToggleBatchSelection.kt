/*
 * Toggles one id in the batch selection: it removes the id if present and adds it otherwise,
 * replacing the whole set.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ToggleBatchSelection(
    private val batchSelectedIdsState: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val current = batchSelectedIdsState.value
        batchSelectedIdsState.value =
            if (id in current) current - id else current + id
    }
}
