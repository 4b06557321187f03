/*
 * Draws two equal-width orientation chips in a row; bar.horizontal decides which one is selected,
 * and each chip's click sets that flag through its own action.
 */
package com.talleto.launcher.dock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun RowScope.OrientationChips(bar: DockBarData, onUpdate: (DockBarData) -> Unit) {
    SourceChip("横向", selected = bar.horizontal, modifier = Modifier.weight(1f), onClick = SetHorizontalAction(onUpdate, bar))
    SourceChip("竖向", selected = !bar.horizontal, modifier = Modifier.weight(1f), onClick = SetVerticalAction(onUpdate, bar))
}
