/*
 * Asks for the bound child to be removed, passing only its id.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private class DockFolderBubbleRemoveChild(
    private val onRemoveChild: (String) -> Unit,
    private val child: WidgetData
) : () -> Unit {
    override fun invoke() = onRemoveChild(child.id)
}
