/*
 * Supplied as RowScope content, it reads style.bgPattern on each composition to choose both the
 * chip label and its selected flag. It then gives the chip a click action built from
 * PatternRemoveAction, which is remembered on onStyle, style and onBack.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

// Chip that removes the background pattern; shown selected while no pattern is set.
internal class PatternChipRow(
    private val style: WidgetStyle,
    private val onStyle: (WidgetStyle) -> Unit,
    private val onBack: () -> Unit,
    private val dirty: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(chipRow: RowScope) {
        val bgPattern = style.bgPattern
        // The label is one of two fixed strings, chosen by whether a pattern is set.
        val off = if (bgPattern == null) "\u4e0d\u4f7f\u7528\u7eb9\u7406" else "\u79fb\u9664\u7eb9\u7406"
        val active = bgPattern == null
        // weight needs the RowScope receiver, hence with(chipRow). Keying remember on style means
        // a click never copies an older style.
        SourceChip(off,
                active, with(chipRow) { Modifier.weight(1f) },
                onClick = remember(onStyle, style, onBack) { PatternRemoveAction(onStyle, style, onBack) })
    }
}
