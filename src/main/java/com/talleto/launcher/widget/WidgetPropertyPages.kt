/*
 * Renders the appearance settings for one widget without holding any state of its own. Each
 * control copies the incoming WidgetStyle with one field changed and passes the copy to onStyle,
 * so the caller owns the style and redraws the page with the new value. Corner radius, border
 * width and content padding are stored in pixels but edited in dp, converting through the current
 * density in both directions. The background tab is whatever the caller's override says; without
 * an override it follows which background field is set.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import kotlin.math.roundToInt

// Appearance page: settings groups for corner radius, rotation, clipping,
// background, foreground image, border, shadow, opacity, content padding
// and icon shape.
@Composable
fun AppearancePage(
    style: WidgetStyle,
    isApp: Boolean,
    isStatusBar: Boolean = false,
    isShape: Boolean = false,
    onStyle: (WidgetStyle) -> Unit,
    launchImagePicker: ((String) -> Unit) -> Unit,
    onOpenPage: (Int) -> Unit,
    bgTabOverride: String?,
    onBgTabOverride: (String?) -> Unit,
) {
    // Density turns stored pixel values into dp for the sliders and dp back into pixels on change,
    // so a slider position means the same physical size on every screen.
    val density = LocalDensity.current

    SettingsGroup(
        "圆角",
        "拖到最左是直角，中间是自定义圆角，拖到最右是全圆（胶囊形，随高度自适应）",
    ) {
        // While fullRound is set the slider sits at its 96 maximum whatever cornerRadius holds.
        // For example, 42 px at density 2.625 shows as 16 dp.
        val sliderVal = if (style.fullRound) 96f else with(density) { style.cornerRadius.toDp().value }
        val sliderLabel = when {
            style.fullRound -> "全圆"
            // Anything under half a dp is labelled as square corners rather than "0 dp".
            sliderVal < 0.5f -> "直角"
            else -> "${sliderVal.roundToInt()} dp"
        }
        // Dragging to 95 or beyond also sets fullRound. cornerRadius is still stored from the
        // level, so 95.5 becomes fullRound true and the slider then reads 96.
        SliderRow(value = sliderVal, displayText = sliderLabel, range = 0f..96f, onValueChange = { level -> onStyle(style.copy(cornerRadius = with(density) { level.dp.toPx() }, fullRound = level >= 95f)) })
    }

    SettingsGroup("旋转", "绕组件中心旋转，顺时针为正；拖近 0° 自动回正。点击/拖动仍按未旋转的方框范围") {
        val r = style.rotation
        // Only an exact 0 gets the upright label, and snapRotation writes that 0 for any drag
        // strictly between -5 and 5.
        val rotateLabel = if (r == 0f) "不旋转" else "${r.roundToInt()}°"
        SliderRow(r, rotateLabel, -180f..180f, onValueChange = { onStyle(style.copy(rotation = snapRotation(it))) })
    }

    if (isShape) {
        SettingsGroup("内容裁剪", "关闭后形状内的组件可以伸出边界外（部分露出边界也有艺术感）；背景与边框仍按形状收边") {
            SettingSwitchRow(
                "裁剪超出内容",
                if (style.clipChildren) "超出形状边界的部分被裁掉（默认）" else "内部组件可超出形状边界显示",
                style.clipChildren,
                onToggle = { onStyle(style.copy(clipChildren = it)) },
            )
        }
    }

    // The order of the checks sets the priority when several fields are set. If an image and a
    // colour are both present, the default tab is IMAGE.
    val bgDefaultTab = when {
        style.bgImageFileName != null -> "IMAGE"
        style.gradient != null -> "GRADIENT"
        style.bgColor != null -> "COLOR"
        else -> "NONE"
    }
    // The caller's override lets the user open a tab whose field is still empty, such as COLOR
    // while bgColor is null. Passing null restores the derived tab.
    val bgTab = bgTabOverride ?: bgDefaultTab
    SettingsGroup("背景", "组件的底层背景：不填、纯色、双色渐变或一张图片（图片支持拉伸/适应/裁剪/平铺与毛玻璃）；还可叠加内置纹理") {
        // 状态栏专属：背景色跟随桌面壁纸（关闭则用下方所选背景色）
        if (isStatusBar) {
            // The automatic colour switch appears only for the status bar. The colour palette
            // below still supplies its alpha.
            SettingSwitchRow(
                "自动颜色",
                if (style.autoBgColor) "已开启：背景色跟随桌面壁纸在状态栏区域的色调自动变化（透明度沿用下方所选背景色）" else "背景色随桌面壁纸色调自动变化，换壁纸/旋转/拖动自动适应；透明度沿用所选背景色（渐变/背景图优先级更高）",
                style.autoBgColor,
                onToggle = { onStyle(style.copy(autoBgColor = it)) },
            )
            SettingsDivider()
        }
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a chip only changes the tab, never the style. Picking NONE leaves any
            // existing colour, gradient or image in the style.
            FilterChip(selected = bgTab == "NONE", onClick = { onBgTabOverride("NONE") }, label = { Text("不填充") })
            FilterChip(selected = bgTab == "COLOR", onClick = { onBgTabOverride("COLOR") }, label = { Text("纯色") })
            // The GRADIENT branch draws nothing while gradient is null, so selecting this tab
            // seeds a default linear gradient to edit.
            FilterChip(selected = bgTab == "GRADIENT", onClick = {
                onBgTabOverride("GRADIENT")
                if (style.gradient == null) onStyle(style.copy(gradient = GradientSpec(startColor = 0xFF101010, endColor = 0xFF3A3A3A, kind = "LINEAR")))
            }, label = { Text("渐变") })
            FilterChip(selected = bgTab == "IMAGE", onClick = { onBgTabOverride("IMAGE") }, label = { Text("背景图") })
        }
        when (bgTab) {
            "COLOR" -> {
                SettingsDivider()
                // The label warns that with automatic colour on, only the transparency of the
                // picked colour matters.
                FieldLabel(if (isStatusBar && style.autoBgColor) "背景颜色（自动颜色开启：仅透明度生效）" else "背景颜色（第一个为透明）")
                ColorPaletteRow(BG_PALETTE, style.bgColor) { onStyle(style.copy(bgColor = it)) }
            }
            "GRADIENT" -> {
                val g = style.gradient
                if (g != null) {
                    SettingsDivider()
                    FieldLabel("渐变方式")
                    ChipRow {
                        GradientKindChipRow(g, onStyle, style)
                    }
                    // The direction picker is hidden for radial gradients.
                    if (g.kind != "RADIAL") {
                        GradientDirectionRow(g) { onStyle(style.copy(gradient = it)) }
                    }
                    FieldLabel("起始色")
                    // filterNotNull removes the transparent null swatch, and a null from the
                    // callback keeps the old colour, so both ends always hold a colour.
                    ColorPaletteRow(BG_PALETTE.filterNotNull(), g.startColor) { onStyle(style.copy(gradient = g.copy(startColor = it ?: g.startColor))) }
                    FieldLabel("结束色")
                    ColorPaletteRow(BG_PALETTE.filterNotNull(), g.endColor) { onStyle(style.copy(gradient = g.copy(endColor = it ?: g.endColor))) }
                    GradientPresetSection(style) { onStyle(it) }
                }
            }
            "IMAGE" -> {
                // The fill, blur and remove options need an existing image. The picker row further
                // down shows on the IMAGE tab either way.
                if (style.bgImageFileName != null) {
                    SettingsDivider()
                    FieldLabel("填充方式")
                    ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FillChipRow(style, onStyle)
                    }
                    SettingSwitchRow("背景模糊（毛玻璃）", "让背景图产生朦胧的毛玻璃质感", style.blurBg, onToggle = { onStyle(style.copy(blurBg = it)) })
                    // Removing the image returns the tab to the one the style gives.
                    ActionRow("移除背景图", danger = true, onClick = ClearFileNameUpdate(onStyle, style, onBgTabOverride))
                }
            }
        }
        // 内置纹理（背景纹理的一种）
        val bgPatternName = style.bgPattern?.let { id -> BuiltinPatterns.all.find { it.id == id }?.name }
        // On the IMAGE tab the pattern entry is always shown. On other tabs it shows only once a
        // pattern is chosen, so a pattern set earlier can still be reached.
        if (bgTab == "IMAGE") {
            SettingsDivider()
            ActionRow(if (style.bgImageFileName == null) "从相册选背景图" else "更换背景图（相册）", onClick = { launchImagePicker { onStyle(style.copy(bgImageFileName = it)) } })
            ActionRow(if (bgPatternName == null) "选择内置纹理 ›" else "内置纹理 · $bgPatternName ›", onClick = { onOpenPage(PAGE_BG_PATTERN) })
        } else if (bgPatternName != null) {
            SettingsDivider()
            ActionRow("内置纹理 · $bgPatternName ›", onClick = { onOpenPage(PAGE_BG_PATTERN) })
        }
    }

    // 前景图：相册图片与内置图标二选一
    SettingsGroup("前景图（贴纸 / 换图标）", "叠加绘制在组件内容之上的图片或内置剪影图标：透明 PNG 可做贴纸；App 图标选图可实现\"换图标\"；内置图标为单色矢量、颜色可调；两者互斥") {
        // A gallery pick clears fgBuiltin, which keeps the gallery image and the built-in icon
        // mutually exclusive.
        ActionRow("${if (style.fgImageFileName == null) "从相册选前景图" else "更换前景图（相册）"}") { launchImagePicker { onStyle(style.copy(fgImageFileName = it, fgBuiltin = null)) } }
        val fgBuiltinName = style.fgBuiltin?.let { id -> BuiltinIcons.all.find { it.id == id }?.name }
        ActionRow("${if (fgBuiltinName == null) "选择内置图标 ›" else "内置图标 · $fgBuiltinName ›"}") { onOpenPage(PAGE_FG_BUILTIN) }
        if (style.fgImageFileName != null) {
            // This removes only the gallery image. A built-in icon is changed through its own
            // page.
            ActionRow("移除前景图", danger = true) { onStyle(style.copy(fgImageFileName = null)) }
        }
    }

    SettingsGroup("边框", "沿组件外形描一圈边线：选颜色后拖滑杆调整粗细，0 为无边框") {
        FieldLabel("边框颜色")
        // Null is kept out here too, so a border colour is never cleared from this palette.
        ColorPaletteRow(BG_PALETTE.filterNotNull(), style.borderColor) { onStyle(style.copy(borderColor = it ?: style.borderColor)) }
        val bw = with(density) { style.borderWidth.toDp().value }
        // Widths at or below zero show as no border. The 0 to 10 range is in dp and is stored back
        // in pixels.
        val bwLabel = if (bw <= 0f) "无边框" else "${bw.roundToInt()} dp"
        SliderRow(bw, bwLabel, 0f..10f, onValueChange = { onStyle(style.copy(borderWidth = with(density) { it.dp.toPx() })) })
    }

    SettingsGroup("阴影", "在组件下方投出柔和阴影，增强立体感与层次感") {
        SettingSwitchRow("开启阴影", "阴影随形状（圆角/全圆）自动裁剪", style.shadow) { onStyle(style.copy(shadow = it)) }
        if (style.shadow) {
            val s = style.shadowStrength
            // Strength is a 0.1 to 1 fraction shown as a percentage, so 0.35 reads "35%". The
            // slider is hidden while the shadow is off, but the stored strength is kept.
            SliderRow(s, "${(s * 100).roundToInt()}%", 0.1f..1f, onValueChange = { onStyle(style.copy(shadowStrength = it)) })
        }
    }
    SettingsGroup("不透明度", "组件整体的透明程度，越低越通透") {
        val o = style.opacity
        // The slider cannot go below 0.1, so it can never set a fully transparent widget.
        SliderRow(o, "${(o * 100).roundToInt()}%", 0.1f..1f, onValueChange = { onStyle(style.copy(opacity = it)) })
    }
    SettingsGroup("内容边距", "组件内容与容器边缘之间的留白距离") {
        val cp = with(density) { style.contentPadding.toDp().value }
        // Padding follows the same pixel-to-dp round trip as the border width, limited to 0 to 32
        // dp.
        SliderRow(cp, "${cp.roundToInt()} dp", 0f..32f, onValueChange = { onStyle(style.copy(contentPadding = with(density) { it.dp.toPx() })) })
    }
    // The per-icon shape choice applies only to app widgets.
    if (isApp) {
        SettingsGroup("图标形状", "单个图标的裁剪形状；\"跟随全局\"使用设置面板里的统一图标形状") {
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppearanceChipRow(style, onStyle)
            }
        }
    }
}

/** Rotation from the slider: within 5° of upright it snaps back to 0. */
fun snapRotation(deg: Float): Float = if (deg > -5f && deg < 5f) 0f else deg

/** Applies a style change to [style] and hands the result on. */
internal fun appearancePageUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle, mutate: (WidgetStyle) -> WidgetStyle) {
    // mutate receives the style that was passed in, so its result is built on that snapshot and
    // not on any newer style the caller may hold.
    onStyle(mutate(style))
}
