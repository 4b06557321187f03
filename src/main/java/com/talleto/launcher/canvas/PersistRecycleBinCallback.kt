/*
 * Adapts persistRecycleBin to a (List<RecycleBinEntry>) -> Unit callback by fixing the coroutine
 * scope and context given at construction.
 */
package com.talleto.launcher.canvas

import android.content.Context

import com.talleto.launcher.data.RecycleBinEntry

import kotlinx.coroutines.CoroutineScope

internal class PersistRecycleBinCallback(
    private val scope: CoroutineScope,
    private val context: Context,
) : (List<RecycleBinEntry>) -> Unit {
    override fun invoke(entries: List<RecycleBinEntry>) {
        persistRecycleBin(scope, context, entries)
    }
}
