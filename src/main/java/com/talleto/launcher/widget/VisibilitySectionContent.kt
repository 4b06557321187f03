/*
 * Builds the visibility part of a widget's settings panel as a column of switch rows, each of
 * which reports a changed copy of the widget through onUpdate. The desktop switch is shown for
 * every widget. The default-hidden and auto-show switches appear only for widgets that have a
 * parent shape or are TEXT, but never for MESSAGE_ANCHOR. MESSAGE_ANCHOR gets its own
 * default-hidden switch instead.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.widgetToggleOp
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

/**
 * "可见性"配置段。
 *
 * 不同组件只显示各自适用的项：
 *  - 「在桌面上显示」：所有组件——决定组件是否出现在桌面。
 *  - 「默认隐藏」/「开启后自动显示」：有父形状的组件或消息文字（锚点除外）；
 *    「开启后自动显示」是否可用由 widgetToggleOp + 消息文字是否绑定应用决定。
 *  - 锚点（MESSAGE_ANCHOR）只有自己的「默认隐藏」。
 */
@Composable
fun ColumnScope.VisibilitySectionContent(widget: WidgetData, onUpdate: (WidgetData) -> Unit) {
        // true =「在桌面上显示」开（默认显示）
        val desktopVisible = !widget.hidden
        // The switch shows the inverse of hidden, so toggling stores the inverse back. The
        // remember key includes widget, so every new copy rebuilds the lambda and it never writes
        // over newer fields with a stale widget.
        SettingSwitchRow(
            title = "在桌面上显示",
            desc = if (widget.hidden)
                "当前已隐藏（关闭后整个组件" +
                    (if (widget.type == WidgetType.SHAPE) "连同内部全部图标" else "") +
                    "都不显示）；打开恢复显示"
            else
                "当前显示中（这是「隐藏组件」动作的恢复开关，与下方「默认隐藏」无关）",
            checked = desktopVisible,
            onToggle = remember(onUpdate, widget) { { checked: Boolean -> onUpdate(widget.copy(hidden = !checked)) } },
        )
        if ((widget.parentShapeId != null || widget.type == WidgetType.TEXT)
            && widget.type != WidgetType.MESSAGE_ANCHOR) {
            val togOp = widgetToggleOp(widget)
            // A null or blank notifyPkg counts as unbound, so the message-specific wording and
            // enabling below apply only to TEXT bound to a package.
            val msgBound = widget.type == WidgetType.TEXT && !widget.notifyPkg.isNullOrBlank()
            SettingsDivider()
            SettingSwitchRow(
                title = "默认隐藏",
                desc = when {
                    // Branch order matters here, because a hidden TEXT is caught first. Unbound
                    // TEXT and the else case show the same text.
                    widget.defHidden && widget.type == WidgetType.TEXT ->
                        if (msgBound) "平时不显示；开启下方「开启后自动显示」后，该应用来新通知时自动现身、读完自动隐藏（编辑模式始终可见）"
                        else "日常模式不显示（编辑模式始终可见，可正常编辑）"
                    !widget.defHidden -> "日常模式始终显示"
                    else -> "日常模式不显示（编辑模式始终可见，可正常编辑）"
                },
                checked = widget.defHidden,
                onToggle = remember(onUpdate, widget) { { checked: Boolean -> onUpdate(widget.copy(defHidden = checked)) } },
            )
            // The auto-show row appears only while defHidden is true, since it can only override a
            // default hide.
            if (widget.defHidden) {
                SettingsDivider()
                // The row is enabled when widgetToggleOp returns non-null or when the text is
                // message-bound. An unbound widget with no toggle op sees the row greyed out.
                SettingSwitchRow(
                    title = "开启后自动显示",
                    desc = when {
                        // msgBound is tested before togOp == null, so bound text gets notification
                        // wording even when it has no toggle op.
                        msgBound && widget.showOnState -> "该应用有新通知时自动显示，读完自动隐藏"
                        msgBound -> "关联应用有新通知时覆盖默认隐藏，自动显示出来"
                        togOp == null -> "本组件未绑定开关动作，无法自动显示"
                        widget.type == WidgetType.CELL && widget.showOnState ->
                            "信号可用（飞行模式关闭）时自动显示，开启飞行模式后自动隐藏"
                        widget.type == WidgetType.CELL -> "信号可用（飞行模式关闭）时覆盖默认隐藏，自动显示出来"
                        widget.showOnState -> "开关生效时自动显示，关闭后自动隐藏"
                        else -> "绑定的开关生效时覆盖默认隐藏，自动显示出来"
                    },
                    checked = widget.showOnState,
                    enabled = togOp != null || msgBound,
                    onToggle = remember(onUpdate, widget) { { checked: Boolean -> onUpdate(widget.copy(showOnState = checked)) } },
                )
            }
        }
        // This block and the one above exclude each other by type.
        if (widget.type == WidgetType.MESSAGE_ANCHOR) {
            SettingsDivider()
            SettingSwitchRow(
                title = "默认隐藏",
                desc = if (widget.defHidden) "空闲时组件隐藏，来消息自动现身闪烁；消息读完自动隐藏（编辑模式始终可见）"
                else "空闲时显示信封占位图标；开启后组件只在有未读消息时出现",
                checked = widget.defHidden,
                onToggle = remember(onUpdate, widget) { { checked: Boolean -> onUpdate(widget.copy(defHidden = checked)) } },
            )
        }
}
