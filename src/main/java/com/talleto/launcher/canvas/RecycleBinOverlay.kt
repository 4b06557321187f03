/*
 * Shows the recycle bin sheet while recycleOpen is true and composes nothing otherwise. It reads
 * the entries, builds restore, delete, clear-all and dismiss callbacks over the shared widget,
 * exit/enter animation and bin states, and hands all five to RecycleBinSheet.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxScope.RecycleBinOverlay(
    recycleOpen: MutableState<Boolean>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    widgets: MutableState<List<WidgetData>>,
    exitingWidgets: MutableState<List<WidgetData>>,
    enteringId: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
) {
    if (recycleOpen.value) {
        val entries = readRecycleEntries160(recycleBin)
        val onRestore = RestoreRecycleBinEntry(widgets, exitingWidgets, enteringId, recycleBin, scope, context)
        val onDelete = DeleteRecycleBinEntry(scope, recycleBin, context)
        val onClearAll = ClearRecycleBinAction(scope, recycleBin, context)
        val recycleOpenLocal = recycleOpen
        // Keyed on the MutableState object, so one CloseRecycleBinAction is kept across
        // recompositions. The restore, delete and clear-all callbacks above are rebuilt on each
        // recomposition.
        val onDismiss = remember(recycleOpenLocal) {
            CloseRecycleBinAction(recycleOpenLocal)
        }
        RecycleBinSheet(
            entries,
            onRestore,
            onDelete,
            onClearAll,
            onDismiss
        )
    }
}
