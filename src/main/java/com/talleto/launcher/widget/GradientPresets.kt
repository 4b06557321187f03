/*
 * Holds a fixed, ordered catalogue of ten named gradient presets as a singleton, built once on
 * first access and never changed afterwards.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec

object GradientPresets {
    /**
     * Each entry passes "LINEAR", two Long colours whose top byte is 0xFF (fully opaque ARGB) and
     * a Float to GradientSpec; readers get the entries in exactly this list order.
     */
    val all: List<GradientPreset> = listOf(
        GradientPreset("深空蓝", GradientSpec("LINEAR", 0xFF1B2A4A, 0xFF0D1424, 90f)),
        GradientPreset("夜幕黑", GradientSpec("LINEAR", 0xFF2A2F38, 0xFF0D0F13, 90f)),
        GradientPreset("青蓝",  GradientSpec("LINEAR", 0xFF00C7BE, 0xFF2A6BD6, 135f)),
        GradientPreset("日落橙", GradientSpec("LINEAR", 0xFFFF9500, 0xFFFF3B30, 135f)),
        GradientPreset("极光青", GradientSpec("LINEAR", 0xFF34C759, 0xFF00C7BE, 0f)),
        GradientPreset("紫霞",  GradientSpec("LINEAR", 0xFFAF52DE, 0xFF2A6BD6, 135f)),
        GradientPreset("白昼",  GradientSpec("LINEAR", 0xFFFFFFFF, 0xFFD9DEE5, 90f)),
        GradientPreset("玫瑰",  GradientSpec("LINEAR", 0xFFFF3B30, 0xFFFF6B81, 0f)),
        GradientPreset("石墨",  GradientSpec("LINEAR", 0xFF3A4048, 0xFF14171C, 90f)),
        GradientPreset("金黄",  GradientSpec("LINEAR", 0xFFFFCC00, 0xFFFF9500, 0f)),
    )
}
