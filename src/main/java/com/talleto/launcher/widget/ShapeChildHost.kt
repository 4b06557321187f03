package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/**
 * 形状容器子 widget 的编辑态宿主数据。
 */
data class ShapeChildHost(
    val editMode: Boolean,
    val selectedChildId: String? = null,
    val batchSelectedIds: Set<String> = emptySet(),
    val onTap: (WidgetData) -> Unit = {},
    val onLongPress: (WidgetData) -> Unit = {},
    val onChildMove: (String, Float, Float) -> Unit = { _, _, _ -> }
)
