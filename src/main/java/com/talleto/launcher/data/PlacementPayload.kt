/*
 * Bundles a widget type with optional placement fields; each defaults to null except shapeKind,
 * which is RECTANGLE, and appWidgetId, which is -1.
 */
package com.talleto.launcher.data

data class PlacementPayload(
    val type: WidgetType,
    val app: AppInfo? = null,
    val text: String? = null,
    val imageFileName: String? = null,
    val shapeKind: ShapeKind = ShapeKind.RECTANGLE,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val contactUri: String? = null,
    val appWidgetId: Int = -1,
    val appWidgetLabel: String? = null,
    val shortcutId: String? = null,
    val shortcutLabel: String? = null
)
