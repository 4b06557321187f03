/*
 * Function object that sends onUpdate a copy of the widget with searchEngine set to the engine's
 * id, leaving the original widget as it was.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.SearchEngines
import com.talleto.launcher.data.WidgetData

internal class SelectSearchEngine(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val engine: SearchEngines.Engine,
) : () -> Unit {
    override fun invoke() =
        onUpdate(widget.copy(searchEngine = engine.id))
}
