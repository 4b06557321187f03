/*
 * Gives a no-argument callback that clears the recycle bin by forwarding its coroutine scope, bin
 * state and context to clearRecycleBin, with no confirmation step here.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.RecycleBinEntry
import kotlinx.coroutines.CoroutineScope

internal class ClearRecycleBinAction(
    private val scope: CoroutineScope,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        clearRecycleBin(scope, recycleBin, context)
    }
}
