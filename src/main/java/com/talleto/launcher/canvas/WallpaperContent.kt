/*
 * Builds the wallpaper section of the launcher settings sheet inside a caller's ColumnScope. It
 * shows, in order, a chip row of wallpaper sources, a row for the built-in wallpaper with a
 * thumbnail, and a row for picking a custom image. Each row is split off by a divider. It keeps no
 * state of its own: it reads settings.wallpaperSource on every recomposition to mark the active
 * choice. All click handlers are built from actions.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.settingsRowPadding

/**
 * builtinWallpaper may be null, and the thumbnail then falls back to its plain background fill.
 */
@Composable
internal fun ColumnScope.wallpaperContent(
    settings: LauncherSettings,
    colors: SheetColors,
    builtinWallpaper: ImageBitmap?,
    actions: LauncherActions
) {
    ChipRow {
        // The chips object is built anew on each recomposition, so it always gets the current
        // settings. Its invoke is then called with that object as the receiver, inside ChipRow's
        // content.
        with(SettingsSheetWallpaperSourceChips(settings, actions)) { invoke() }
    }
    SettingsDivider()
    // remember is keyed on actions only, so the click handler is rebuilt just when a different
    // actions instance arrives. A change in settings alone keeps the same handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(actions) { SettingsSheetBuiltinWallpaperPanel(actions) })
            .padding(horizontal = settingsRowPadding, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail of the built-in wallpaper
        Box(
            modifier = Modifier
                .width(46.dp)
                .height(78.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(color = Color(0xFF4A123A))
                .border(
                    width = 1.dp,
                    color = colors.divider,
                    shape = RoundedCornerShape(10.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // With no bitmap, the box still draws its fill colour and divider-coloured border, so
            // the row keeps its 46x78 dp shape.
            if (builtinWallpaper != null) {
                // Crop fills the whole thumbnail box and trims any overflow instead of leaving
                // empty bars.
                Image(
                    bitmap = builtinWallpaper,
                    contentDescription = "Ubuntu 紫夜壁纸预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, which pushes the in-use label to
        // the row's far end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Ubuntu 紫夜（内置）", color = colors.textPrimary, fontSize = 14.sp)
            Text(
                text = "仿 Ubuntu 桌面深紫渐变壁纸，随包内置免权限",
                color = colors.textSecondary,
                fontSize = 11.sp
            )
        }
        // Identity comparison works here because each enum entry is a single instance. The label
        // appears only when BUILTIN is the active source.
        if (settings.wallpaperSource === WallpaperSource.BUILTIN) {
            Text(
                text = "使用中",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
    SettingsDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(actions) { SettingsSheetPickWallpaper(actions) })
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so its null description leaves only the text for accessibility.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.accent
        )
        Spacer(Modifier.width(8.dp))
        // The prompt becomes "choose again" only when CUSTOM is active. Every other source,
        // BUILTIN included, shows the choose-from-album wording.
        Text(
            text = if (settings.wallpaperSource === WallpaperSource.CUSTOM) "重新选择壁纸图片" else "从相册选择壁纸图片",
            color = colors.textPrimary,
            fontSize = 14.sp
        )
    }
}
