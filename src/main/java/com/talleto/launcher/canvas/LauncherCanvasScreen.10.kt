/*
 * Applies colour themes and skins to the launcher's widgets and dock bars, and routes the back key
 * through its open layers. applyUbuntuSkin delegates to applyThemePreset, and applySkin uses
 * ensureSkinDockBar and buildSkinDockBar for its optional skin dock bar. Both themes and skins
 * first push the current widgets, dock bars and recycle bin onto the undo stack, then replace the
 * list states. dispatchBack closes at most one open layer per press. All state lives in
 * MutableState holders owned by the caller, and the small setters at the end write to them
 * directly.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.SkinManager
import com.talleto.launcher.data.ThemePreset
import com.talleto.launcher.data.ThemePresets
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Recolours every widget and dock bar with one preset. The current layout is captured for undo
 * before anything changes, so one undo restores all the earlier colours at once.
 */
internal fun applyThemePreset(
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    preset: ThemePreset
) {
    // The snapshot must be taken before the setWidgets and setDockBars calls below. If it were
    // taken afterwards, the undo entry would hold the already themed layout.
    pushUndoBefore(undoStack, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    // 逐个元素与 Dock 栏（含栏内元素）套用预设配色
    setWidgets(widgetsState, widgetsOf(widgetsState).map { ThemePresets.applyToWidget(it, preset) })
    // Widgets inside a dock bar live in bar.items, not in the widgets list, so they are themed
    // here along with the bar's own style. Without this, dock items would keep their old colours.
    setDockBars(
        dockBarsState,
        dockBarsOf(dockBarsState).map { bar ->
            bar.copy(
                style = ThemePresets.applyToBarStyle(bar.style, preset),
                items = bar.items.map { ThemePresets.applyToWidget(it, preset) }
            )
        }
    )
    // The toast only reports the change. Undo support comes from the snapshot pushed at the start.
    Toast.makeText(context, "已应用「${preset.name}」主题；点撤销可恢复", Toast.LENGTH_SHORT).show()
}

/**
 * 一键 Ubuntu 皮肤 = ubuntu_purple 主题预设 + 内置壁纸 + 圆角图标蒙版。
 */
internal fun applyUbuntuSkin(
    actions: LauncherActions,
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>
) {
    // If byId returns null, no colours change and nothing is pushed for undo. The wallpaper source
    // and icon mask below are still switched.
    ThemePresets.byId("ubuntu_purple")?.let { preset ->
        applyThemePreset(context, widgetsState, dockBarsState, recycleBinState, undoStack, canUndoState, canRedoState, preset)
    }
    // 壁纸源与图标蒙版单独切换
    actions.onSelectWallpaperSource(WallpaperSource.BUILTIN)
    // The wallpaper and icon mask changes go through LauncherActions, not through the undo
    // snapshot, so undoing the theme does not revert them.
    actions.onSetIconMask("ROUNDED")
}

// ---- 换肤联动：皮肤 → 配色 + Dock 栏 + 壁纸源 + 图标形状 ----
// 皮肤 Dock 栏 id 前缀 skin_dock_，便于识别/清理。
internal fun skinDockBarId(id: String) = "skin_dock_$id"

/**
 * Matches on the skin_dock_ prefix that skinDockBarId adds. Any dock bar whose id starts with it
 * is dropped, whichever skin created it, and other bars keep their order.
 */
internal fun removeSkinDockBars(dockBarsState: MutableState<List<DockBarData>>) {
    setDockBars(dockBarsState, dockBarsOf(dockBarsState).filterNot { it.id.startsWith("skin_dock_") })
}

/**
 * Builds a new dock bar from the skin's dock settings and the installed app list. Its id comes
 * from skinDockBarId, so removeSkinDockBars and ensureSkinDockBar can find it later.
 */
private fun buildSkinDockBar(appsState: MutableState<List<AppInfo>>, context: Context, info: SkinInfo): DockBarData {
    // Alpha is clamped to 0..1, scaled to 0..255 and truncated, then placed in the top byte over
    // the colour's low 24 bits. For example, alpha 0.5 with colour 0xFF336699 gives 127, so the
    // result is 0x7F336699. An alpha of 1.4 is clamped to 1 and gives 0xFF.
    val fillArgb = (((info.dock.backgroundAlpha.coerceIn(0f, 1f) * 255).toInt().toLong()) shl 24) or (info.dock.backgroundColor and 0x00FFFFFF)
    // Positional style arguments: the fill from above, the skin's corner radius, 1f, the palette
    // text colour and 11f.
    val barStyle = WidgetStyle(
        fillArgb,
        info.dock.cornerRadiusDp,
        1f,
        info.palette.text,
        11f
    )
    // 取前 6 个已安装应用（排除本启动器自身）
    val apps = appsOf(appsState).filter { it.packageName != context.packageName }.take(6)
    // Dock items get zero position and size and the default APP style. Only label and packageName
    // come from the app, and at most six apps are used, in list order.
    val items = apps.map { app ->
        WidgetData(
            type = WidgetType.APP,
            x = 0f,
            y = 0f,
            width = 0f,
            height = 0f,
            label = app.label,
            packageName = app.packageName,
            style = WidgetStyle.defaultFor(WidgetType.APP)
        )
    }.toMutableList()
    // The drawer button is appended after the apps, so it is always last and the bar holds at most
    // seven items.
    if (info.dock.showAppDrawerButton) {
        items += WidgetData(
            type = WidgetType.DRAWER,
            x = 0f,
            y = 0f,
            width = 0f,
            height = 0f,
            style = WidgetStyle.defaultFor(WidgetType.DRAWER)
        )
    }
    // Only the exact string "bottom" counts as bottom. "right" and any other value take the
    // non-bottom branch.
    val bottom = info.dock.position == "bottom"
    // The third and fourth arguments depend on position: bottom gives 0.26 and 0.84, right gives
    // 0.96 and 0.30, and anything else gives 0.01 and 0.30. Icon size is clamped to 28..96, so 120
    // becomes 96 and 10 becomes 28.
    return DockBarData(
        skinDockBarId(info.id),
        bottom,
        if (bottom) 0.26f else if (info.dock.position == "right") 0.96f else 0.01f,
        if (bottom) 0.84f else 0.30f,
        items,
        barStyle,
        info.dock.iconSizeDp.coerceIn(28, 96)
    )
}

/**
 * Keeps at most one skin dock bar, the one for the given skin, or none if that skin's dock is
 * disabled.
 */
private fun ensureSkinDockBar(
    dockBarsState: MutableState<List<DockBarData>>,
    appsState: MutableState<List<AppInfo>>,
    context: Context,
    info: SkinInfo
) {
    // A disabled dock removes every skin dock bar, not just this skin's.
    if (!info.dock.enabled) { removeSkinDockBars(dockBarsState); return }
    // 已存在同皮肤的 Dock 栏 → 不重复添加
    val exists = dockBarsOf(dockBarsState).any { it.id == skinDockBarId(info.id) }
    // An existing bar for this skin is kept as it is. Its items are not rebuilt, even if the
    // installed apps have changed since it was made.
    if (exists) return
    // Bars left over from other skins are removed before the new bar is appended at the end of the
    // list.
    removeSkinDockBars(dockBarsState)
    setDockBars(dockBarsState, dockBarsOf(dockBarsState) + buildSkinDockBar(appsState, context, info))
}

/**
 * 应用一整套皮肤：先推一格撤销；带 layout 的皮肤整体替换元素与 Dock 栏并让视口归位，
 * 否则重算现有配色并按需注入皮肤 Dock 栏；随后切换壁纸源与图标形状，并记住当前皮肤 id。
 */
internal fun applySkin(
    actions: LauncherActions,
    scope: CoroutineScope,
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    viewportState: MutableState<ViewportState>,
    sysOps: SystemOps,
    gridFlyJobState: MutableState<Job?>,
    appsState: MutableState<List<AppInfo>>,
    info: SkinInfo
) {
    // The undo snapshot is taken first, so it still contains the old skin's dock bar that is
    // removed on the next line.
    pushUndoBefore(undoStack, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    // 切皮肤前先清掉旧皮肤注入的 Dock 栏
    removeSkinDockBars(dockBarsState)
    // With a layout, the skin replaces the user's widgets and dock bars entirely. Without one, it
    // only recolours what already exists.
    if (info.layout != null) {
        // 带 layout 的皮肤：元素与 Dock 栏整体替换为 layout 中的内容；
        // 只保留无父元素或父元素仍存在的子元素，避免孤儿元素。
        val layout = info.layout
        // The id set is built from every layout widget before filtering. For example, a child with
        // parentShapeId "s1" is kept only if some layout widget has id "s1".
        val aliveIds = layout.widgets.map { it.id }.toSet()
        setWidgets(widgetsState, layout.widgets.filter { it.parentShapeId == null || it.parentShapeId in aliveIds })
        // The layout's dock bars are taken as they are. No skin dock bar is injected in this
        // branch.
        setDockBars(dockBarsState, layout.dockBars)
        // 换布局后视口归位
        goHome(viewportState, sysOps, scope, gridFlyJobState)
    } else {
        // The palette is applied to the widgets and to the bars left after the removal above. Its
        // results are written back before ensureSkinDockBar reads dockBarsState again.
        val (newW, newBars) = SkinManager.applyPalette(widgetsOf(widgetsState), dockBarsOf(dockBarsState), info)
        setWidgets(widgetsState, newW)
        setDockBars(dockBarsState, newBars)
        // 按皮肤配置注入或移除皮肤 Dock 栏
        ensureSkinDockBar(dockBarsState, appsState, context, info)
    }
    // 壁纸源切到皮肤
    actions.onSelectWallpaperSource(WallpaperSource.SKIN)
    // The icon mask comes from the skin, whereas applyUbuntuSkin always sets "ROUNDED".
    actions.onSetIconMask(info.iconMask)
    // 记住当前皮肤 id
    scope.launch { SkinManager.setActiveSkinId(context, info.id) }
    Toast.makeText(
        context,
        "已应用主题「${info.name}」：配色可撤销，壁纸与图标形状已切换",
        Toast.LENGTH_LONG
    ).show()
}
