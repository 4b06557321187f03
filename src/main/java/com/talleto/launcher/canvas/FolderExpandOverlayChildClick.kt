/*
 * Handles a tap on a child item: in pick mode it toggles that child's id, otherwise it opens the
 * child.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private class FolderExpandOverlayChildClick(
    private val pickMode: Boolean,
    private val onTogglePick: (String) -> Unit,
    private val child: WidgetData,
    private val onOpenChild: (WidgetData) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (pickMode) onTogglePick(child.id) else onOpenChild(child)
    }
}
