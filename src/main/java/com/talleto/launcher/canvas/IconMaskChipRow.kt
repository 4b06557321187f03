/*
 * Draws one selectable chip per icon shape and marks the chip whose value equals
 * settings.iconMask.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SourceChip

/** 图标形状选项：原始 / 圆形 / 圆角 */
@Composable
internal fun RowScope.IconMaskChipRow(
    settings: LauncherSettings,
    actions: LauncherActions
) {
    // These values are compared with settings.iconMask, so they must match the stored strings
    // exactly; an unmatched value leaves every chip unselected.
    val options = listOf(
        "原始" to "ORIGINAL",
        "圆形" to "CIRCLE",
        "圆角" to "ROUNDED"
    )
    for ((label, value) in options) {
        val selected = settings.iconMask == value
        // remember keyed on actions and value keeps the same click object across recompositions,
        // and the weight of 1 gives each of the three chips an equal share of the row.
        SourceChip(
            label = label,
            selected = selected,
            onClick = remember(actions, value) { SetIconMaskAction(actions, value) },
            modifier = Modifier.weight(1f)
        )
    }
}
