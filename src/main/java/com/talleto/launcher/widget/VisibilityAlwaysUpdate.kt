/*
 * Switch callback bound to one widget snapshot. Each toggle emits a copy of that snapshot with
 * visTempNA set to the switch value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/** 可见性——只改 visTempNA，不联动 showOnState */
internal class VisibilityAlwaysUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData
) : Function1<Boolean, Unit> {

    override fun invoke(on: Boolean) {
        onUpdate(widget.copy(visTempNA = on))
    }

}
