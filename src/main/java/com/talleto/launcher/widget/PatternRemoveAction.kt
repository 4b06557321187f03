/*
 * Click action that passes the captured style, with bgPattern cleared, to onStyle and then calls
 * onBack.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// Clears the pattern and goes back.
internal class PatternRemoveAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() { onStyle(style.copy(bgPattern = null)); onBack() }
}
