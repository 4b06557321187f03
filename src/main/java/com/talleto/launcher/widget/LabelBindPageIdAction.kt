package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

// Binding a new id also resets the binding's dependent fields.
private class LabelBindPageIdAction(private val widget: WidgetData, private val id: String?, private val onUpdate: (WidgetData) -> Unit, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Re-picking the current id skips the update, so param and format survive; back still
        // runs.
        if (widget.labelBind != id) onUpdate(widget.copy(labelBind = id, labelBindParam = null, labelBindFormat = null))
        onBack()
    }
}
