/*
 * Callback that passes onUpdate a copy of the widget whose local source URI is null.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class ClearLocalSourceAction(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : Function0<Unit> {
    override fun invoke() {
        onUpdate(widget.copy(localSourceUri = null))
    }
}
