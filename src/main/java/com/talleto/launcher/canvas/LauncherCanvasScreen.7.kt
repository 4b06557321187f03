/*
 * Manages launcher canvas actions: closing the contacts panel with an animation, finding a widget
 * by id on the canvas or dock, toggling the visibility of a bound set of widgets, and testing
 * whether a tapped id falls under the auto-hide set. The toggle finds its targets through
 * hideTargetById and applies the change inside runEdit. It then rewrites the hidden-id, flag and
 * auto-hide states. tappedBelongsToAutoHide reads the auto-hide set that this toggle writes.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Searches top-level widgets first, then their nested widgets, then dock slots and their nested items.
internal fun hideTargetById(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    id: String
): WidgetData? {
    // Nested search covers only two levels below each top-level widget. The last dock pass also
    // visits each item's children and returns the first match, or null.
    return readWidgets(widgets).firstOrNull { it.id == id }
        ?: readWidgets(widgets).asSequence().flatMap { parent ->
            parent.children.asSequence().flatMap { child ->
                sequenceOf(child) + child.children
            }
        }.firstOrNull { it.id == id }
        ?: readDockBars(dockBars).asSequence().flatMap { bar ->
            bar.items.asSequence()
        }.firstOrNull { it.id == id }
        ?: readDockBars(dockBars).asSequence().flatMap { bar ->
            bar.items.asSequence()
        }.flatMap { item -> sequenceOf(item) + item.children }.firstOrNull { it.id == id }
}

internal fun toggleHiddenWidgets(
    context: Context,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    alignGuides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    dragId: MutableState<String?>,
    dragParentId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    editing: MutableState<Boolean>,
    shownWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    dragIndex: MutableState<Int>,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
    anchorId: MutableState<String?>,
    anchorParentId: MutableState<String?>,
    hoverId: MutableState<String?>,
    dragging: MutableState<Boolean>,
    lastTapId: MutableState<String?>,
    lastTapParentId: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    hiddenIds: MutableState<Set<String>>,
    hiddenFlag: MutableState<Boolean>,
    autoHideIds: MutableState<Set<String>>,
    rawIds: String?,
    animate: Boolean = false
) {
    // A null or blank input gives an empty set, and repeated ids collapse, e.g. " a, ,b,a" becomes
    // {a, b}.
    val ids = rawIds.orEmpty()
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
    // Ids with no matching widget are dropped silently, and the toast appears only when none of
    // them match.
    val targets = ids.mapNotNull { id -> hideTargetById(widgets, dockBars, id) }
    if (targets.isEmpty()) {
        Toast.makeText(context, "目标组件不存在（可能已被删除），请重新绑定", Toast.LENGTH_SHORT).show()
        return
    }
    // Mixed states resolve toward hiding: with one target hidden and one visible, both get hidden.
    // Only when every target is already hidden does the call show them.
    val hide = targets.any { !it.hidden }
    runEdit(widgets, dockBars, alignGuides, selectedIds, dragId, dragParentId, dropTargetId, editing, shownWidgets, recycleBin, dragIndex, dragX, dragY, anchorId, anchorParentId, hoverId, dragging, lastTapId, lastTapParentId, placement) {
        // The full id set is passed, including ids that matched nothing.
        setTargetsHidden(ids, hide, animate)
    }
    // Hiding clears the recorded ids, while showing records them.
    writeHiddenIds(hiddenIds, if (hide) emptySet() else ids)
    // The flag is set only when showing with animation.
    setHiddenWidgetsFlag(hiddenFlag, !hide && animate)
    if (hide) {
        writeAutoHideIds(autoHideIds, emptySet())
    } else if (!animate) {
        writeAutoHideIds(autoHideIds, emptySet())
    } else {
        // For an animated show, the ids are removed from shownWidgets. Only unpinned top-level
        // widgets with no parent shape among them become auto-hide ids.
        val hiddenSet = ids
        val newShown = readShownWidgets(shownWidgets).filterNot { hiddenSet.contains(it.id) }
        writeShownWidgets(shownWidgets, newShown)
        val newAutoIds = readWidgets(widgets)
            .filter { it.id in hiddenSet && !it.pinned && it.parentShapeId == null }
            .map { it.id }
            .toSet()
        writeAutoHideIds(autoHideIds, newAutoIds)
    }
}

private fun writeHiddenIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setHiddenWidgetsFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeAutoHideIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun readShownWidgets(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
private fun writeShownWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }
