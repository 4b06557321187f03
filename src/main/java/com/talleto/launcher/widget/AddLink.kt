/*
 * Bundles an addLink call on a stored ColumnScope as a no-argument function object, fixing its
 * callback, widget and text states when built.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

private class AddLink(
    private val columnScope: ColumnScope,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val newUrl: MutableState<String>,
    private val newTitle: MutableState<String>,
) : () -> Unit {
    /**
     * Each invocation repeats the same addLink call with those captured values.
     */
    override fun invoke() =
        columnScope.addLink(onUpdate, widget, newUrl, newTitle)
}
