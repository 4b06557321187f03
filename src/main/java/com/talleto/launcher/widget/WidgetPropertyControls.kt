/*
 * Provides the shared Compose building blocks for a widget property sheet: captions, chip rows,
 * colour swatches, sliders, menu and action rows. It also has plain helpers that turn an action
 * into summary text and a page number into a title or a back target. Most rows apply sheetDimFade.
 * SliderRow coordinates through the activeSlider field of LocalSheetSliderDim, which is shared, so
 * dragging one slider fades out every other SliderRow until the drag ends. GradientDirectionRow
 * builds on FieldLabel, the chip row and SliderRow.
 */
package com.talleto.launcher.widget

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.action.LauncherOps
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.LocalSheetSliderDim
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

// 文字颜色轮盘。
val TEXT_PALETTE: List<Long> = listOf(
    0xFFFFFFFF, 0xFF10141B, 0xFF2A6BD6, 0xFF34C759,
    0xFFFF9500, 0xFFFF3B30, 0xFFFFCC00, 0xFFAF52DE,
    0xFF00C7BE, 0xFF8E8E93,
)

/**
 * Small dimmed caption placed above a group of controls, indented by the same settingsRowPadding
 * as the rows beneath it.
 */
@Composable
fun FieldLabel(text: String) {
    Text(
        text, color = Color.White.copy(0.55f), fontSize = 12.sp,
        modifier = Modifier.sheetDimFade().padding(
            start = settingsRowPadding, top = 10.dp, bottom = 4.dp
        ),
    )
}

// 渐变方向：预设芯片 + 自定义角度滑杆。
@Composable
fun GradientDirectionRow(grad: GradientSpec, onChange: (GradientSpec) -> Unit) {
    FieldLabel("渐变方向")
    // The presets are matched by exact float equality. Only angles of exactly 0 or 90 select a
    // preset chip, and any other value, such as 45 or 12.5, counts as custom.
    val isH = grad.angle == 0f
    val isV = grad.angle == 90f
    val isCustom = !isH && !isV
    ChipRow {
        SourceChip("横向", isH, Modifier.weight(1f)) { onChange(grad.copy(angle = 0f)) }
        SourceChip("纵向", isV, Modifier.weight(1f)) { onChange(grad.copy(angle = 90f)) }
        SourceChip("自定义", isCustom, Modifier.weight(1f)) {
            // Tapping custom while already custom changes nothing. Otherwise it seeds 45, an angle
            // that matches neither preset, so the slider appears.
            if (!isCustom) onChange(grad.copy(angle = 45f))
        }
    }
    if (isCustom) {
        // The slider spans the full 0 to 360 range, and the readout rounds the value, so 44.6 is
        // shown as 45°.
        SliderRow(
            value = grad.angle, displayText = "${grad.angle.roundToInt()}°",
            range = 0f..360f,
        ) { onChange(grad.copy(angle = it)) }
    }
}

// 字体选择行；selected 高亮。
@Composable
fun FontChip(label: String, font: String?, selected: Boolean, onClick: () -> Unit) {
    // The label is drawn in the font it stands for, through widgetFontFamily. Selection only
    // changes the fill, the 1dp border and the trailing tag.
    Row(
        Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) Color(0xFF2A6BD6).copy(alpha = 0.28f) else Color(0xFF161A20)
            )
            .border(
                if (selected) 1.dp else 0.dp,
                if (selected) Color(0xFF9DC1FF).copy(alpha = 0.6f) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 15.sp,
            fontFamily = widgetFontFamily(font),
            modifier = Modifier.weight(1f),
        )
        if (selected) Text("使用中", color = Color(0xFF9DC1FF), fontSize = 11.sp)
    }
}

