/*
 * Returns a remembered callback that flips multi-select mode and always closes the align menu,
 * then clears selection state according to the new mode.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 切换多选模式（进入时清掉单选，退出时清空批选）。 */
@Composable
internal fun rememberToggleMultiSelect(
    multiSelectMode: MutableState<Boolean>,
    alignMenuOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    batchSelectedIds: MutableState<Set<String>>,
    hidePickFor: MutableState<Pair<String, String>?>,
): () -> Unit = remember { {
    multiSelectMode.value = !multiSelectMode.value
    alignMenuOpen.value = false
    // This reads the value just flipped: entering the mode clears single selections and closes
    // properties, while leaving it drops the batch set and hidePickFor.
    if (multiSelectMode.value) {
        selectedId.value = null
        selectedDockItem.value = null
        selectedBarId.value = null
        propertyOpen.value = false
    } else {
        batchSelectedIds.value = emptySet()
        hidePickFor.value = null
    }
} }
