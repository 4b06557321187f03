package com.talleto.launcher.canvas

import android.content.Context

import com.talleto.launcher.data.RecycleBinEntry

import kotlinx.coroutines.CoroutineScope

/** Persists the recycle bin with the captured scope + context. */
internal class PersistRecycleBinRef2(
    private val scope: CoroutineScope,
    private val context: Context
) : (List<RecycleBinEntry>) -> Unit {
    /**
     * Same forwarding as PersistRecycleBinRef: entries go on unchanged with the captured scope and
     * context.
     */
    override fun invoke(entries: List<RecycleBinEntry>) {
        persistRecycleBin(scope, context, entries)
    }
}
