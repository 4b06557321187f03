/*
 * Shows a modal recycle-bin panel that lists deleted widgets and offers restore, permanent delete
 * and clear-all actions. The caller owns all state: it passes in the entry list and receives each
 * action through a callback, so nothing here removes entries or enforces the retention period.
 * RecycleBinSheet draws a dimmed full-screen scrim that closes on tap, with a centered card on
 * top. The card shows either an empty-state message or a lazy list of RecycleBinRow items followed
 * by the clear-all button. Each row works out its remaining days from deletedAt and KEEP_DAYS, and
 * uses typeName and typeColor for its labels and fallback tile.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon

/**
 * Feeds both the header and empty-state text and the per-row countdown, so changing it changes
 * only what is displayed here.
 */
private const val KEEP_DAYS = 7

/**
 * 回收站面板：已删除的组件在这里保留 7 天。
 * 支持单项「恢复」/「彻底删除」和「清空回收站」。
 */
@Composable
fun RecycleBinSheet(
    entries: List<RecycleBinEntry>,
    onRestore: (RecycleBinEntry) -> Unit,
    onDeleteForever: (RecycleBinEntry) -> Unit,
    onClearAll: () -> Unit,
    onClose: () -> Unit
) {
    // The scrim fills the screen and sits behind the card, so any tap outside the card reaches
    // this detector and calls onClose.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }
    ) {
        // The card has a fixed 560dp height and 90% of the screen width. Padding comes after
        // pointerInput, so the tap-swallowing area also covers the padded edges, and clip comes
        // before background so the fill gets rounded corners.
        Column(
            Modifier.align(Alignment.Center).fillMaxWidth(0.9f).height(560.dp)
                .clip(RoundedCornerShape(28.dp)).background(Color(0xF2161A22))
                // 吞掉面板内的点击，避免触发外层的关闭
                .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                .padding(horizontal = 18.dp, vertical = 14.dp)
        ) {
            // The title takes weight(1f), which pushes the count and the close button to the right
            // edge.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "回收站", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // Shows the current list size and the retention period, for example "3 项 · 保留 7 天"
                // for three entries.
                Text(
                    "${entries.size} 项 · 保留 $KEEP_DAYS 天",
                    color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "关闭", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClose)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            Spacer(Modifier.height(10.dp))

            if (entries.isEmpty()) {
                // weight(1f) fills the height left over inside the fixed-height card, so the
                // message sits centered in the remaining space.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("回收站是空的", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                        Text(
                            "删除的组件会在这里保留 $KEEP_DAYS 天",
                            color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }
            } else {
                // weight(1f) gives the list only the space left after the header and the clear-all
                // button, so the button stays visible at the bottom however many entries there
                // are.
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by widget.id, so ids must be unique within entries.
                    // LazyColumn rejects duplicate keys.
                    items(entries, key = { it.widget.id }) { e ->
                        RecycleBinRow(
                            entry = e,
                            onRestore = { onRestore(e) },
                            onDeleteForever = { onDeleteForever(e) }
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Calls onClearAll directly on tap, with no confirmation step in this composable.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF3A2328)).clickable(onClick = onClearAll)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("清空回收站", color = Color(0xFFFF6B6B), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Renders one entry: an icon or type tile, the name, a subtitle with the remaining days, and the
 * restore and delete actions, each forwarded to the caller's lambda.
 */
@Composable
private fun RecycleBinRow(
    entry: RecycleBinEntry,
    onRestore: () -> Unit,
    onDeleteForever: () -> Unit
) {
    val w = entry.widget
    // Elapsed time is divided by the milliseconds in one day using integer division, so partial
    // days are dropped. For example, 2.5 days after deletion this gives 7 - 2 = 5. Once 7 or more
    // days have passed the result goes negative and is clamped to 0. The value is computed only
    // when the row recomposes.
    val daysLeft = (KEEP_DAYS - (System.currentTimeMillis() - entry.deletedAt) / 86_400_000L).coerceAtLeast(0)

    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFF22272F))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标：APP 取应用图标，其它用类型色块
        if (w.type == WidgetType.APP && !w.packageName.isNullOrBlank()) {
            // Only used for APP widgets whose packageName is neither null nor blank.
            AppIcon(w.packageName, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)))
        } else {
            // Fallback tile for every non-APP type, and for APP entries with no usable package
            // name, colored by typeColor.
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(typeColor(w.type)),
                contentAlignment = Alignment.Center
            ) {
                // Only eight types have a one-character glyph. Every other type, including APP
                // without a package name, shows "?".
                Text(
                    when (w.type) {
                        WidgetType.TEXT -> "文"
                        WidgetType.IMAGE -> "图"
                        WidgetType.BUTTON -> "按"
                        WidgetType.SHAPE -> "形"
                        WidgetType.FOLDER -> "夹"
                        WidgetType.CLOCK -> "时"
                        WidgetType.DATE -> "日"
                        WidgetType.BATTERY -> "电"
                        else -> "?"
                    },
                    color = Color.White, fontSize = 14.sp
                )
            }
        }

        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to the type name only when label is null; an empty label renders as empty
            // text.
            Text(
                w.label ?: typeName(w.type), color = Color.White, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // For example, a folder with 4 children deleted 2 days ago reads "文件夹 · 剩余 5 天 · 含 4
            // 项". Other types omit the count.
            Text(
                "${typeName(w.type)} · 剩余 $daysLeft 天" +
                    if (w.type == WidgetType.FOLDER) " · 含 ${w.children.size} 项" else "",
                color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }

        // 恢复
        Text(
            "恢复", color = Color(0xFF9DC1FF), fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .border(1.dp, Color(0xFF9DC1FF).copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .clickable(onClick = onRestore)
                .padding(horizontal = 12.dp, vertical = 6.dp)
        )
        // The two actions follow the weighted text column, so they keep their natural width at the
        // right and long names get ellipsized instead.
        Spacer(Modifier.width(8.dp))
        // 彻底删除
        Text(
            "删除", color = Color(0xFFFF6B6B), fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onDeleteForever)
                .padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }
}

