/*
 * Turns a skin's palette into a theme preset with id "skin:<skin id>" and recolors widgets and
 * dock bars with that preset. It also saves and reads the active skin id through
 * LauncherRepository settings. It loads the active skin's file through SkinRepository.
 */
package com.talleto.launcher.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object SkinManager {
    /** 把皮肤包转换为主题预设 */
    fun toThemePreset(skin: SkinInfo): ThemePreset = ThemePreset(
        id = "skin:${skin.id}", name = skin.name,
        bgRgb = skin.palette.bg, accentRgb = skin.palette.accent, textRgb = skin.palette.text
    )

    /** 应用皮肤包的调色板到一组 widget / dockbar */
    fun applyPalette(widgets: List<WidgetData>, dockBars: List<DockBarData>, skin: SkinInfo): Pair<List<WidgetData>, List<DockBarData>> {
        val preset = toThemePreset(skin)
        val newWidgets = widgets.map { ThemePresets.applyToWidget(it, preset) }
        // Each bar is copied with both its style and its items recolored, so the bar and its
        // contents match.
        val newBars = dockBars.map { bar ->
            bar.copy(
                style = ThemePresets.applyToBarStyle(bar.style, preset),
                items = bar.items.map { ThemePresets.applyToWidget(it, preset) }
            )
        }
        return newWidgets to newBars
    }

    /**
     * A null id is stored as an empty string, which activeSkin later treats as no skin.
     */
    suspend fun setActiveSkinId(context: Context, id: String?) =
        LauncherRepository.setActiveSkinId(context, id.orEmpty())

    fun activeSkinIdFlow(context: Context): Flow<String?> {
        return LauncherRepository.settingsFlow(context).map { s -> s.activeSkinId }
    }

    fun activeSkin(context: Context, activeSkinId: String?): SkinInfo? {
        // Null, empty or whitespace-only ids give no skin.
        if (activeSkinId.isNullOrBlank()) return null
        val f = SkinRepository.skinFile(context, activeSkinId)
        // A missing skin file gives null, not an error.
        if (!f.exists()) return null
        return SkinRepository.parseSkinFile(f).skin
    }
}
