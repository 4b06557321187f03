package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/** Binds the label to [key] (a [com.talleto.launcher.data.LabelBind] id), then goes back. */
internal class LabelBindChipClick(
    private val widget: WidgetData,
    private val key: String,
    private val onUpdate: (WidgetData) -> Unit,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onUpdate(widget.copy(labelBind = key))
        onBack()
    }
}
