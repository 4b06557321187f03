/*
 * Private callable that passes a list of recycle bin entries, with the captured scope and context,
 * to persistRecycleBin.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.RecycleBinEntry
import kotlinx.coroutines.CoroutineScope

private class PersistRecycleBinAction(
    private val scope: CoroutineScope,
    private val context: Context,
) : (List<RecycleBinEntry>) -> Unit {

    override fun invoke(items: List<RecycleBinEntry>) {
        persistRecycleBin(scope, context, items)
    }
}
