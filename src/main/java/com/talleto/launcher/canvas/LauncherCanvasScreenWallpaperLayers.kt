package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.data.WidgetData

/**
 * Paints the bottom-most wallpaper layer of the canvas, together with the
 * overlays that live in the same layer: the window-size probe and the
 * status-bar auto-color effect.
 */
internal class LauncherCanvasScreenWallpaperLayers(
    private val settings: LauncherSettings,
    private val customWallpaper: ImageBitmap?,
    private val builtinWallpaper: ImageBitmap?,
    private val skinWallpaper: ImageBitmap?,
    private val systemWallpaper: ImageBitmap?,
    private val windowSizePx: MutableState<IntSize>,
    private val shortcutMenuId: MutableState<String?>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val view: View,
    private val dockBars: MutableState<List<DockBarData>>,
    private val density: Density,
    private val wallpaperPrimaryColor: Int?,
    private val viewport: MutableState<ViewportState>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        with(boxScope) {
            // 绘制壁纸 / draw wallpaper bitmap (skip when follow mode is on - dark backdrop covers)
    if (!settings.wallpaperFollowsCanvas) {
      // Picks the bitmap for the chosen source. A source whose bitmap is null falls through to the
      // reveal branch, or draws nothing if no menu is open.
      val wmWp: ImageBitmap? =
          when (settings.wallpaperSource) {
            WallpaperSource.CUSTOM -> customWallpaper
            WallpaperSource.BUILTIN -> builtinWallpaper
            WallpaperSource.SKIN -> skinWallpaper
            WallpaperSource.SYSTEM -> systemWallpaper
          }
      if (wmWp != null) {
        Image(
            bitmap = wmWp,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
      } else if ((shortcutMenuId.value != null) || (dockShortcutTarget.value != null)) {
        // 快捷菜单展开时的揭示动画 / reveal animation while a shortcut menu is open
        val animT =
            remember { androidx.compose.animation.core.Animatable(0f) }
        // Keyed on Unit, so the animation runs once each time this branch enters composition.
        // animT is remembered inside the branch, so reopening a menu restarts it from 0.
        androidx.compose.runtime.LaunchedEffect(Unit) {
          WallpaperFreezeFadeIn(animT)
        }
        // Null when the menu belongs to a dock item, or when no widget has the menu's id.
        val revealW = widgets.value.find { it.id == shortcutMenuId.value }

        // 若 reveal 目标是 Dock 图标，从 Dock bar 计算其 screen 坐标 / Compute screen coords of a Dock item if reveal target is from Dock
        val dockRevealCoords: Offset? = dockShortcutTarget.value?.let { dw ->
          val bar = dockBars.value.firstOrNull { b -> b.items.any { it.id == dw.id } }
              ?: return@let null
          val rootW = view.width.toFloat().coerceAtLeast(1f)
          val rootH = view.height.toFloat().coerceAtLeast(1f)
          // The bar was found by this same id, so idx is never -1 here.
          val idx = bar.items.indexOfFirst { it.id == dw.id }
          val (slot) = dockSlotForMenu(
              density, bar, dw, idx
          )
          val sw = slot.w
          val sh = slot.h
          // Slot centre in screen px is the bar origin from its ratio, plus the slot offset, plus
          // half the slot size. For example, xRatio 0.5, rootW 1080, slot.x 20 and w 100 give 540
          // + 20 + 50 = 610.
          val cx = bar.xRatio * rootW + slot.x + sw / 2f
          val cy = bar.yRatio * rootH + slot.y + sh / 2f
          Offset(cx, cy)
        }
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
          WallpaperLayersDraw(
              wallpaperPrimaryColor, revealW, viewport, dockRevealCoords, animT,
          )
        }
      } // end else if shortcutMenuId != null
      // 无壁纸、无 reveal：不绘制
    } // end !wallpaperFollowsCanvas

        }

        // 跟随画布模式：在 Box 内部底部铺深色 / Follow canvas mode: dark surface at the bottom of the Box
        if (settings.wallpaperFollowsCanvas) {
      // Never drawn together with the bitmap branch above, since both test the same flag. The
      // opaque fill becomes the bottom layer.
      androidx.compose.foundation.layout.Box(
          modifier = Modifier.fillMaxSize().background(Color(0xFF0D1117))
      )
        }

        // 窗口尺寸探测 / measure window size
        WindowSizeProbe(
            remember(windowSizePx) { { sz: IntSize -> WallpaperWindowSizeListener(windowSizePx, sz) } }
        )

        // 状态栏自动配色 / status bar auto color
        StatusBarAutoColorEffect(
            when (settings.wallpaperSource) {
              // Same selection as the bitmap branch, but evaluated in follow mode too. The status
              // bar colour still follows the chosen wallpaper, and gets null when that source has
              // no bitmap.
              WallpaperSource.CUSTOM -> customWallpaper
              WallpaperSource.BUILTIN -> builtinWallpaper
              WallpaperSource.SKIN -> skinWallpaper
              WallpaperSource.SYSTEM -> systemWallpaper
            },
            widgets.value.firstOrNull { it.isStatusBarShape },
        )
    }
}
