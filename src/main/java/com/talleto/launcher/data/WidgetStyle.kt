/*
 * Holds the full visual style of one launcher widget: its background (color, gradient, image,
 * pattern, blur), border, shadow, text and icon layout, and content transforms. The companion's
 * defaultFor builds a starting style for each widget type. Each branch sets a few fields and
 * leaves every other field at its constructor default. Because this is an immutable data class, a
 * changed style is a new instance, usually made with copy.
 */
package com.talleto.launcher.data

/**
 * Only the first five parameters have no default, so every construction must pass them. Every
 * other field starts neutral: null, zero, false, or the given value. Long colors pack ARGB with
 * alpha in the top byte, so 0xFFFFFFFF is opaque white. The string-typed modes (bgImageFill,
 * textPos, textAlign, textFit and the like) are compared as plain strings, so their spelling must
 * match wherever they are read.
 */
data class WidgetStyle(
    val bgColor: Long?,          // ARGB
    val cornerRadius: Float,
    val opacity: Float,
    val textColor: Long,         // ARGB
    val textSize: Float,
    /** 整圆/胶囊。 */
    val fullRound: Boolean = false,
    /** 背景渐变。 */
    val gradient: GradientSpec? = null,
    /** 自定义背景图文件名。 */
    val bgImageFileName: String? = null,
    /** 背景图填充模式。 */
    val bgImageFill: String = "FIT",
    /** 模糊背景。 */
    val blurBg: Boolean = false,
    /** 自动背景色。 */
    val autoBgColor: Boolean = false,
    /** 自定义前景图文件名。 */
    val fgImageFileName: String? = null,
    /** 内置前景图标名。 */
    val fgBuiltin: String? = null,
    /** 前景着色 ARGB。 */
    val fgTint: Long? = null,
    /** 背景图案。 */
    val bgPattern: String? = null,
    val bgPatternColor: Long? = null,
    /** 描边 */
    val borderWidth: Float = 0f,
    val borderColor: Long = 0xFFFFFFFF,
    /** 阴影。 */
    val shadow: Boolean = false,
    val shadowStrength: Float = 0.5f,
    /** 显示标签。 */
    val showLabel: Boolean = true,
    /** 图标外形遮罩。 */
    val iconMask: String? = null,
    /** 内容内边距。 */
    val contentPadding: Float = 0f,
    /** 旋转角度。 */
    val rotation: Float = 0f,
    /** 裁切超出内容。 */
    val clipChildren: Boolean = true,
    /** 字体。 */
    val fontFamily: String? = null,
    /** 文字额外偏移。 */
    val textOffsetX: Float = 0f,
    val textOffsetY: Float = 0f,
    /** 数字缩小比。 */
    val digitShrink: Float = 0f,
    /** 文字超出自适应。 */
    val textFit: String? = null,
    /** 文字位置。 */
    val textPos: String? = null,
    /** 图标额外缩放。 */
    val iconSize: Float = 0f,
    /** 图标-文字间距。 */
    val iconTextGap: Float = 0f,
    /** 文字水平对齐。 */
    val textAlign: String? = null,
) {
    companion object {
        /**
         * The when is used as an expression with no else branch, so every WidgetType needs its own
         * branch here, and adding a new type fails to compile until one is written. Every branch
         * sets opacity to 1f and textColor to opaque white. They differ in bgColor, cornerRadius,
         * textSize and a few flags.
         */
        fun defaultFor(type: WidgetType): WidgetStyle = when (type) {
            // APP, TEXT, IMAGE, CLOCK, DATE, CONTACT and TASKBAR pass a null bgColor, so they
            // start with no background fill color.
            WidgetType.APP -> WidgetStyle(bgColor = null, cornerRadius = 12f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 11f)
            WidgetType.TEXT -> WidgetStyle(bgColor = null, cornerRadius = 8f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 16f)
            WidgetType.IMAGE -> WidgetStyle(bgColor = null, cornerRadius = 12f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 12f)
            // BUTTON and SHAPE are the only branches whose background alpha byte is FF, which
            // makes them fully opaque.
            WidgetType.BUTTON -> WidgetStyle(bgColor = 0xFF2A6BD6, cornerRadius = 16f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 15f)
            WidgetType.SHAPE -> WidgetStyle(bgColor = 0xFF5B8DEF, cornerRadius = 16f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 12f)
            // FOLDER's alpha byte 0x3D is 61/255, about 24% opaque. It is one of two branches that
            // set fullRound, together with a large 36f radius.
            WidgetType.FOLDER -> WidgetStyle(bgColor = 0x3D1C2230, cornerRadius = 36f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 11f, fullRound = true)
            WidgetType.CLOCK -> WidgetStyle(bgColor = null, cornerRadius = 12f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 40f)
            WidgetType.DATE -> WidgetStyle(bgColor = null, cornerRadius = 10f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 16f)
            // The shared background 0x331C2230 has alpha byte 0x33, which is 51/255, about 20%
            // opaque. The same value recurs across most of the system-status and toggle types
            // below.
            WidgetType.BATTERY -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 18f)
            WidgetType.DRAWER -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 18f)
            WidgetType.CONTACTS -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 18f)
            WidgetType.CONTACT -> WidgetStyle(bgColor = null, cornerRadius = 12f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 11f)
            // APPWIDGET's alpha byte 0xCC is 204/255, 80% opaque. It is the most opaque of the
            // translucent backgrounds here.
            WidgetType.APPWIDGET -> WidgetStyle(bgColor = 0xCC161A22, cornerRadius = 18f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 12f)
            WidgetType.WIFI -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.CELL -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.BLUETOOTH -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.BRIGHTNESS -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.VOLUME -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            // TORCH turns showLabel off. Only it, TOGGLE_BUTTON and MESSAGE_ANCHOR start with the
            // label hidden.
            WidgetType.TORCH -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, showLabel = false)
            WidgetType.COMPASS -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 16f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 14f)
            WidgetType.RAM -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.STORAGE -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            WidgetType.DND -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f)
            // AIRPLANE, ROTATE, MOBILE_DATA, HOTSPOT and TOGGLE_BUTTON set textPos to "BOTTOM".
            // All other types leave it null.
            WidgetType.AIRPLANE -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, textPos = "BOTTOM")
            WidgetType.ROTATE -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, textPos = "BOTTOM")
            WidgetType.MOBILE_DATA -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, textPos = "BOTTOM")
            WidgetType.HOTSPOT -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, textPos = "BOTTOM")
            // TOGGLE_BUTTON hides its label yet still stores textPos "BOTTOM", so the position is
            // already set if showLabel is switched on later.
            WidgetType.TOGGLE_BUTTON -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 16f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 13f, showLabel = false, textPos = "BOTTOM")
            WidgetType.MESSAGE_ANCHOR -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 16f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 13f, showLabel = false)
            // GLOBAL_SEARCH and FOLDER are the only two types that start with fullRound set to
            // true.
            WidgetType.GLOBAL_SEARCH -> WidgetStyle(bgColor = 0x331C2230, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 17f, fullRound = true)
            WidgetType.TASKBAR -> WidgetStyle(bgColor = null, cornerRadius = 14f, opacity = 1f, textColor = 0xFFFFFFFF, textSize = 12f)
        }
    }
}
