/*
 * Confirms a hide-binding pick started for the item whose id is pick.first and the trigger named
 * pick.second. It keeps the batch-selected ids that resolve through hideTargetById, writes a
 * HIDE_WIDGETS action listing them onto the picked item, and then leaves pick mode. It runs as a
 * plain () -> Unit callback.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class HidePickBindAction(
    private val context: Context,
    private val pick: Pair<String, String>,
    private val batchSelectedIdsDelegate: MutableState<Set<String>>,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val view: View,
    private val viewport: MutableState<ViewportState>,
    private val hidePickForDelegate: MutableState<Pair<String, String>?>,
    private val multiSelectModeDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val openFolderIdDelegate: MutableState<String?>,
    private val folderClosingDelegate: MutableState<Boolean>,
    private val folderAnimJobDelegate: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        // The picked item itself is dropped, so it never lists itself, and so is every id that
        // hideTargetById cannot resolve. For example, with pick.first P, the selection {P, a, x}
        // and x unresolved, the result is {a}.
        val targetIds = batchSelectedIdsDelegate.value
            .filter { id ->
                id != pick.first &&
                    hideTargetById(widgetsDelegate, dockBarsDelegate, id) != null
            }
            .toSet()
        // It returns before any state is reset, so pick mode and the current selection stay as
        // they are and the user can keep selecting.
        if (targetIds.isEmpty()) {
            Toast.makeText(context, "请至少选择一个组件或工具条格子", Toast.LENGTH_SHORT).show()
            return
        }
        val write: (WidgetData) -> WidgetData = WriteTargetsLambda(
            pick = pick,
            ids = targetIds,
        )
        // Whether the item is a dock item is decided by the first bar holding an item with that
        // id. Any other id goes to updateWidget, even when no widget has it.
        val dockHost = dockBarsDelegate.value.firstOrNull { bar -> bar.items.any { it.id == pick.first } }
        if (dockHost != null)
            updateDockItem(dockBarsDelegate, dockHost.id, pick.first, write)
        else
            updateWidget(widgetsDelegate, view, viewport, pick.first, write)
        Toast.makeText(context, "已绑定：点击该组件切换所选组件的显示/隐藏", Toast.LENGTH_LONG).show()
        // This is the same reset HidePickCloseAction performs, but it runs only after the binding
        // has been written.
        hidePickForDelegate.value = null
        multiSelectModeDelegate.value = false
        batchSelectedIdsDelegate.value = emptySet()
        closeFolder(scope, openFolderIdDelegate, folderClosingDelegate, folderAnimJobDelegate, folderAnim)
    }
}
