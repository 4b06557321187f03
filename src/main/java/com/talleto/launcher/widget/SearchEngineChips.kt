/*
 * Lays out one equally weighted chip per entry in SearchEngines.ALL across a row and marks the
 * chip whose id equals the widget's searchEngine as selected.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.SearchEngines
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun RowScope.SearchEngineChips(widget: WidgetData, onUpdate: (WidgetData) -> Unit,) {
    SearchEngines.ALL.forEach { engine ->
        SourceChip(
            label = engine.name,
            selected = widget.searchEngine == engine.id,
            modifier = Modifier.weight(1f),
            onClick = remember(onUpdate, widget, engine) {
                // remember keyed on onUpdate, widget and engine returns the same
                // SelectSearchEngine instance across recompositions until one of them changes, so
                // each chip's onClick stays stable.
                SelectSearchEngine(
                    onUpdate = onUpdate,
                    widget = widget,
                    engine = engine,
                )
            },
        )
    }
}
