/*
 * A no-argument callback that removes one child by passing its id to onRemoveChild.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private class RemoveChildAction(
    private val onRemoveChild: (String) -> Unit,
    private val child: WidgetData,
) : () -> Unit {
    override fun invoke() {
        onRemoveChild(child.id)
    }
}
