/*
 * Draws three equal-width source chips inside a row, one each for system, built-in and custom
 * wallpaper. A chip shows as selected when settings.wallpaperSource equals its source, and
 * clicking it hands that source to actions.onSelectWallpaperSource.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.ui.SourceChip

class SettingsSheetWallpaperSourceChips(
    private val settings: LauncherSettings,
    private val actions: LauncherActions,
) {
    @Composable
    operator fun RowScope.invoke() {
        val systemSelected = settings.wallpaperSource == WallpaperSource.SYSTEM
        // Wrapping the handler in remember(actions) keeps one click object across recompositions,
        // and a new one is built only when actions changes.
        SourceChip("系统壁纸", systemSelected, modifier = Modifier.weight(1f), onClick = remember(actions) { SettingsSheetSelectSystemWallpaper(actions) })
        val builtinSelected = settings.wallpaperSource == WallpaperSource.BUILTIN
        SourceChip("内置壁纸", builtinSelected, modifier = Modifier.weight(1f), onClick = remember(actions) { SettingsSheetSelectBuiltinWallpaper(actions) })
        val customSelected = settings.wallpaperSource == WallpaperSource.CUSTOM
        SourceChip("自选图片", customSelected, modifier = Modifier.weight(1f), onClick = remember(actions) { SettingsSheetSelectCustomWallpaper(actions) })
    }
}