// 事件↔动作统一只读行；右侧动作摘要，点击进入编辑。
@Composable
fun EventRow(
    triggerName: String,
    actionDesc: String,
    onClick: () -> Unit,
) {
    // The trigger name has a fixed width of 56dp, so the action summaries line up when several
    // rows are stacked.
    Row(
        Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            triggerName, color = Color.White, fontSize = 14.sp,
            modifier = Modifier.width(56.dp),
        )
        // The dim tint applies only when actionDesc is exactly the no-action text that
        // describeAction returns for a null or unknown action. Any other string gets the accent
        // colour.
        val actionTint =
            if (actionDesc == "无动作") Color.White.copy(0.4f) else Color(0xFF9DC1FF)
        Text(
            actionDesc, color = actionTint, fontSize = 13.sp, maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Text(
            "编辑", color = Color.White.copy(0.5f), fontSize = 12.sp,
        )
    }
}

// 把一个动作渲染成“动作摘要”文本，供事件↔动作行显示。
// HIDE_WIDGETS 的目标数从 value（逗号分隔）推算。
fun describeAction(action: WidgetAction?, apps: List<AppInfo>): String {
    // A missing action and an unrecognised kind both give the same no-action text.
    if (action == null) return "无动作"
    // For OPEN_APP, the label comes from the first app whose packageName equals value. If no app
    // matches, the raw value is shown, and if value is null, a placeholder is shown. The phone and
    // SMS kinds show a fixed placeholder when value is null or blank.
    return when (action.kind) {
        "OPEN_APP" -> "打开应用 · " + (apps.firstOrNull { it.packageName == action.value }?.label
            ?: action.value ?: "未知应用")
        "OPEN_CONTACT" -> "打开联系人详情"
        "DIAL_PHONE" -> if (action.value.isNullOrBlank()) "拨打电话 · 组件号码" else "拨打电话 · ${action.value}"
        "SEND_SMS" -> if (action.value.isNullOrBlank()) "发送短信 · 组件号码" else "发送短信 · ${action.value}"
        "OPEN_URL" -> "打开链接 · ${action.value ?: ""}"
        "LAUNCHER" -> "启动器 · ${LauncherOps.byId(action.value)?.title ?: "未知操作"}"
        "HIDE_WIDGETS" -> {
            // Blank entries are skipped. "a,,b," splits into a, empty, b, empty and counts as 2. A
            // null value counts as 0 and gives the no-targets text.
            val count = action.value?.split(',')?.count { it.isNotBlank() } ?: 0
            val base = if (count > 0) "隐藏/显示组件 · $count 个目标" else "隐藏/显示组件（未选目标）"
            // The animation suffix is added to either base text, including the no-targets one.
            if (action.anim) "$base · 动画" else base
        }
        else -> "无动作"
    }
}

