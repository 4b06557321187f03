package com.talleto.launcher.dock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

/** Chip row content choosing between a linear and a radial gradient. */
internal fun GradientKindRow(
    grad: GradientSpec, onUpdate: (DockBarData) -> Unit, bar: DockBarData,
    style: WidgetStyle
): @Composable RowScope.() -> Unit = {
    SourceChip("线性", grad.kind != "RADIAL", Modifier.weight(1f),
        onClick = LinearGradientUpdater(grad, onUpdate, bar, style))
    SourceChip("径向", grad.kind == "RADIAL", Modifier.weight(1f),
        onClick = RadialGradientUpdater(grad, onUpdate, bar, style))
}
