/*
 * Renders the settings page for one widget as settings groups chosen by its type. A clock gets a
 * seconds switch. A shape gets either a geometry chip row or a fixed status-bar-strip notice, then
 * a list of the components placed inside it; other types render nothing. The page holds no state:
 * every change is copied into a new WidgetData and passed to onUpdate. Children reach their
 * callbacks only by id, so the caller owns adding, editing and removing them.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.settingsRowPadding

// Management page: the clock's seconds toggle, and for shapes their geometry
// (or the status bar strip note) plus the list of components placed inside.
@Composable
fun ManagePage(
    widget: WidgetData,
    shapeChildren: List<WidgetData>,
    onUpdate: (WidgetData) -> Unit,
    onAddChild: () -> Unit,
    onEditChild: (String) -> Unit,
    onRemoveChild: (String) -> Unit,
) {
    if (widget.type == WidgetType.CLOCK) {
        SettingsGroup(
            "显示秒数",
            "开启后时钟变为 HH:mm:ss 并每秒刷新，关闭则只显示时:分",
        ) {
            // The description is a fixed sample time, not the live clock, and only its format
            // changes with the flag; toggling sends a copy of the widget with the new showSeconds
            // value to onUpdate.
            SettingSwitchRow(
                title = "秒数",
                desc = if (widget.showSeconds) "当前：21:36:05（每秒跳动）" else "当前：21:36（每分钟跳动）",
                checked = widget.showSeconds,
            ) { onUpdate(widget.copy(showSeconds = it)) }
        }
    }
    if (widget.type == WidgetType.SHAPE) {
        // A status bar shape gets an explanatory box in place of the geometry chips, because its
        // size and position are fixed; the children group below is shown for both kinds of shape.
        if (!widget.isStatusBarShape) {
            SettingsGroup(
                "形状",
                "纯装饰容器的几何形状，背景与边框即形状本体",
            ) {
                // ManageShapeChipRow returns a function, which is called here with the ChipRow
                // content scope as its argument.
                ChipRow { ManageShapeChipRow(widget, onUpdate)(this) }
            }
        } else {
            SettingsGroup(
                "状态栏底条",
                "宽度恒等于屏幕宽（横屏自动跟随）、贴屏幕左缘；可在下方调节高度，或向内部添加状态磁贴拼出自制状态栏",
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(Color(0xFF7C4DFF).copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "此形状固定贴边——不可拖动、不会随滑动编辑而调整位置或大小；向内添加的磁贴按其轴对齐到（越界部分被裁剪隐藏）。状态栏开启时其上部会被系统状态栏遮挡。",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
        SettingsGroup(
            "内部组件",
            "形状可作为容器：添加组件到内部，可自由拖动但不能超出形状（超出部分被裁剪隐藏）；移动/缩放形状时内部组件整体跟随",
        ) {
            ActionRow("＋ 添加组件（文本 / 图片 / 按钮 / 时钟 / App…）", onClick = onAddChild)
            // The divider and child rows appear only when children exist, so an empty list leaves
            // just the add action.
            if (shapeChildren.isNotEmpty()) {
                SettingsDivider()
                // Tapping anywhere on a row opens that child via onEditChild with its id; the ×
                // text has its own clickable, which takes taps on it instead of the row's edit
                // action and calls onRemoveChild.
                shapeChildren.forEach { c ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onEditChild(c.id) }
                            .padding(horizontal = settingsRowPadding, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 22dp badge is blue for APP children and dark grey for any other type,
                        // with the character from shapeChildTypeChar centred inside.
                        Box(
                            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (c.type == WidgetType.APP) Color(0xFF2A6BD6) else Color(0xFF2A3140),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                shapeChildTypeChar(c.type),
                                color = Color.White,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the name all leftover width, which keeps the edit label
                        // and × at the right edge; a long name is cut to one line with an
                        // ellipsis.
                        Text(
                            shapeChildName(c),
                            modifier = Modifier.weight(1f),
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // This label has no click handler of its own; the row's clickable does the
                        // editing.
                        Text("编辑", color = Color(0xFF9DC1FF), fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "×",
                            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                .clickable { onRemoveChild(c.id) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White.copy(alpha = 0.38f),
                            fontSize = 17.sp,
                        )
                    }
                }
            }
        }
    }
}
