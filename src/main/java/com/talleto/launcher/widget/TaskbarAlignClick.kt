/*
 * Click handler that stores an alignment, writing CENTER as null so that the default and an
 * explicit centre choice share one stored form.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class TaskbarAlignClick(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val align: String
) : Function0<Unit> {
    override fun invoke() {
        onUpdate(widget.copy(taskbarAlign = if (align == "CENTER") null else align))
    }

}
