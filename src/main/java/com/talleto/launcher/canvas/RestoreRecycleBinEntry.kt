/*
 * Adapts restoreRecycleEntry to a Function1 over RecycleBinEntry, so a recycle bin list can take
 * it as a plain callback. The state holders, scope and context are fixed at construction.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

internal class RestoreRecycleBinEntry(
    private val widgetsState: MutableState<List<WidgetData>>,
    private val exitingWidgetsState: MutableState<List<WidgetData>>,
    private val enteringIdState: MutableState<String?>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val scope: CoroutineScope,
    private val context: Context
) : Function1<RecycleBinEntry, Unit> {
    override fun invoke(entry: RecycleBinEntry) {
        // The arguments go in the helper's own order, which differs from the constructor's.
        restoreRecycleEntry(
            widgetsState, exitingWidgetsState, enteringIdState,
            recycleBinState, scope, context, entry,
        )
    }
}
