/*
 * Toggles the folder's own id in the pick set, through the same callback used for its children.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private class FolderExpandOverlayTogglePick(
    private val onTogglePick: (String) -> Unit,
    private val folder: WidgetData
) : () -> Unit {
    override fun invoke() = onTogglePick(folder.id)
}
