/*
 * Click handler that passes only the captured child's id, not the whole widget, to onEditChild.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class ManageEditChildClick(
    private val onEditChild: (String) -> Unit,
    private val child: WidgetData,
) : () -> Unit {

    override fun invoke() {
        onEditChild(child.id)
    }
}
