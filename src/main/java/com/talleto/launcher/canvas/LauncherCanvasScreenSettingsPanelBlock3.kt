/*
 * Shows the launcher's settings panel as a full-screen dimmed overlay with a settings sheet
 * anchored at the bottom. One class holds references to the screen's shared state and services.
 * Its composable invoke reads the current app and icon-pack lists and hands the sheet a set of
 * action objects built from those references. Those actions receive the same widget, dock-bar,
 * recycle-bin, undo/redo and viewport state, so a theme or skin applied from the sheet writes
 * straight back into the launcher's state. The panel closes when settingsOpen is set to false.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps no state of its own: every field is a value or a state handle supplied by the caller.
 * Plain values such as settings, the authorization flags and isDefaultHome are fixed for the life
 * of the instance, so the caller must build a new instance for the sheet to see new ones.
 * MutableState fields, by contrast, are read or written at the moment they are used.
 */
internal class LauncherCanvasScreenSettingsPanelBlock3(
    private val settingsOpen: MutableState<Boolean>,
    private val actions: LauncherActions,
    private val guideStep: MutableState<Int>,
    private val settings: LauncherSettings,
    private val notificationAuthorized: Boolean,
    private val a11yEnabled: Boolean,
    private val gestureEditSlot: MutableState<String?>,
    private val overlayAuthorized: Boolean,
    private val builtinWallpaper: ImageBitmap?,
    private val skins: List<SkinInfo>,
    private val skinPreviews: Map<String, ImageBitmap>,
    private val xiaozhiBind: XiaozhiBindUi?,
    private val guideTargets: SnapshotStateMap<Int, Rect>,
    private val guideSheetPage: MutableState<Int?>,
    private val isDefaultHome: Boolean,
    private val apps: MutableState<List<AppInfo>>,
    private val iconPacks: MutableState<List<IconPackInfo>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val context: Context,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val exportSkinLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportSkinFallbackName: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewport: MutableState<ViewportState>,
    private val sys: SystemOps,
    private val viewportAnimJob: MutableState<Job?>,
) {
    // Declared as operator invoke so an instance can be called like a composable function, taking
    // the AnimatedVisibilityScope from the caller's animated content block.
    @Composable
    operator fun invoke(it: AnimatedVisibilityScope) {
        // pointerInput keyed on Unit keeps the same tap detector across recompositions. It still
        // closes the panel correctly because the handler writes through the settingsOpen state
        // object rather than through a captured Boolean.
        Box(
            // Dimmed backdrop; tapping it closes the settings panel.
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                .pointerInput(Unit) { detectTapGestures(onTap = { settingsOpen.value = false }) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading .value during composition subscribes this block to the list, so replacing
            // the app list recomposes the sheet with the new contents.
            val installedApps = apps.value
            // The same holds for icon packs. The action objects passed below are not remembered,
            // unlike the three remembered callbacks, so a fresh set is built on every
            // recomposition from the current fields.
            val installedIconPacks = iconPacks.value
            // The remember calls keep the gesture-edit and guide callbacks the same instance for
            // as long as the same state object is passed in. actions.copy changes only
            // onDeleteSkin for the sheet and leaves the shared actions as they are. BottomCenter
            // overrides the Box's TopStart alignment for the sheet alone.
            SettingsSheet(
                settings = settings, actions = actions.copy(onDeleteSkin = SkinDeleteHandler(settings, actions, dockBars)),
                notificationAuthorized = notificationAuthorized,
                a11yEnabled = a11yEnabled, apps = installedApps,
                onOpenGestureEditor = remember(gestureEditSlot) { SetGestureEditSlot(gestureEditSlot) },
                onOpenAccessibility = OpenAccessibilitySettings(this, context),
                overlayAuthorized = overlayAuthorized, iconPacks = installedIconPacks,
                onApplyTheme = ApplyThemeAction(context, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo),
                builtinWallpaper = builtinWallpaper,
                onApplySkin = ApplyUbuntuSkinAction(actions, context, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo),
                skins = skins, skinPreviews = skinPreviews,
                onExportSkin = LaunchExportSkinAction(exportSkinLauncher, exportSkinFallbackName),
                onApplySkinFile = ApplySkinAction(actions, scope, context, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, viewport, sys, viewportAnimJob, apps),
                xiaozhiBind = xiaozhiBind, guideStep = guideStep.value,
                onGuideTarget = remember(guideTargets) { GuideTargetSetter(guideTargets) },
                onPageChanged = remember(guideSheetPage) { GuideSheetPageSetter(guideSheetPage) },
                isDefaultHome = isDefaultHome, modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

    }

}
