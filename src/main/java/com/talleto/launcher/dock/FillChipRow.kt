/*
 * Lays out the background fill chooser inside a Row, with one SourceChip per mode, each wired to a
 * FillChipClick that stores that mode.
 */
package com.talleto.launcher.dock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.BgFill
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.ui.SourceChip

internal class FillChipRow(
    private val style: com.talleto.launcher.data.WidgetStyle,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData
) {
    // One equally weighted chip per background image fill mode.
    @Composable
    operator fun invoke(scope: RowScope) {
        // These strings are compared directly with style.bgImageFill, so a stored value outside
        // the four matches no chip.
        for (fill in listOf("FILL", "FIT", "CROP", "TILE")) {
            // Modifier.weight is a RowScope extension, hence with(scope); the second argument is
            // true for the current mode only.
            SourceChip(
                BgFill.displayName(fill),
                style.bgImageFill == fill,
                with(scope) { Modifier.weight(1.0f) },
                onClick = FillChipClick(fill, onUpdate, bar, style)
            )
        }
    }
}
