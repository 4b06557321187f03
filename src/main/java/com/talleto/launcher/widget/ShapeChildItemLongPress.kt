package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType

internal class ShapeChildItemLongPress(private val child: WidgetData, private val host: ShapeChildHost) : (Offset) -> Unit {
    override fun invoke(pos: Offset) {
        // Taskbar child outside edit mode: a long-press on one of its icons
        // is left to the taskbar, so the shape-wide long-press is suppressed.
        val swallow = child.type == WidgetType.TASKBAR && !host.editMode &&
            TaskbarIconHits.hitAt(child.id, pos, child.style.contentPadding) != null
        // In edit mode, or for a press away from any icon, the long-press always reaches the host.
        if (!swallow) host.onLongPress(child)
    }
}
