/*
 * Toggles auto sizing for a dock bar: turning it on clears both stored pixel sizes, and turning it
 * off pins them before passing the copy to onUpdate.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class AutoSizeToggleAction(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val autoW: Float,
    private val autoH: Float,
) : (Boolean) -> Unit {
    override fun invoke(auto: Boolean) {
        val r = if (auto) {
            bar.copy(widthPx = null, heightPx = null)
        } else {
            // Sizes already stored win, and autoW and autoH only fill in the ones that are null.
            bar.copy(widthPx = bar.widthPx ?: autoW, heightPx = bar.heightPx ?: autoH)
        }
        onUpdate(r)
    }
}
