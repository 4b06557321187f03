/*
 * Click handler for one fixed minutes choice that sends onUpdate a widget copy with minutes set to
 * that value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class NetTextMinutesSelected(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val minutes: Int,
) : () -> Unit {

    override fun invoke() {
        onUpdate(widget.copy(minutes = minutes))
    }
}
