/*
 * Removes the search link at idx by filtering a copy of the widget's list and sending the result
 * through onUpdate; an out-of-range idx removes nothing.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class RemoveSearchLinkAction(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        val newLinks = widget.searchLinks.filterIndexed { i, _ -> i != idx }
        onUpdate(widget.copy(searchLinks = newLinks))
    }
}
