/*
 * Three settings pages that let the user choose a builtin background pattern, a builtin foreground
 * icon, or the on/off icons of a toggle widget. Each page edits an immutable value by `copy`,
 * changing one field, and hands the result to its update callback. Picking from a grid, or
 * pressing the clear chip, also calls `onBack` to leave the page. Tint rows appear only once a
 * pattern or icon is chosen.
 */
package com.talleto.launcher.widget

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup

/** Builtin pattern: chip row + grid + color row. */
@Composable
fun BgPatternPage(style: WidgetStyle, onStyle: (WidgetStyle) -> Unit, onBack: () -> Unit) {
    SettingsGroup("内置纹理", "叠加在背景（纯色/渐变/图片）之上、可无缝平铺的纹理，颜色可调（自动 = 按背景明暗自动选白/黑）") {
        ChipRow {
            TextButton(onClick = onBack) { Text("←返回") }
            TextButton(onClick = { onStyle(style.copy(bgPattern = null)); onBack() }) { Text("无") }
        }
        // Keyed on `style` so the lambda always copies the latest style. A cached lambda holding
        // an older style would write back stale fields and undo other edits.
        val onPatternPick = remember(onStyle, style, onBack) {
            { id: String? ->
                onStyle(style.copy(bgPattern = id))
                onBack()
            }
        }
        BuiltinPatternGrid(current = style.bgPattern, onPick = onPatternPick)
        // Hiding the tint row while no pattern is set means `bgPatternColor` keeps its last value;
        // clearing the pattern does not reset it.
        if (style.bgPattern != null) {
            SettingsDivider()
            FieldLabel("纹理颜色（自动 = 按背景明暗自动选白/黑）")
            // Unlike a grid pick, a tint pick does not call `onBack`, so the user can try several
            // colors in a row. A null color is the automatic option.
            val onTintPick = remember(onStyle, style) {
                { color: Long? -> onStyle(style.copy(bgPatternColor = color)) }
            }
            BuiltinTintRow(selected = style.bgPatternColor, onPick = onTintPick)
        }
    }
}

/** Builtin icon: chip row + grid + color row. */
@Composable
fun FgBuiltinPage(style: WidgetStyle, onStyle: (WidgetStyle) -> Unit, onBack: () -> Unit) {
    SettingsGroup("内置剪影图标", "单色矢量图标、颜色可调（自动 = 按组件背景明暗自动反色，黑底自动变白）；与相册前景图互斥") {
        ChipRow {
            TextButton(onClick = onBack) { Text("←返回") }
            TextButton(onClick = { onStyle(style.copy(fgBuiltin = null)); onBack() }) { Text("无") }
        }
        val onIconPick = remember(onStyle, style, onBack) {
            { id: String? ->
                onStyle(style.copy(fgBuiltin = id))
                onBack()
            }
        }
        // The grid's `onPick` takes a nullable id, which is written into `fgBuiltin` as given.
        BuiltinIconGrid(current = style.fgBuiltin, onPick = onIconPick)
        if (style.fgBuiltin != null) {
            SettingsDivider()
            FieldLabel("图标颜色（自动 = 按组件背景明暗自动选白/黑，黑底自动变白）")
            val onTintPick = remember(onStyle, style) {
                { color: Long? -> onStyle(style.copy(fgTint = color)) }
            }
            BuiltinTintRow(selected = style.fgTint, onPick = onTintPick)
        }
    }
}

/** Toggle on/off icon picker page, written into the corresponding field. */
@Composable
fun ToggleIconPickPage(widget: WidgetData, isOn: Boolean, onUpdate: (WidgetData) -> Unit, onBack: () -> Unit) {
    // `isOn` picks which field is read here and which one is written below.
    val current = if (isOn) widget.toggleIconOn else widget.toggleIconOff
    // Name of the action's default icon, shown while no custom icon is set.
    val defaultIcons = toggleButtonIcons(widget)
    // The pair's `first` is the off-state default and `second` the on-state default. An id missing
    // from `byId` shows the fallback name.
    val actionDefaultName = BuiltinIcons.byId[if (isOn) defaultIcons.second else defaultIcons.first]?.name ?: "未知"
    SettingsGroup(
        title = if (isOn) "开启态图标" else "未开启态图标",
        description = "开关动作生效后显示的图标；未自定义时使用动作默认图标「$actionDefaultName」"
    ) {
        ChipRow {
            TextButton(onClick = onBack) { Text("←返回") }
            // Disabled while the field is already null. Clearing it makes the widget fall back to
            // the action's default icon.
            TextButton(
                enabled = current != null,
                onClick = {
                    onUpdate(if (isOn) widget.copy(toggleIconOn = null) else widget.copy(toggleIconOff = null))
                    onBack()
                }
            ) { Text("不使用图标") }
        }
        // Keyed on `isOn` and `widget` so a recomposition for the other state, or with new widget
        // data, never reuses a lambda that writes the wrong field.
        val onIconPick = remember(onUpdate, isOn, widget, onBack) {
            { id: String? ->
                onUpdate(if (isOn) widget.copy(toggleIconOn = id) else widget.copy(toggleIconOff = id))
                onBack()
            }
        }
        BuiltinIconGrid(current = current, onPick = onIconPick)
    }
}
