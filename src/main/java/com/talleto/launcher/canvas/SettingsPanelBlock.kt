/*
 * Shows the launcher's settings panel over the containing box, animating it in and out whenever
 * the shared settingsOpen flag changes. SettingsPanelBlock is built with the launcher state the
 * panel needs. When it is invoked during composition, it wraps
 * LauncherCanvasScreenSettingsPanelBlock3 in AnimatedVisibility and hands that state on.
 * MutableState holders are passed as the holders themselves, so anything the panel writes reaches
 * the same state the rest of the launcher reads. Plain values such as settings, the permission
 * flags and the skin lists stay fixed at whatever they were when this block was constructed.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinInfo

/** 设置面板：打开时竖直滑入并淡入，关闭时竖直滑出并淡出。 */
internal class SettingsPanelBlock(
    private val settingsOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val actions: LauncherActions,
    private val guideStep: androidx.compose.runtime.MutableState<Int>,
    private val settings: LauncherSettings,
    private val notificationAuthorized: Boolean,
    private val a11yEnabled: Boolean,
    private val gestureEditSlot: androidx.compose.runtime.MutableState<String?>,
    private val overlayAuthorized: Boolean,
    private val builtinWallpaper: androidx.compose.ui.graphics.ImageBitmap?,
    private val skins: List<SkinInfo>,
    private val skinPreviews: Map<String, androidx.compose.ui.graphics.ImageBitmap>,
    private val xiaozhiBind: XiaozhiBindUi?,
    private val guideTargets: SnapshotStateMap<Int, Rect>,
    private val guideSheetPage: androidx.compose.runtime.MutableState<Int?>,
    private val isDefaultHome: Boolean,
    private val dirty1: Int,
    private val dirty2: Int,
    private val apps: androidx.compose.runtime.MutableState<List<AppInfo>>,
    private val iconPacks: androidx.compose.runtime.MutableState<List<IconPackInfo>>,
    private val dockBars: androidx.compose.runtime.MutableState<List<DockBarData>>,
    private val context: android.content.Context,
    private val widgets: androidx.compose.runtime.MutableState<List<com.talleto.launcher.data.WidgetData>>,
    private val recycleBin: androidx.compose.runtime.MutableState<List<com.talleto.launcher.data.RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: androidx.compose.runtime.MutableState<Boolean>,
    private val canRedo: androidx.compose.runtime.MutableState<Boolean>,
    private val exportSkinLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val exportSkinFallbackName: androidx.compose.runtime.MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewport: androidx.compose.runtime.MutableState<ViewportState>,
    private val sys: SystemOps,
    private val viewportAnimJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) {
    // Reads settingsOpen.value during composition, so changing that flag recomposes this block and
    // starts AnimatedVisibility's enter or exit run; the transitions are rebuilt on each call but
    // hold no state of their own.
    @Composable
    operator fun invoke(
        box: BoxScope,
    ) {
        // The offset lambda gets the panel's full height and returns it unchanged, so the panel
        // starts exactly one height below its resting place and slides up over 300 ms. The plus
        // operator runs the fade alongside the slide. For example, an 800 px tall panel begins 800
        // px down and ends at 0.
        val panelEnter: EnterTransition = slideInVertically(
            initialOffsetY = { it },
            animationSpec = tween(durationMillis = 300)
        ) + fadeIn(animationSpec = tween(durationMillis = 300))

        // Mirrors the enter transition but lasts 240 ms, so closing is shorter than opening. The
        // target offset equals the full height, which moves the panel completely below its slot
        // while it fades out.
        val panelExit: ExitTransition = slideOutVertically(
            targetOffsetY = { it },
            animationSpec = tween(durationMillis = 240)
        ) + fadeOut(animationSpec = tween(durationMillis = 240))

        // fillMaxSize makes the panel cover the whole box. During exit, the panel content keeps
        // reading the same state while it slides out.
        AnimatedVisibility(
            visible = settingsOpen.value,
            modifier = Modifier.fillMaxSize(),
            enter = panelEnter,
            exit = panelExit
        ) {
            // A fresh block object is built whenever the animated content recomposes and is
            // invoked straight away with the content lambda's receiver. Because the same state
            // holders are forwarded each time, rebuilding it loses nothing.
            LauncherCanvasScreenSettingsPanelBlock3(
                settingsOpen = settingsOpen,
                actions = actions,
                guideStep = guideStep,
                settings = settings,
                notificationAuthorized = notificationAuthorized,
                a11yEnabled = a11yEnabled,
                gestureEditSlot = gestureEditSlot,
                overlayAuthorized = overlayAuthorized,
                builtinWallpaper = builtinWallpaper,
                skins = skins,
                skinPreviews = skinPreviews,
                xiaozhiBind = xiaozhiBind,
                guideTargets = guideTargets,
                guideSheetPage = guideSheetPage,
                isDefaultHome = isDefaultHome,
                apps = apps,
                iconPacks = iconPacks,
                dockBars = dockBars,
                context = context,
                widgets = widgets,
                recycleBin = recycleBin,
                undoRedo = undoRedo,
                canUndo = canUndo,
                canRedo = canRedo,
                exportSkinLauncher = exportSkinLauncher,
                exportSkinFallbackName = exportSkinFallbackName,
                scope = scope,
                viewport = viewport,
                sys = sys,
                viewportAnimJob = viewportAnimJob,
            )(this)
        }
    }
}
