/*
 * Selection is exclusive: any kind other than "RADIAL", including an unknown string, selects the
 * linear chip, so exactly one chip is lit. Each click runs a remembered action that passes a
 * transform setting the new kind on grad to appearancePageUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

// 渐变类型：线性 / 径向两个等权 chip。
@Composable
internal fun RowScope.GradientKindChipRow(
    grad: GradientSpec,
    onStyle: (WidgetStyle) -> Unit,
    style: WidgetStyle,
) {
    // LINEAR / RADIAL 各一个 chip
    val linearSelected = grad.kind != "RADIAL"
    // Keyed on onStyle, style and grad, so a click never applies an outdated gradient or style.
    val linearClick = remember(onStyle, style, grad) { LinearGradientAction(grad, onStyle, style) }
    SourceChip(
        label = "线性",
        selected = linearSelected,
        modifier = Modifier.weight(1f),
        onClick = linearClick,
    )
    val radialSelected = grad.kind == "RADIAL"
    val radialClick = remember(onStyle, style, grad) { RadialGradientAction(grad, onStyle, style) }
    SourceChip(
        label = "径向",
        selected = radialSelected,
        modifier = Modifier.weight(1f),
        onClick = radialClick,
    )
}
