package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.talleto.launcher.data.WidgetData

/** Lays out the first four children as a 2x2 grid of preview icons sized from the available space. */
@Composable
private fun FolderPreviewGrid(children: List<WidgetData>, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val items = children.take(4)
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        // An empty folder or a zero-sized slot draws nothing instead of zero-sized icons.
        if (items.isEmpty() || cw <= 0f || ch <= 0f) {
            return@BoxWithConstraints
        }
        // Each icon is 28% of the shorter edge in pixels, so a 200x300 px slot gives 56 px icons,
        // and two icons plus their gap fill about 60% of that edge.
        val gridSide = minOf(cw, ch) * 0.28f
        val iconSide = density.run { (gridSide).toDp() }
        // The gap scales with the icon at 16%, so a 56 px icon gets about 9 px.
        val gap = iconSide * 0.16f
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                // With fewer than four children the missing slots are skipped, so a short row is
                // narrower and stays centred.
                items.getOrNull(0)?.let { PreviewIcon(it, iconSide) }
                items.getOrNull(1)?.let { PreviewIcon(it, iconSide) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                items.getOrNull(2)?.let { PreviewIcon(it, iconSide) }
                items.getOrNull(3)?.let { PreviewIcon(it, iconSide) }
            }
        }
    }
}
