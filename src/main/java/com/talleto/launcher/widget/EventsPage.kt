/*
 * Shows the widget's event settings: one row each for tap, double tap and long press, with the
 * configured action described and a click on a row passing that trigger's key to onEditEvent.
 * Small helpers apply a style change to a widget, read a string state and resolve an icon id to a
 * display name.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetTrigger
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup

// Applies a style transformation to the given style and hands the updated widget on.
internal fun textPageUpdate(
    onUpdate: (WidgetData) -> Unit,
    widget: WidgetData,
    style: WidgetStyle,
    mutate: (WidgetStyle) -> WidgetStyle,
) {
    // mutate works on the style passed in, not on widget.style, so the caller chooses the base
    // style.
    onUpdate(widget.copy(style = mutate(style)))
}

private fun textPageValue(state: MutableState<String>): String = state.value

/**
 * A null id, or one missing from BuiltinIcons.byId, falls back to the default label.
 */
internal fun textPageIconName(iconId: String?): String =
    iconId?.let { id -> BuiltinIcons.byId[id]?.name } ?: "动作默认"

@Composable
fun EventsPage(
    widget: WidgetData,
    apps: List<AppInfo>,
    onEditEvent: (String) -> Unit,
) {
    SettingsGroup(
        title = "事件",
        description = "点击 / 双击 / 长按组件时执行的动作，点击对应条目进行编辑",
    ) {
        // When events is null, each row describes a null action.
        val events = widget.events
        EventRow(
            WidgetTrigger.displayName("TAP"),
            describeAction(events?.tap, apps),
            remember(onEditEvent) { { onEditEvent("TAP") } },
        )
        SettingsDivider()
        EventRow(
            WidgetTrigger.displayName("DOUBLE_TAP"),
            describeAction(events?.doubleTap, apps),
            remember(onEditEvent) { { onEditEvent("DOUBLE_TAP") } },
        )
        SettingsDivider()
        EventRow(
            WidgetTrigger.displayName("LONG_PRESS"),
            describeAction(events?.longPress, apps),
            remember(onEditEvent) { { onEditEvent("LONG_PRESS") } },
        )
    }
}
