/*
 * Holds the built-in color presets and recolors widget trees and bar styles with a chosen preset.
 * applyToWidget walks a widget and all of its children recursively and returns new copies.
 * applyToBarStyle recolors a single style. Both pass every color through remap, so only the RGB
 * bits change and each color keeps its original alpha.
 */
package com.talleto.launcher.data

object ThemePresets {
    private const val ALPHA_MASK = 0xFF_000000L
    private const val RGB_MASK = 0x00_FFFFFFL

    val ALL = listOf(
        ThemePreset("deep_black", "深空黑", 0xFF14181F, 0xFF3D8BFF, 0xFFF2F5FA),
        ThemePreset("mist_white", "晨雾白", 0xFFF2F4F7, 0xFF2A6BD6, 0xFF1B2027),
        ThemePreset("sunset", "落日橙", 0xFF241A14, 0xFFFF8A3C, 0xFFFFE9D6),
        ThemePreset("aurora", "极光青", 0xFF0E1E20, 0xFF2FD6BE, 0xFFDDFBF6),
        ThemePreset("ubuntu_purple", "Ubuntu 紫夜", 0xFF2B0E26, 0xFFE95420, 0xFFF5EDF3),
    )

    fun byId(id: String): ThemePreset? = ALL.firstOrNull { it.id == id }

    /**
     * 把主题应用到一个积木树(深拷,children 递归同样处理)。
     * 按钮/形状的背景取强调色(accentRgb),其余积木的背景取底色(bgRgb);文字统一取字色(textRgb)。
     */
    fun applyToWidget(w: WidgetData, theme: ThemePreset): WidgetData {
        val s = w.style

        // 按钮与形状吃强调色,其余吃底色
        val accent = w.type == WidgetType.BUTTON || w.type == WidgetType.SHAPE
        // A null background stays null rather than gaining a theme fill. A set one keeps its
        // alpha: 0x80FFFFFF on a non-accent widget under deep_black becomes 0x8014181F.
        val newBg = s.bgColor?.let { remap(it, if (accent) theme.accentRgb else theme.bgRgb) }
        val newStyle = s.copy(bgColor = newBg, textColor = remap(s.textColor, theme.textRgb))

        val newChildren = w.children.map { applyToWidget(it, theme) }
        return w.copy(style = newStyle, children = newChildren) // 只替换 style 与 children,其余字段原样保留
    }

    /** 导航条样式:背景取底色,文字取字色。 */
    fun applyToBarStyle(s: WidgetStyle, theme: ThemePreset): WidgetStyle {
        val newBg = s.bgColor?.let { remap(it, theme.bgRgb) }
        return s.copy(bgColor = newBg, textColor = remap(s.textColor, theme.textRgb))
    }

    /** 把 RGB 换成主题色,alpha 保留原值。 */
    private fun remap(color: Long, rgb: Long): Long = (color and ALPHA_MASK) or (rgb and RGB_MASK)
}
