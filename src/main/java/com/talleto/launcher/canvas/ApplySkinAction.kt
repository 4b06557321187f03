/*
 * Wraps the launcher's state holders, undo stack, coroutine scope, context and system operations
 * into one (SkinInfo) -> Unit callback. Callers can then pass a skin around without holding that
 * state. Each call hands the skin, with all of that state, to applySkin.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holders are kept as MutableState objects, not values, so applySkin always reads and writes their
 * current contents at call time.
 */
internal class ApplySkinAction(
    private val actions: LauncherActions,
    private val scope: CoroutineScope,
    private val context: Context,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val sys: SystemOps,
    private val viewportAnimJob: MutableState<Job?>,
    private val apps: MutableState<List<AppInfo>>
) : (SkinInfo) -> Unit {
    override fun invoke(skin: SkinInfo) {
        // Every field is passed in declaration order with the skin last, so a new holder must be
        // added here and to applySkin's parameters.
        applySkin(
            actions, scope, context, widgets,
            dockBars, recycleBin, undoRedo, canUndo, canRedo, viewport,
            sys, viewportAnimJob, apps, skin
        )
    }
}
