/*
 * Binds a scope and context so persistRecycleBin can be handed on as a callback that takes only
 * the entries.
 */
package com.talleto.launcher.canvas

import android.content.Context

import com.talleto.launcher.data.RecycleBinEntry

import kotlinx.coroutines.CoroutineScope

/** Passed to [deleteWidget] — pin the scope + context. */
internal class PersistRecycleBinRef(
    private val scope: CoroutineScope,
    private val context: Context
) : (List<RecycleBinEntry>) -> Unit {
    override fun invoke(entries: List<RecycleBinEntry>) {
        persistRecycleBin(scope, context, entries)
    }
}
