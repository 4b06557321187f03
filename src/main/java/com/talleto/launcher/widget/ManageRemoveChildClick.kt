/*
 * Click handler that passes only the captured child's id, not the widget itself, to onRemoveChild.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class ManageRemoveChildClick(
    private val onRemoveChild: (String) -> Unit,
    private val child: WidgetData,
) : () -> Unit {

    override fun invoke() {
        onRemoveChild(child.id)
    }
}
