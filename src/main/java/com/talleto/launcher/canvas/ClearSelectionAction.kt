/*
 * Returns a remembered callback that resets every selection holder: it empties the batch set,
 * closes the align menu and nulls the four single-selection ids. Since remember has no keys, it
 * keeps the holders given on first composition.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 清空所有选中态。 */
@Composable
internal fun rememberClearSelection(
    batchSelectedIds: MutableState<Set<String>>,
    alignMenuOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedBarId: MutableState<String?>,
): () -> Unit = remember { {
    batchSelectedIds.value = emptySet()
    alignMenuOpen.value = false
    selectedId.value = null
    selectedChildId.value = null
    selectedDockItem.value = null
    selectedBarId.value = null
} }
