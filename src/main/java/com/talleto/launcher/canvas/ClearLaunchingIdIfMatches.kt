/*
 * Resets the shared launching id to null only when it still equals the given id; any other value
 * stays.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 仅当前记录仍是该 [id] 时清空。 */
internal class ClearLaunchingIdIfMatches(
    private val launchingIdDelegate: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        if (launchingIdDelegate.value == id) {
            launchingIdDelegate.value = null
        }
    }
}
