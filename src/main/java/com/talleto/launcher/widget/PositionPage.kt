/*
 * Shows two settings groups for a widget: a portal switch with a row for choosing the target, and
 * a pin-to-screen switch with size sliders. Both groups appear only for non-folder widgets that
 * are outside the dock and have no parent shape. Each change goes out through onUpdate as a copy
 * of the passed widget and nothing is stored here, so the caller must pass the updated widget back
 * for the rows to show it. Picking the portal target is handed to onSetPortalTarget.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import kotlin.math.roundToInt

/** Position settings of a widget: the portal target point and pinning to the screen. */
@Composable
fun PositionPage(
    widget: WidgetData, isDockItem: Boolean, onUpdate: (WidgetData) -> Unit, onSetPortalTarget: () -> Unit,
) {
    // Density converts the stored pixel sizes into the dp values the sliders show, and converts
    // slider values back into pixels.
    val density = LocalDensity.current

    // This is the same gate as the pin group below, so a widget hidden from one group is hidden
    // from both.
    if (widget.type != WidgetType.FOLDER && !isDockItem && widget.parentShapeId == null) {
        // A portal point at (0, 0) counts as not set
        val hasPortalPoint = widget.portalX != 0f || widget.portalY != 0f
        SettingsGroup(
            title = "传送门",
            description = "开启后日常点击本组件不再执行原动作，而是平滑飞行到画布另一处的传送点；屏幕底部\"返回\"胶囊或返回键可飞回来源位置。文件夹不支持传送门（点击始终展开）",
        ) {
            (
                if (!widget.portalEnabled) "当前关闭；点击仍执行组件原本的动作"
                else if (!hasPortalPoint) "已开启但尚未设置传送点；点击下方\"设置传送点\"选取目标位置"
                else "已开启：点击直接飞往传送点（${widget.portalX.roundToInt()}, ${widget.portalY.roundToInt()}）"
            ).let { description ->
                SettingSwitchRow(
                    title = "启用传送门",
                    desc = description,
                    checked = widget.portalEnabled,
                    onToggle = remember(onUpdate, widget) {
                        { enabled: Boolean -> onUpdate(widget.copy(portalEnabled = enabled)) }
                    },
                )
            }
            // Turning the portal off only changes portalEnabled, so the stored portalX and portalY
            // are kept and come back when it is turned on again.
            if (widget.portalEnabled) {
                SettingsDivider()
                ActionRow(
                    text = "◎ 设置传送点（拖动桌面到目标位置后点确认）",
                    onClick = remember(onSetPortalTarget) { { onSetPortalTarget() } },
                )
            }
        }
    }

    if (!isDockItem && widget.type != WidgetType.FOLDER && widget.parentShapeId == null) {
        SettingsGroup(
            title = "固定到屏幕",
            description = "固定后组件不随画布平移缩放，钉在屏幕位置（编辑模式下可拖动改位置）；固定时默认套用工具条同款背景样式",
        ) {
            // The callback is remembered with the widget as a key, so each toggle copies the
            // current widget rather than an older one. Pinning gives a widget without any
            // background the toolbar's background.
            SettingSwitchRow(
                title = "固定到屏幕",
                desc = if (widget.pinned) "已固定：按屏幕坐标显示，画布动它不动" else "未固定：跟随画布平移缩放",
                checked = widget.pinned,
                onToggle = remember(onUpdate, widget) { PositionPageStyleToggle(onUpdate, widget) },
            )
            if (widget.pinned) {
                SettingsDivider()
                // Status-bar shapes get only a height slider, and their width is never changed
                // here.
                if (!widget.isStatusBarShape) {
                    FieldLabel("固定态宽度")
                    // The width is stored in pixels and shown in dp, clamped to 24..800. At
                    // density 2, 1000 px shows as 500 dp and 2000 px shows as 800 dp. Moving the
                    // slider to 300 writes 600 px, and the clamp itself never writes anything
                    // back.
                    SliderRow((with(density) { widget.width.toDp().value.coerceIn(24f, 800f) }), "${(with(density) { widget.width.toDp().value.coerceIn(24f, 800f) }).roundToInt()} dp", 24f..800f, remember(density, onUpdate, widget) { { value: Float -> onUpdate(widget.copy(width = with(density) { value.dp.toPx() })) } })
                }
                FieldLabel(if (widget.isStatusBarShape) "状态栏高度" else "固定态高度")
                // Height uses the same pixel/dp conversion and clamp as width.
                SliderRow((with(density) { widget.height.toDp().value.coerceIn(24f, 800f) }), "${(with(density) { widget.height.toDp().value.coerceIn(24f, 800f) }).roundToInt()} dp", 24f..800f, remember(density, onUpdate, widget) { { value: Float -> onUpdate(widget.copy(height = with(density) { value.dp.toPx() })) } })
            }
        }
    }
}