/**
 * This when is used as an expression with no else branch, so it must cover every WidgetType, and
 * adding a new type will not compile until a name is added here.
 */
private fun typeName(type: WidgetType): String = when (type) {
    WidgetType.TEXT -> "文本"
    WidgetType.IMAGE -> "图片"
    WidgetType.BUTTON -> "按钮"
    WidgetType.SHAPE -> "形状"
    WidgetType.FOLDER -> "文件夹"
    WidgetType.CLOCK -> "时钟"
    WidgetType.DATE -> "日期"
    WidgetType.BATTERY -> "电池"
    WidgetType.APP -> "应用"
    WidgetType.DRAWER -> "抽屉"
    WidgetType.CONTACT -> "联系人"
    WidgetType.CONTACTS -> "通讯录"
    WidgetType.APPWIDGET -> "小组件"
    WidgetType.WIFI -> "WiFi"
    WidgetType.CELL -> "手机信号"
    WidgetType.BLUETOOTH -> "蓝牙"
    WidgetType.BRIGHTNESS -> "屏幕亮度"
    WidgetType.VOLUME -> "音量"
    WidgetType.TORCH -> "手电筒"
    WidgetType.COMPASS -> "指南针"
    WidgetType.RAM -> "内存"
    WidgetType.STORAGE -> "存储"
    WidgetType.DND -> "勿扰"
    WidgetType.AIRPLANE -> "飞行模式"
    WidgetType.ROTATE -> "自动旋转"
    WidgetType.MOBILE_DATA -> "移动数据"
    WidgetType.HOTSPOT -> "热点"
    WidgetType.TOGGLE_BUTTON -> "双态按钮"
    WidgetType.MESSAGE_ANCHOR -> "消息气泡"
    WidgetType.GLOBAL_SEARCH -> "全局搜索框"
    WidgetType.TASKBAR -> "运行任务栏"
}

/**
 * This is also exhaustive with no else branch. Several types share a color, so the tile color
 * alone does not identify a type; the glyph or the subtitle does.
 */
private fun typeColor(type: WidgetType): Color = when (type) {
    WidgetType.TEXT -> Color(0xFF8E8E93)
    WidgetType.IMAGE -> Color(0xFF34C759)
    WidgetType.BUTTON -> Color(0xFF2A6BD6)
    WidgetType.SHAPE -> Color(0xFFFF9500)
    WidgetType.FOLDER -> Color(0xFFAF52DE)
    WidgetType.CLOCK -> Color(0xFF00C7BE)
    WidgetType.DATE -> Color(0xFFAF52DE)
    WidgetType.BATTERY -> Color(0xFF34C759)
    WidgetType.APP -> Color(0xFF2A6BD6)
    WidgetType.DRAWER -> Color(0xFF5E5CE6)
    WidgetType.CONTACT -> Color(0xFF30B0C7)
    WidgetType.CONTACTS -> Color(0xFF0A84FF)
    WidgetType.APPWIDGET -> Color(0xFF64D2FF)
    WidgetType.WIFI -> Color(0xFF0A84FF)
    WidgetType.CELL -> Color(0xFF30B0C7)
    WidgetType.BLUETOOTH -> Color(0xFF5E5CE6)
    WidgetType.BRIGHTNESS -> Color(0xFFFFB340)
    WidgetType.VOLUME -> Color(0xFFAF52DE)
    WidgetType.TORCH -> Color(0xFFFFD60A)
    WidgetType.COMPASS -> Color(0xFF64D2FF)
    WidgetType.RAM -> Color(0xFF30D158)
    WidgetType.STORAGE -> Color(0xFFFF9F0A)
    WidgetType.DND -> Color(0xFFBF5AF2)
    WidgetType.AIRPLANE -> Color(0xFFFF9500)
    WidgetType.ROTATE -> Color(0xFF64D2FF)
    WidgetType.MOBILE_DATA -> Color(0xFF30D158)
    WidgetType.HOTSPOT -> Color(0xFF64D2FF)
    WidgetType.TOGGLE_BUTTON -> Color(0xFFFF453A)
    WidgetType.MESSAGE_ANCHOR -> Color(0xFFE5484D)
    WidgetType.GLOBAL_SEARCH -> Color(0xFF0A84FF)
    WidgetType.TASKBAR -> Color(0xFF5E5CE6)
}
