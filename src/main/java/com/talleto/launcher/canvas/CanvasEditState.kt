/*
 * Holds canvas editing state as mutable vars that each point to immutable lists and sets, so an
 * update replaces the whole collection instead of changing it in place. setTargetsHidden works
 * this way: it rebuilds widgets and dockBars from copies whose hidden flag changed, and may first
 * queue exit animations in exitingWidgets.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * 画布编辑相关的所有状态
 *
 * 包含：组件列表、Dock 栏、选中状态、事件编辑、
 * 属性对话框、已删除组件、放置请求。
 */
class CanvasEditState(
    var widgets: List<WidgetData>                    = emptyList(),
    var dockBars: List<DockBarData>                  = emptyList(),
    var guides: List<AlignGuide>                     = emptyList(),
    // 批量选择的组件 id
    var batchSelectedIds: Set<String>                = emptySet(),
    var selectedId: String?                          = null,
    var selectedChildId: String?                     = null,
    var eventEditTrigger: String?                    = null,
    var propertyOpen: Boolean                        = false,
    var exitingWidgets: List<WidgetData>             = emptyList(),
    var recycleBin: List<RecycleBinEntry>            = emptyList(),
    var widgetPinchDir: Int                          = 0,
    var widgetPinchBaseW: Float                      = 0f,
    var widgetPinchBaseH: Float                      = 0f,
    var enteringId: String?                          = null,
    /** 拖组件时悬停在另一个组件上的 id */
    var dropTargetId: String?                        = null,
    /** 当前正在打开的文件夹组件 id */
    var openFolderId: String?                        = null,
    /** 编辑模式 */
    var editMode: Boolean                            = false,
    /** Dock 栏选中状态 */
    var selectedBarId: String?                       = null,
    /** 当前选中的 Dock 子项 */
    var selectedDockItem: String?                    = null,
    /** 待放置请求；为 null 时不进入放置模式 */
    var placement: PlacementPayload?                 = null
)

/**
 * Sets hidden on every top-level widget, dock bar item, or direct child of either whose id is in
 * ids. Deeper nesting is not searched.
 */
fun CanvasEditState.setTargetsHidden(ids: Set<String>, hidden: Boolean, anim: Boolean = false) {
    if (ids.isEmpty()) return
    /**
     * The exit animation applies only when hiding. It is collected before widgets is rebuilt so
     * the filter still sees the old hidden flags, which keeps already hidden widgets from being
     * queued again.
     */
    if (hidden && anim) {
        // 隐藏时给可见的顶层自由组件播放缩没动画
        val exiting = widgets.filter { it.id in ids && !it.hidden && !it.pinned && it.parentShapeId == null }
        if (exiting.isNotEmpty()) exitingWidgets = exitingWidgets + exiting
    }
    widgets = widgets.map { w ->
        when {
            // A matching parent is copied as a whole and its children keep their flags. For
            // example, with ids = {a, b} and b a child of a, only a becomes hidden.
            w.id in ids -> w.copy(hidden = hidden)
            w.children.any { it.id in ids } -> w.copy(
                children = w.children.map { if (it.id in ids) it.copy(hidden = hidden) else it },
            )
            else -> w
        }
    }
    /**
     * Dock bar items follow the same parent-before-child rule as widgets.
     */
    dockBars = dockBars.map { bar ->
        bar.copy(
            items = bar.items.map { c ->
                when {
                    c.id in ids -> c.copy(hidden = hidden)
                    c.children.any { it.id in ids } -> c.copy(
                        children = c.children.map { if (it.id in ids) it.copy(hidden = hidden) else it },
                    )
                    else -> c
                }
            },
        )
    }
}
