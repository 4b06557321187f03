/*
 * Text-field callback for the path. pathInput keeps the raw text as typed, while the widget gets
 * the trimmed text, and blank input such as "  " is stored as a null path.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

internal class NetTextPathChanged(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val pathInput: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        pathInput.value = it
        val t = it.trim()
        onUpdate(widget.copy(path = if (t.isEmpty()) null else t))
    }
}
