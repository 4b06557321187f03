package com.talleto.launcher.data

/**
 * 内置配色主题:底色/强调色/字色(ARGB)。
 */
data class ThemePreset(
    val id: String,
    val name: String,
    val bgRgb: Long,
    val accentRgb: Long,
    val textRgb: Long,
) {
    /** 预览取色顺序固定为 [bg, accent, text]。 */
    val preview: List<Long> get() = listOf(bgRgb, accentRgb, textRgb)
}
