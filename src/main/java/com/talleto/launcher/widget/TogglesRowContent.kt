/*
 * Shows one equal-width chip per toggle operation; tapping a chip reports a widget copy whose
 * toggleOp is that chip's code.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

internal class TogglesRowContent(
    private val widget: WidgetData,
    private val onUpdate: (WidgetData) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        val widget = widget
        val onUpdate = onUpdate
        // Chip label paired with the toggle operation it selects
        val items = listOf(
            "静音" to "MUTE_TOGGLE",
            "勿扰" to "DND_TOGGLE",
            "手电筒" to "TORCH",
            "蓝牙" to "BLUETOOTH_TOGGLE",
            "WiFi" to "WIFI_TOGGLE",
            "飞行模式" to "AIRPLANE_TOGGLE",
            "自动旋转" to "ROTATE_TOGGLE",
            "移动数据" to "MOBILE_DATA_TOGGLE",
            "热点" to "HOTSPOT_TOGGLE",
            "自动亮度" to "AUTO_BRIGHTNESS_TOGGLE",
        )

        for ((label, opCode) in items) {
            // If toggleOp matches no code, for example when it is null, no chip is selected.
            val selected = widget.toggleOp == opCode
            // weight is only available inside RowScope, which is why the call is scoped to p1.
            val modifier = with(p1) { Modifier.weight(1f) }
            // remember runs inside the loop, so the list must keep the same length and order to
            // keep each chip's cached handler in its own slot.
            val onClick = remember(onUpdate, widget, opCode) {
                { onUpdate(widget.copy(toggleOp = opCode)) }
            }

            SourceChip(
                label = label, selected = selected, modifier = modifier,
                onClick = onClick,
            )
        }
    }
}
