/*
 * Switch callback where the on position means visible, so on writes visHidden = false and off
 * writes visHidden = true.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/** 可见性——开关值取反后写入 visHidden */
internal class VisibilityHiddenUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        onUpdate(widget.copy(visHidden = !it))
    }


}
