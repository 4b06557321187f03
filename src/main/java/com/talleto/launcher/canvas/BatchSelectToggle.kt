/*
 * Toggles an id in the shared batch-selection set by assigning a new set, so readers of the state
 * see the change.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 批量选中切换：已选则移除，未选则加入。 */
internal class BatchSelectToggle(private val batchIds: MutableState<Set<String>>) : (String) -> Unit {
    override fun invoke(id: String) {
        batchIds.value = if (id in batchIds.value) batchIds.value - id else batchIds.value + id
    }
}
