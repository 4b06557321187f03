/*
 * Saves the viewport through LauncherRepository after a 600 ms wait, but only once the restored
 * flag is true.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.LauncherRepository
import kotlinx.coroutines.delay

internal class ViewportSaver(
    private val restored: MutableState<Boolean>,
    private val context: Context,
) : suspend (ViewportState) -> Unit {
    override suspend fun invoke(state: ViewportState) {
        // The flag is read once, before the cancellable delay, so a change during the wait does
        // not stop this save.
        val currentRestored = restored.value
        // Nothing is saved until the stored viewport has been restored.
        if (!currentRestored) return
        delay(600)
        LauncherRepository.saveViewport(context, state)
    }
}
