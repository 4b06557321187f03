/*
 * Wraps deleteRecycleEntryForever as a one-argument function object, fixing the coroutine scope,
 * recycle bin state and context at construction so a caller supplies only the entry.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.RecycleBinEntry

import kotlinx.coroutines.CoroutineScope

internal class DeleteRecycleBinEntry(
    private val scope: CoroutineScope,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val context: Context
) : Function1<RecycleBinEntry, Unit> {
    override fun invoke(entry: RecycleBinEntry) {
        deleteRecycleEntryForever(scope, recycleBinState, context, entry)
    }
}
