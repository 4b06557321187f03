/*
 * Switch callback that writes visTempNA from the switch. For example, switching off a widget whose
 * showOnState is true yields both fields false, while switching on keeps the stored showOnState.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/** 可见性——关闭时一并关闭 showOnState */
internal class VisibilityShowOnStateUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData
) : Function1<Boolean, Unit> {

    override fun invoke(on: Boolean) {
        onUpdate(
            widget.copy(
                visTempNA = on,
                showOnState = if (on) widget.showOnState else false
            )
        )
    }

}
