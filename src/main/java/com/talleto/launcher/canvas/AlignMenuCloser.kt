/*
 * Builds a suspend block that clears the align-menu flag when the single, child and batch
 * selections are all empty.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * One non-null id or a non-empty batch leaves the menu flag as it is.
 */
internal fun AlignMenuCloser(
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    alignMenuOpen: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    // Close the align menu once nothing is selected any more.
    if (selectedId.value == null && selectedChildId.value == null && batchSelectedIds.value.isEmpty()) {
        alignMenuOpen.value = false
    }
}
