/*
 * Lays out one SourceChip for each of FILL, FIT, CROP and TILE, each given equal width with
 * weight(1f). A chip is shown selected when style.bgImageFill equals its key, and clicking it runs
 * FillStyleUpdate for that key.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.BgFill
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun RowScope.FillChipRow(style: WidgetStyle, onStyle: (WidgetStyle) -> Unit) {
    // The list is a fixed literal, so each remember call keeps the same slot across
    // recompositions. Keying on f as well as onStyle and style gives each chip its own callback.
    for (f in listOf("FILL", "FIT", "CROP", "TILE")) SourceChip(
        BgFill.displayName(f), style.bgImageFill == f,
        Modifier.weight(1f), onClick = remember(onStyle, style, f) { FillStyleUpdate(f, onStyle, style) },
    )
}
