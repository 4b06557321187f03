/*
 * Switch callback that emits a copy of its widget snapshot with showOnState set to the switch
 * value, leaving visTempNA untouched.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/** 可见性——只改 showOnState */
internal class VisibilityStateUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData
) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        onUpdate(widget.copy(showOnState = on))
    }

}
