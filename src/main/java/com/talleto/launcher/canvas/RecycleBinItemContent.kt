/*
 * Builds a remembered composable renderer that takes an index, looks up that entry in items and
 * draws it as a RecycleBinRow with restore and delete-forever actions.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.RecycleBinEntry

@Composable
private fun RecycleBinItemContent(
    items: List<RecycleBinEntry>,
    onRestore: (RecycleBinEntry) -> Unit,
    onDeleteForever: (RecycleBinEntry) -> Unit,
) = remember<@Composable (LazyItemScope, Int) -> Unit>(items, onRestore, onDeleteForever) {
    { scope: LazyItemScope, i: Int ->
        with(scope) {
            val entry = items[i]
            // The per-entry callbacks are remembered with the entry as a key, so a row keeps the
            // same lambdas until its entry or handler changes.
            RecycleBinRow(
                entry,
                remember(onRestore, entry) { { onRestore(entry) } },
                remember(onDeleteForever, entry) { { onDeleteForever(entry) } },
            )
        }
    }
}