// 居中的操作行；danger 时用警示色。
@Composable
fun ActionRow(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // The text is centred across the full width, and danger only switches the text colour.
    Box(
        Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = settingsRowPadding, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = Color(if (danger) 0xFFFF6B6B else 0xFF9DC1FF), fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// 颜色轮盘；null=无（透明）。选中圈高亮。
@Composable
fun ColorPaletteRow(colors: List<Long?>, selected: Long?, onPick: (Long?) -> Unit) {
    Row(
        Modifier
            .sheetDimFade()
            .padding(horizontal = settingsRowPadding, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is decided by equality of nullable Longs. A null selection highlights the none
        // swatch, and duplicate colours in the list are all highlighted.
        colors.forEach { c ->
            val isSel = c == selected
            // The ring is drawn before the padding and the clip, so it sits outside the 3dp inset
            // around the fill. The null swatch gets a transparent fill with a thin outline and a
            // label.
            Box(
                Modifier
                    .size(32.dp)
                    .then(
                        if (isSel) Modifier.border(2.dp, Color(0xFF9DC1FF), CircleShape)
                        else Modifier
                    )
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(if (c == null) Color.Transparent else Color(c))
                    .then(
                        if (c == null) Modifier.border(1.dp, Color.White.copy(0.5f), CircleShape)
                        else Modifier
                    )
                    .clickable { onPick(c) },
                contentAlignment = Alignment.Center,
            ) {
                if (c == null) Text("无", color = Color.White.copy(0.7f), fontSize = 9.sp)
            }
        }
    }
}

// 滑杆：左滑杆 + 右实时数值读数（不另起一行）。
@Composable
fun SliderRow(
    value: Float,
    displayText: String,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    // This state object is shared with every SliderRow under the same provider. Its activeSlider
    // records which slider is being dragged, or null when none is.
    val alphaState = LocalSheetSliderDim.current
    // The identity token stays the same across recompositions and is compared by reference, so
    // each SliderRow instance is told apart from the others.
    val sliderId = remember { Object() }
    // 离开组合时释放本滑杆占用的拖动状态
    DisposableEffect(sliderId) {
        onDispose {
            // The field is cleared only if this slider still owns it. A slider leaving composition
            // therefore never cancels another slider's active drag.
            if (alphaState.activeSlider === sliderId) alphaState.activeSlider = null
        }
    }
    // The row is dimmed only while a different slider is active. When no slider is active, or this
    // one is, it stays fully visible.
    val dimmed = alphaState.activeSlider != null && alphaState.activeSlider !== sliderId
    // The target alpha is 0, so the other rows fade out completely over 180ms and then return when
    // the drag ends.
    val rowAlpha by animateFloatAsState(
        targetValue = if (dimmed) 0f else 1f,
        animationSpec = tween(180),
        label = "sliderRowAlpha",
    )
    // The slider being dragged brightens its own readout from 0.7 to 0.95.
    val labelAlpha by animateFloatAsState(
        targetValue = if (alphaState.activeSlider === sliderId) 0.95f else 0.7f,
        animationSpec = tween(180),
        label = "sliderLabelAlpha",
    )
    Row(
        Modifier
            .graphicsLayer { alpha = rowAlpha }
            .padding(horizontal = settingsRowPadding, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each value change claims activeSlider for this row, and finishing the drag releases it.
        // This pair of calls drives the fading of every SliderRow.
        Slider(
            value = value,
            onValueChange = { onValueChange(it); alphaState.activeSlider = sliderId },
            valueRange = range,
            onValueChangeFinished = { alphaState.activeSlider = null },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF9DC1FF),
                activeTrackColor = Color(0xFF2A6BD6),
                inactiveTrackColor = Color(0xFF39414D),
            ),
        )
        Spacer(Modifier.width(12.dp))
        // The readout width is fixed at 52dp, so the slider track does not resize as the text
        // changes length.
        Text(displayText, color = Color.White.copy(labelAlpha), fontSize = 12.sp,
            modifier = Modifier.width(52.dp))
    }
}

/**
 * Navigation row with a title and a subtitle stacked in a column that fills the remaining width,
 * followed by a trailing chevron.
 */
@Composable
fun MenuRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp)
            Text(
                subtitle, color = Color.White.copy(0.5f), fontSize = 12.sp,
                lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp)
            )
        }
        Text("›", color = Color.White.copy(0.35f), fontSize = 24.sp)
    }
}

// 虚拟子页的返回目标：6/7 回页 1，8–12 回页 2，其余为 0。
fun pageBackTarget(page: Int): Int = when (page) {
    // Sub-pages map to their parent, so page 6 returns 1 and page 10 returns 2. The top-level
    // pages 1 to 5, and any other number, return 0.
    6, 7 -> 1
    8, 9, 10, 11, 12 -> 2
    else -> 0
}

// 属性面板各页标题。
fun propertyPageTitle(page: Int): String = when (page) {
    // Pages 1 to 5 are top-level pages, and pages 6 to 12 are the sub-pages that pageBackTarget
    // maps back. Any other number, including 0, gets the generic title.
    1 -> "外观样式"
    2 -> "文字与图标"
    3 -> "事件动作"
    4 -> "位置与图层"
    5 -> "组件管理"
    6 -> "背景 · 内置纹理"
    7 -> "前景 · 内置图标"
    8 -> "双态按钮 · 未开启图标"
    9 -> "双态按钮 · 开启图标"
    10 -> "关联系统状态"
    11 -> "网络文字"
    12 -> "关联本地应用"
    else -> "组件设置"
}
