/*
 * Draws a small pill at the bottom of a Box that invites adding a dock bar, shown only while there
 * are no dock bars and nothing else occupies the screen. invoke takes the caller's BoxScope, reads
 * the dock, drawer, placement, settings, picker and shortcut states held in MutableState, and
 * emits nothing unless all of them are idle. A tap hands the widget list, bars, recycle bin,
 * undo/redo stack with its flags, edit mode, selection and picker id to DockEmptyHintAddAction.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 没有驻留栏时在底部显示的“添加固定工具条”提示 */
internal class DockEmptyHintLambda(
    private val settingsOpen: MutableState<Boolean>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val drawerOpen: MutableState<Boolean>,
    private val placement: MutableState<PlacementPayload?>,
    private val dockPickerBarId: MutableState<String?>,
    private val shortcutMenuId: MutableState<String?>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
) {
    /**
     * The condition reads each MutableState during composition, so the hint appears or disappears
     * by itself when any of them changes; for example, opening the drawer sets drawerOpen to true
     * and the next recomposition emits nothing.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // 空驻留栏占位提示
        if (dockBars.value.isEmpty() && !drawerOpen.value
            && placement.value == null && !settingsOpen.value
            && dockPickerBarId.value == null && shortcutMenuId.value == null
            && dockShortcutTarget.value == null
        ) {
            // The BoxScope receiver is needed for align, which exists only on the modifier of a
            // Box child.
            with(scope) {
                // Modifier order matters: the 52dp bottom padding sits outside the clip as a
                // margin, clip comes before border and background so both follow the 20dp corners,
                // and clickable precedes the inner padding so the whole pill, padding included, is
                // the touch target.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 52.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .border(1.dp, Color.White.copy(0.35f), RoundedCornerShape(20.dp))
                        .background(Color.Black.copy(0.35f))
                        // Adds a bar in edit mode, with no widget selected, and opens the add menu for
                        // it; the hint is gone on the next recomposition, as the bars are no longer empty.
                        .clickable(
                            onClick = DockEmptyHintAddAction(
                                widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, editMode, selectedId, dockPickerBarId,
                            )
                        )
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description; the text beside it labels the pill.
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(15.dp), tint = Color.White.copy(0.85f))
                    Spacer(Modifier.width(4.dp))
                    Text("添加固定工具条", color = Color.White.copy(0.85f), fontSize = 12.sp)
                }
            }
        }
    }
}
