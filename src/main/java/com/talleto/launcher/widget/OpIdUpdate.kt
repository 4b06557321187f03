package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/**
 * Holds one fixed opId; each call selects that operation for the widget.
 */
internal class OpIdUpdate(
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
        private val opId: String,
) : () -> Unit {
    override fun invoke() {
        // Selecting an operation clears the values tied to the previous one
        onUpdate(widget.copy(opId = opId, opArgs = null, opLabel = null))
    }
}
