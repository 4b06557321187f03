/*
 * Stores the chosen action, or null, for the trigger captured at construction on the widget being
 * edited, then clears the shared event trigger. The widget's events are updated in a dock bar if
 * one holds it, and otherwise in the canvas widget list through the view and viewport. A
 * HIDE_WIDGETS action also switches the editor into multi-select picking. If editingWidget is
 * null, only the trigger is cleared.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetEvents

/**
 * 事件触发动作回调：把 action 按 trigger 写回编辑中组件的 events，
 * 然后清空触发。HIDE_WIDGETS 特殊：进编辑模式 + 多选 + 预填已选 + Toast。
 */
internal class WidgetActionHandler(
    private val editingWidget: WidgetData?,
    private val trigger: String,
    private val context: Context,
    private val dockBars: MutableState<List<DockBarData>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val view: View,
    private val viewport: MutableState<ViewportState>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val propertyOpen: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
) : (WidgetAction?) -> Unit {
    override fun invoke(action: WidgetAction?) {
        val widget = editingWidget
        if (widget != null) {
            // 写入该触发器的动作；三个触发器都为空时 events 置空
            val newEvents = (widget.events ?: WidgetEvents())
                .withTrigger(trigger, action)
                .let { ev -> if (ev.tap == null && ev.doubleTap == null && ev.longPress == null) null else ev }
            // Every bar's items are scanned for the widget id, and the first bar that matches
            // wins. If no bar matches, the widget is treated as a canvas widget.
            val parentDock = readDockBars(dockBars).firstOrNull { db -> db.items.any { it.id == widget.id } }
            if (parentDock != null) {
                updateDockItem(dockBars, parentDock.id, widget.id) { it.copy(events = newEvents) }
            } else {
                updateWidget(widgets, view, viewport, widget.id) { it.copy(events = newEvents) }
            }
            // 隐藏选择模式：进编辑模式 + 开多选 + 预填已选隐藏目标；清空普通选中。
            if (action?.kind == "HIDE_WIDGETS") {
                // The widget id is stored together with the trigger, so the pick stays tied to
                // this widget's event slot.
                setHidePickFor(hidePickFor, widget.id to trigger)
                setPropertyOpen(propertyOpen, false)
                setEditMode(editMode, true)
                setMultiSelectMode(multiSelectMode, true)
                // The value is read as a comma-separated list of ids. For example, "a, ,b" becomes
                // a and b after trimming and dropping blanks. Each id is kept only if
                // hideTargetById finds it among the widgets or dock bars, so unknown ids are not
                // preselected.
                setBatchSelectedIds(
                    batchSelectedIds,
                    action.value.orEmpty().split(',').map { it.trim() }
                        .filter { it.isNotEmpty() && hideTargetById(widgets, dockBars, it) != null }
                        .toSet(),
                )
                setSelectedId(selectedId, null); setSelectedDockItem(selectedDockItem, null)
                setSelectedChildId(selectedChildId, null); setSelectedBarId(selectedBarId, null)
                Toast.makeText(context, "点选要隐藏/显示的组件（可多选；点文件夹可进里面选图标），完成后点下方「确认」", Toast.LENGTH_LONG).show()
            }
        }
        // This runs whether or not a widget was being edited, so the trigger is cleared on every
        // invocation.
        setEventEditTrigger(eventEditTrigger, null)
    }
}
