/*
 * Renders a scrollable Compose bottom sheet that edits one dock bar. Every control builds a new
 * copy of the bar, or of its style through updateStyle, and passes it to onUpdate. The sheet keeps
 * only its scroll position and background-alpha animation as state, so it shows whatever bar the
 * caller passes back. Sizes stored in pixels (widthPx, heightPx, cornerRadius, borderWidth) are
 * converted to dp for the sliders and back again with the current LocalDensity. Image backgrounds
 * come from launchImagePicker, which receives a callback to run with the chosen file name.
 */
package com.talleto.launcher.dock

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.LocalSheetSliderDim
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.sheetDimFade
import com.talleto.launcher.widget.ActionRow
import com.talleto.launcher.widget.BG_PALETTE
import com.talleto.launcher.widget.BuiltinPatternSection
import com.talleto.launcher.widget.ColorPaletteRow
import com.talleto.launcher.widget.FieldLabel
import com.talleto.launcher.widget.GradientDirectionRow
import com.talleto.launcher.widget.GradientPresetSection
import com.talleto.launcher.widget.SliderRow
import kotlin.math.roundToInt

/**
 * 工具条属性面板。
 * 适配系统导航栏：底部用 navigationBarsPadding()，内容末尾留出安全间距，不被手势条遮挡。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DockBarPropertySheet(
    bar: DockBarData,
    onClose: () -> Unit,
    onUpdate: (DockBarData) -> Unit,
    onDelete: () -> Unit,
    launchImagePicker: ((String) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The style is read once per composition, and every updateStyle call below starts from this
    // snapshot rather than re-reading bar.style.
    val s = bar.style
    val density = LocalDensity.current

    // 拖滑杆时淡化面板背景，露出下方的实时预览。
    val sliderDim = LocalSheetSliderDim.current
    // While any slider is being dragged (activeSlider non-null), the panel drops to nearly
    // transparent so the live preview behind it shows; otherwise it uses a near-opaque alpha.
    val sheetBgAlpha = if (sliderDim.activeSlider != null) 0.06f else 0.9490196f
    // Animating over 200 ms makes the switch between the two alphas a fade instead of a jump when
    // a drag starts or ends.
    val sheetBgAnimated by animateFloatAsState(targetValue = sheetBgAlpha, animationSpec = tween(200), label = "barSheetBgAlpha")
    // The background modifier comes before navigationBarsPadding, so the rounded background also
    // fills the inset area. The bottom padding comes after verticalScroll, so it is added to the
    // end of the scrolled content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Color(0xFF161A22).copy(alpha = sheetBgAnimated),
                RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
            )
            // 适配系统导航栏（手势条/三键），从底部内缩 inset，避免按钮被遮挡
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            // 末尾再留一点呼吸空间，防止最后一项贴到手势条
            .padding(bottom = 16.dp)
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 把手 + 标题
        Box(
            Modifier
                .sheetDimFade()
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp)
                .size(width = 36.dp, height = 4.dp)
                .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(2.dp))
        )
        // The header row gets sheetDimFade just like the drag handle above it.
        Row(
            Modifier
                .sheetDimFade()
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title counts bar.items.size. weight(1f) makes it take the spare width, which
            // pushes the Done button to the right edge.
            Text(
                "工具条属性 · ${bar.items.size} 个格子",
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Done only calls onClose. Each edit has already gone out through onUpdate, so there
            // is nothing left to save here.
            Text(
                "完成",
                color = Color(0xFF9DC1FF), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable { onClose() }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        // 1. 方向
        SettingsGroup("方向", "工具条内格子的排列方向（也可用条左上角的横/竖按钮切换）") {
            // Both chips read the single horizontal flag, so exactly one of them is selected at a
            // time.
            ChipRow {
                FilterChip(
                    selected = bar.horizontal,
                    onClick = { onUpdate(bar.copy(horizontal = true)) },
                    label = { Text("横向") }
                )
                FilterChip(
                    selected = !bar.horizontal,
                    onClick = { onUpdate(bar.copy(horizontal = false)) },
                    label = { Text("竖向") }
                )
            }
        }

        // 2. 格子大小
        SettingsGroup("格子大小", "条内每个格子（图标/组件）的边长") {
            // The value is clamped for display only, so an out-of-range stored itemSize still
            // gives a valid slider position. The stored value changes only when the user drags.
            SliderRow(
                value = bar.itemSize.coerceIn(28f, 96f),
                displayText = "${bar.itemSize.coerceIn(28f, 96f).roundToInt()} dp",
                range = 28f..96f,
                onValueChange = { v -> onUpdate(bar.copy(itemSize = v)) }
            )
        }

        // 3. 背景框大小（关闭自适应后可编辑）
        // 自适应尺寸：按 格子大小 × 数量 + 间距 + 内边距 自动算。
        val itemPx = with(density) { bar.itemSize.dp.toPx() }
        // These auto-size values are computed on every composition, even when the size is fixed,
        // because turning auto-size off copies them in as the starting fixed size.
        val spacingPx = with(density) { DOCK_ITEM_SPACING.toPx() }
        // The padding is doubled because it applies on both ends of the bar and on both sides of
        // its cross axis.
        val padPx = with(density) { DOCK_BAR_PADDING.toPx() } * 2f
        // This counts one slot more than there are items. For example, with 3 items, itemPx 96,
        // spacingPx 16 and padPx 24: n is 4, the along-axis length is 4·96 + 3·16 + 24 = 456 px,
        // and the cross-axis length is 96 + 24 = 120 px.
        val n = bar.items.size + 1
        val autoAlong = n * itemPx + (n - 1).coerceAtLeast(0) * spacingPx + padPx
        val autoCross = itemPx + padPx
        // In a horizontal bar the along-axis length is the width; in a vertical bar it becomes the
        // height.
        val autoW = if (bar.horizontal) autoAlong else autoCross
        val autoH = if (bar.horizontal) autoCross else autoAlong

        SettingsGroup(
            "背景框大小",
            "关闭自适应后可编辑模式拖四角手柄或下方滑杆缩放背景框——格子内容不缩放（居中排列，超出裁剪）"
        ) {
            // A null widthPx means auto-size. Switching auto-size on clears both dimensions.
            // Switching it off freezes the current computed size, so the frame does not jump when
            // it becomes editable.
            SettingSwitchRow(
                title = "自适应内容大小",
                desc = if (bar.widthPx == null) "背景框随格子数量与大小自动伸缩"
                       else "已固定背景框：拖条四角手柄或滑杆调整",
                checked = bar.widthPx == null,
                onToggle = {
                    if (it) onUpdate(bar.copy(widthPx = null, heightPx = null))
                    else onUpdate(bar.copy(widthPx = autoW, heightPx = autoH))
                }
            )
            // The width and height sliders appear only while widthPx is set.
            if (bar.widthPx != null) {
                SettingsDivider()
                FieldLabel("背景框宽度")
                // heightPx can be null on its own, so each axis falls back to its own computed
                // size. The slider works in dp but stores pixels: at density 2.5, a value of 200
                // dp is stored as 500 px.
                val curW = with(density) { (bar.widthPx ?: autoW).toDp().value }
                SliderRow(
                    value = curW,
                    displayText = "${curW.roundToInt()} dp",
                    range = 24f..4000f,
                    onValueChange = { v ->
                        val nw = with(density) { v.dp.toPx() }
                        onUpdate(bar.copy(widthPx = nw))
                    }
                )
                FieldLabel("背景框高度")
                // The range is the same 24–4000 dp as the width slider. Dragging this slider
                // writes only heightPx and leaves the width untouched.
                val curH = with(density) { (bar.heightPx ?: autoH).toDp().value }
                SliderRow(
                    value = curH,
                    displayText = "${curH.roundToInt()} dp",
                    range = 24f..4000f,
                    onValueChange = { v ->
                        val nh = with(density) { v.dp.toPx() }
                        onUpdate(bar.copy(heightPx = nh))
                    }
                )
            }
        }

        // 4. 圆角：拖到最左=直角、最右=全圆；中间是自定义 dp
        SettingsGroup("圆角", "拖到最左是直角，中间是自定义圆角，拖到最右是全圆（胶囊形）") {
            // When fullRound is set, the slider sits at its 96 dp maximum whatever cornerRadius
            // holds. Otherwise the stored pixel radius is shown in dp, and anything under 0.5 dp
            // is labelled as square.
            val radiusDp = if (s.fullRound) 96f else with(density) { s.cornerRadius.toDp().value }
            SliderRow(
                value = radiusDp,
                displayText = if (s.fullRound) "全圆"
                              else if (radiusDp < 0.5f) "直角"
                              else "${radiusDp.roundToInt()} dp",
                range = 0f..96f,
                onValueChange = { v ->
                    if (v >= 96f) {
                        // 拖到最右 → 全圆
                        updateStyle(onUpdate, bar, s) { it.copy(fullRound = true) }
                    } else {
                        // v=0 → 直角；中间 → 按 dp 写入；fullRound 同步清空
                        val px = with(density) { v.dp.toPx() }
                        // Reaching 96 sets only fullRound and leaves the old cornerRadius in
                        // place. Any lower value writes the radius in pixels and clears fullRound,
                        // so dragging back from the right end restores a custom radius.
                        updateStyle(onUpdate, bar, s) { it.copy(cornerRadius = px, fullRound = false) }
                    }
                }
            )
        }

        // 5. 背景
        val bgMode =
            if (s.bgImageFileName != null) "IMAGE"
            else if (s.gradient != null) "GRADIENT"
            else if (s.bgColor != null) "COLOR"
            else "NONE"
        // The mode is derived in the order image, then gradient, then colour. For example, a style
        // with both gradient and bgColor set shows as GRADIENT, while its bgColor is kept.
        SettingsGroup(
            "背景",
            "条容器的底层背景：不填、纯色、双色渐变或一张图片（图片支持拉伸/适应/裁剪/平铺与毛玻璃）；下方还可叠加内置纹理"
        ) {
            ChipRow {
                // "None" clears all three background fields, so bgMode resolves to NONE.
                FilterChip(
                    selected = bgMode == "NONE",
                    onClick = {
                        updateStyle(onUpdate, bar, s) { it.copy(bgColor = null, gradient = null, bgImageFileName = null) }
                    },
                    label = { Text("不填") }
                )
                FilterChip(
                    selected = bgMode == "COLOR",
                    onClick = {
                        updateStyle(onUpdate, bar, s) {
                            // This keeps an existing colour, or else takes the first non-null
                            // palette entry. If the palette had no non-null entries, bgColor would
                            // stay null and the mode would still read NONE.
                            it.copy(
                                bgColor = it.bgColor ?: BG_PALETTE.filterNotNull().firstOrNull(),
                                gradient = null,
                                bgImageFileName = null
                            )
                        }
                    },
                    label = { Text("纯色") }
                )
                // bgColor is left untouched here. Because gradient outranks colour in bgMode, the
                // mode still becomes GRADIENT, and returning to Solid later restores the earlier
                // colour.
                FilterChip(
                    selected = bgMode == "GRADIENT",
                    onClick = {
                        updateStyle(onUpdate, bar, s) { it.copy(gradient = it.gradient ?: GradientSpec("LINEAR", 0xFF2A6BD6, 0xFF9DC1FF), bgImageFileName = null) }
                    },
                    label = { Text("渐变") }
                )
                // 图片只能从相册选取，这里仅显示当前状态
                FilterChip(
                    selected = bgMode == "IMAGE",
                    onClick = {},
                    label = { Text("图片") },
                    enabled = bgMode == "IMAGE"
                )
            }

            // 渐变相关
            val g = s.gradient
            // g is captured here, so each gradient edit below copies from this snapshot of the
            // spec.
            if (bgMode == "GRADIENT" && g != null) {
                SettingsDivider()
                // 方式：线性 / 径向
                FieldLabel("渐变方式")
                ChipRow {
                    // Any kind other than RADIAL counts as linear, both for this chip's selection
                    // and for showing the direction row.
                    FilterChip(
                        selected = g.kind != "RADIAL",
                        onClick = { updateStyle(onUpdate, bar, s) { it.copy(gradient = g.copy(kind = "LINEAR")) } },
                        label = { Text("线性") }
                    )
                    FilterChip(
                        selected = g.kind == "RADIAL",
                        onClick = { updateStyle(onUpdate, bar, s) { it.copy(gradient = g.copy(kind = "RADIAL")) } },
                        label = { Text("径向") }
                    )
                }
                // 方向（径向渐变从中心向外铺开，无方向）
                if (g.kind != "RADIAL") {
                    // The direction row is shown only for linear gradients, since a radial
                    // gradient has no direction to set.
                    GradientDirectionRow(
                        grad = g,
                        onChange = { ng -> updateStyle(onUpdate, bar, s) { it.copy(gradient = ng) } }
                    )
                }
                // 起始 / 结束颜色（排除透明）
                FieldLabel("起始色")
                // Transparent (null) entries are filtered out of the palette, and a null pick is
                // ignored, so a gradient end never becomes null.
                ColorPaletteRow(
                    colors = BG_PALETTE.filterNotNull(), // 渐变两端排除透明
                    selected = g.startColor,
                    onPick = { c ->
                        if (c != null) updateStyle(onUpdate, bar, s) { it.copy(gradient = g.copy(startColor = c)) }
                    }
                )
                // The end colour follows the same rules as the start colour and writes only
                // endColor.
                FieldLabel("结束色")
                ColorPaletteRow(
                    colors = BG_PALETTE.filterNotNull(),
                    selected = g.endColor,
                    onPick = { c ->
                        if (c != null) updateStyle(onUpdate, bar, s) { it.copy(gradient = g.copy(endColor = c)) }
                    }
                )
                // 渐变预设
                GradientPresetSection(
                    style = s,
                    onUpdate = { ns -> updateStyle(onUpdate, bar, s) { ns } }
                )
            }
            // 图片模式
            if (bgMode == "IMAGE" && s.bgImageFileName != null) {
                // The image controls appear only in IMAGE mode, which already requires
                // bgImageFileName to be set.
                SettingsDivider()
                // 填充方式：裁剪 / 适应 / 拉伸 / 平铺
                FieldLabel("填充方式")
                ChipRow {
                    // The fill mode is stored as the string key. If the stored value matches none
                    // of the four keys, no chip shows as selected.
                    listOf("CROP" to "裁剪", "FIT" to "适应", "STRETCH" to "拉伸", "TILE" to "平铺").forEach { (fit, label) ->
                        FilterChip(
                            selected = s.bgImageFill == fit,
                            onClick = { updateStyle(onUpdate, bar, s) { it.copy(bgImageFill = fit) } },
                            label = { Text(label) }
                        )
                    }
                }
                // 毛玻璃开关
                SettingSwitchRow(
                    title = "背景模糊（毛玻璃）",
                    desc = "让背景图产生朦胧的毛玻璃质感",
                    checked = s.blurBg,
                    onToggle = { v -> updateStyle(onUpdate, bar, s) { it.copy(blurBg = v) } }
                )
                // The picker callback runs later, with the chosen name. It copies from the bar and
                // style captured when the button was tapped and changes only bgImageFileName.
                ActionRow("更换背景图", onClick = {
                    launchImagePicker { name -> updateStyle(onUpdate, bar, s) { it.copy(bgImageFileName = name) } }
                })
                // This clears only the file name. The mode then falls back to GRADIENT or COLOR if
                // those fields are still set, or to NONE otherwise.
                ActionRow("移除背景图", danger = true, onClick = {
                    updateStyle(onUpdate, bar, s) { it.copy(bgImageFileName = null) }
                })
            }
            // 纯色模式调色板（第一个为透明）
            if (bgMode == "COLOR") {
                // Unlike the other palettes, this one keeps the null entry. Picking it sets
                // bgColor to null, and since gradient and image are already clear in this mode,
                // bgMode becomes NONE.
                SettingsDivider()
                FieldLabel("背景颜色（第一个为透明）")
                ColorPaletteRow(
                    colors = BG_PALETTE,
                    selected = s.bgColor,
                    onPick = { c -> updateStyle(onUpdate, bar, s) { it.copy(bgColor = c) } }
                )
            }

            // 内置纹理，叠加在背景之上（任何模式下都显示）
            BuiltinPatternSection(
                style = s,
                onUpdate = { ns -> updateStyle(onUpdate, bar, s) { ns } }
            )

            // 从相册选图按钮（仅非图片模式；图片模式用上方"更换背景图"）
            if (bgMode != "IMAGE") {
                // In every non-image mode, this offers a way to pick an image. Setting a file name
                // makes IMAGE the derived mode.
                SettingsDivider()
                ActionRow(
                    if (s.bgImageFileName == null) "从相册选背景图"
                    else "已设背景图（点上方\"图片\"管理）",
                    onClick = {
                        launchImagePicker { name -> updateStyle(onUpdate, bar, s) { it.copy(bgImageFileName = name) } }
                    }
                )
            }
        }

        // 6. 边框：颜色 + 粗细（粗细 0 = 无边框）
        SettingsGroup("边框", "沿条外形描一圈边线：选颜色后拖滑杆调整粗细，0 为无边框") {
            // The border colour is set independently of the width, so a colour can be chosen while
            // the width is still 0.
            FieldLabel("边框颜色")
            ColorPaletteRow(
                colors = BG_PALETTE.filterNotNull(), // 有效边框排除透明
                selected = s.borderColor,
                onPick = { c -> if (c != null) updateStyle(onUpdate, bar, s) { it.copy(borderColor = c) } }
            )
            // The border width is stored in pixels and edited in dp from 0 to 10. At 0 or below it
            // is labelled as no border.
            val borderDp = with(density) { s.borderWidth.toDp().value }
            SliderRow(
                value = borderDp,
                displayText = if (borderDp <= 0f) "无边框" else "${borderDp.roundToInt()} dp",
                range = 0f..10f,
                onValueChange = { v ->
                    val px = with(density) { v.dp.toPx() }
                    updateStyle(onUpdate, bar, s) { it.copy(borderWidth = px) }
                }
            )
        }

        // 7. 阴影：开 + 强度
        SettingsGroup("阴影", "在条下方投出柔和阴影，增强立体感与层次感") {
            // The strength slider is hidden while shadows are off, but shadowStrength keeps its
            // value for when they are turned back on.
            SettingSwitchRow(
                title = "开启阴影",
                desc = "阴影随形状（圆角/全圆）自动裁剪",
                checked = s.shadow,
                onToggle = { v -> updateStyle(onUpdate, bar, s) { it.copy(shadow = v) } }
            )
            if (s.shadow) {
                // The strength ranges from 0.1 to 1 and is shown as a percentage, so 0.35 reads as
                // 35%.
                SliderRow(
                    value = s.shadowStrength,
                    displayText = "${(s.shadowStrength * 100).roundToInt()}%",
                    range = 0.1f..1f,
                    onValueChange = { v -> updateStyle(onUpdate, bar, s) { it.copy(shadowStrength = v) } }
                )
            }
        }

        // 8. 不透明度
        SettingsGroup("不透明度", "条整体的透明程度，越低越通透") {
            // Opacity uses the same 0.1–1 range and percentage label as the shadow strength, so
            // the bar can never be made fully invisible from here.
            SliderRow(
                value = s.opacity,
                displayText = "${(s.opacity * 100).roundToInt()}%",
                range = 0.1f..1f,
                onValueChange = { v -> updateStyle(onUpdate, bar, s) { it.copy(opacity = v) } }
            )
        }

        // 9. 删除
        SettingsGroup("删除", "删除整条工具条（含其中所有格子）") {
            // Delete calls onDelete directly; this sheet asks for no confirmation.
            ActionRow("删除工具条", danger = true, onClick = { onDelete() })
        }
    }
}

/**
 * mut is applied to the style passed in, not to bar.style, and the result goes into a copy of bar.
 * Preset and pattern sections return a whole new style, which replaces s outright.
 */
private fun updateStyle(onUpdate: (DockBarData) -> Unit, bar: DockBarData, s: WidgetStyle, mut: (WidgetStyle) -> WidgetStyle) {
    onUpdate(bar.copy(style = mut(s)))
}
