/*
 * Builds the text-and-icon page of the widget property sheet as a stack of SettingsGroups, each
 * shown or hidden by the widget type. Every edit makes a copy of the widget or its style and
 * passes it to onUpdate. The page itself holds only the label field's text and the looked-up
 * notification app name. Rows that lead to further settings receive onOpenPage through helper
 * actions.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.LabelBind
import com.talleto.launcher.data.StatusTile
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetFont
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.isStatusLike
import com.talleto.launcher.data.isToggleTile
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade
import kotlin.math.roundToInt

/**
 * The text-and-icon page of the property sheet: the content (label, bound state, network text,
 * notification app, toggle op and icons), then colour, size, position, alignment, fit, icon size
 * and gap, offsets and font, each shown for the widget types it applies to.
 */
@Composable
fun TextPage(widget: WidgetData, onUpdate: (WidgetData) -> Unit, onOpenPage: (Int) -> Unit) {
    val style = widget.style
    val type = widget.type
    // hasLabel, hasIcon and hasPosition decide which groups and rows appear below.
    val hasLabel = type in LABEL_TYPES
    // Status-like types count as having an icon, so they get the show-text switch and the icon
    // size slider.
    val hasIcon = type == WidgetType.APP || type == WidgetType.TOGGLE_BUTTON || type.isStatusLike
    val hasPosition = type == WidgetType.APP || type in StatusTile.TEXT_POS_TYPES

    if (hasLabel || type == WidgetType.TOGGLE_BUTTON) {
        SettingsGroup("内容", "组件显示的文字；文本组件还可关联系统状态、网络文字或本地应用通知") {
            if (hasLabel) {
                // Keyed by widget id, so typing keeps its own text and the field resets only when
                // another widget is shown. A label changed elsewhere for the same widget does not
                // reach this field.
                val contentInput = remember(widget.id) { mutableStateOf(widget.label ?: "") }
                Box(
                    Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20)).padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    // The hint is drawn in the same Box beneath the field, only while the text is
                    // empty.
                    if (contentInput.value.isEmpty()) Text("输入文字", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp)
                    BasicTextField(
                        contentInput.value,
                        onValueChange = TextPageContentUpdate(onUpdate, widget, contentInput),
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                        cursorBrush = SolidColor(Color(0xFF9DC1FF)),
                    )
                }
            }
            if (type == WidgetType.TEXT) {
                val ctx = LocalContext.current
                // Reset to empty whenever notifyPkg changes, then filled by the effect keyed to
                // the same package.
                val notifyAppLabel = remember(widget.notifyPkg) { mutableStateOf("") }
                // A package change restarts the effect and cancels the previous lookup.
                LaunchedEffect(widget.notifyPkg) { textPageNotifyLabel(widget, ctx, notifyAppLabel) }
                SettingsDivider()
                MenuRow("关联系统状态", LabelBind.display(widget.labelBind) ?: "未关联", TextPageOpenPage10(onOpenPage))
                SettingsDivider()
                // A blank URL counts as unset.
                MenuRow("网络文字", widget.netUrl?.takeIf { it.isNotBlank() } ?: "未设置", TextPageOpenPage11(onOpenPage))
                SettingsDivider()
                // A set package shows an empty value until the lookup fills in the name.
                MenuRow("关联本地应用", if (widget.notifyPkg.isNullOrBlank()) "未关联" else notifyAppLabel.value, TextPageOpenPage12(onOpenPage))
            }
            if (type == WidgetType.TOGGLE_BUTTON) {
                SettingsDivider()
                FieldLabel("开关动作")
                // TogglesRowContent returns a lambda that is applied to the ChipRow's scope.
                ChipRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { TogglesRowContent(widget, onUpdate)(this) }
                MenuRow("未开启态图标", textPageIconName(widget.toggleIconOff), OpenPage8Action(onOpenPage))
                SettingsDivider()
                MenuRow("开启态图标", textPageIconName(widget.toggleIconOn), OpenPage9Action(onOpenPage))
            }
        }
    }

    SettingsGroup("文字样式", "颜色、大小、位置与缩放方式") {
        // Folders and batteries get the show-text switch even though hasIcon is false for them.
        if (hasIcon || type == WidgetType.FOLDER || type == WidgetType.BATTERY) {
            SettingSwitchRow("显示文字", if (style.showLabel) "图标旁显示文字" else "仅显示图标", style.showLabel) {
                textPageUpdate(onUpdate, widget, style) { s -> s.copy(showLabel = it) }
            }
        }
        FieldLabel("文字颜色")
        ColorPaletteRow(TEXT_PALETTE, style.textColor, TextPageColorChange(onUpdate, widget, style))
        FieldLabel("文字大小")
        // The slider limits the text size to 8..96 sp, and the shown value is rounded.
        SliderRow(style.textSize, "${style.textSize.roundToInt()} sp", 8f..96f, TextPageFloatChangeA(onUpdate, widget, style))
        if (hasPosition) {
            FieldLabel("文字位置")
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextPageChipRow(style, widget, onUpdate) }
        }
        if (type == WidgetType.TEXT) {
            FieldLabel("对齐方式")
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextPageAlignRow(style, onUpdate, widget)(this) }
        }
        FieldLabel("缩放方式")
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextFitRowContent(style, onUpdate, widget)(this) }
        if (hasIcon) {
            FieldLabel("图标大小（0 = 自动）")
            // 0 means automatic, and the tile layout then uses 1.6 times the text size.
            SliderRow(style.iconSize, if (style.iconSize <= 0f) "自动" else "${style.iconSize.roundToInt()} dp", 0f..96f, TextPageFloatChangeB(onUpdate, widget, style))
        }
        if (hasPosition) {
            FieldLabel("图标文字间距")
            SliderRow(style.iconTextGap, "${style.iconTextGap.roundToInt()} dp", 0f..32f, TextPageFloatChangeC(onUpdate, widget, style))
        }
        FieldLabel("文字微调（水平 / 垂直）")
        // Offsets are rounded to whole dp before they are stored, while the digit shrink below
        // stores the raw slider value.
        SliderRow(style.textOffsetX, "${style.textOffsetX.roundToInt()} dp", -40f..40f) { v ->
            textPageUpdate(onUpdate, widget, style) { it.copy(textOffsetX = v.roundToInt().toFloat()) }
        }
        SliderRow(style.textOffsetY, "${style.textOffsetY.roundToInt()} dp", -40f..40f) { v ->
            textPageUpdate(onUpdate, widget, style) { it.copy(textOffsetY = v.roundToInt().toFloat()) }
        }
        if (type == WidgetType.CLOCK) {
            FieldLabel("数字交错缩小")
            // Shown as a percent, so 0.25 reads 25%.
            SliderRow(style.digitShrink, "${(style.digitShrink * 100).roundToInt()}%", 0f..0.6f) { v ->
                textPageUpdate(onUpdate, widget, style) { it.copy(digitShrink = v) }
            }
        }
    }

    if (type == WidgetType.BATTERY) {
        SettingsGroup("电池样式", "电量图标的形态；圆环样式可把百分比嵌在环内") {
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ModeChips(widget, onUpdate) }
            // The setting is stored on the widget, not its style, and is passed to the ring body
            // of the battery widget.
            SettingSwitchRow("文字嵌入图标", if (widget.batteryTextInside) "百分比显示在圆环中间" else "百分比显示在图标下方", widget.batteryTextInside) {
                onUpdate(widget.copy(batteryTextInside = it))
            }
        }
    }

    if (type.isStatusLike || type == WidgetType.TOGGLE_BUTTON) {
        SettingsGroup("状态样式", "图标样式、开启时的颜色与背景") {
            if (type.isStatusLike) {
                // The icon style chips appear only for status-like types, not for toggle buttons.
                ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { IconChips(widget, onUpdate) }
            }
            if (type.isToggleTile || type == WidgetType.TOGGLE_BUTTON) {
                // statusBgReactive decides whether the tile layout draws the on-colour background
                // while on.
                SettingSwitchRow("背景随开关变化", if (widget.statusBgReactive) "开启时背景点亮" else "背景始终不变", widget.statusBgReactive) {
                    onUpdate(widget.copy(statusBgReactive = it))
                }
                FieldLabel("开启颜色（第一个为默认）")
                // The leading null entry means no override, so the type's default on colour from
                // StatusTile applies.
                ColorPaletteRow(listOf<Long?>(null) + TEXT_PALETTE, widget.statusOnColor) { onUpdate(widget.copy(statusOnColor = it)) }
            }
        }
    }

    SettingsGroup("字体", "选择组件文字使用的字体") {
        Column(Modifier.padding(horizontal = settingsRowPadding)) {
            // The null entry comes first and is selected when no font family is set.
            FontChip(WidgetFont.displayName(null), null, style.fontFamily == null) {
                textPageUpdate(onUpdate, widget, style) { it.copy(fontFamily = null) }
            }
            // One chip per font in WidgetFont.ALL; the chip matching the current font is selected.
            for (font in WidgetFont.ALL) {
                FontChip(WidgetFont.displayName(font), font, style.fontFamily == font) {
                    textPageUpdate(onUpdate, widget, style) { it.copy(fontFamily = font) }
                }
            }
        }
    }
}

/** Types whose label the text page edits. */
private val LABEL_TYPES = setOf(
    WidgetType.TEXT, WidgetType.BUTTON, WidgetType.APP, WidgetType.FOLDER, WidgetType.CONTACT,
    WidgetType.CONTACTS, WidgetType.DRAWER, WidgetType.TOGGLE_BUTTON,
)
