/*
 * Stores each widget's icon rectangles, replaced as a whole by publish and dropped by clear, so
 * hitAt can map a tap to an icon key.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.ConcurrentHashMap

/**
 * 任务栏图标点击命中。按 widget id 全局保存各图标的矩形，直接用矩形判点，
 * 保证"命中区域 == 登记的图标区域"。
 */
object TaskbarIconHits {
    private val hits = ConcurrentHashMap<String, Map<String, Rect>>()
    fun publish(widgetId: String, entries: Map<String, Rect>) { hits[widgetId] = entries }
    fun clear(widgetId: String) { hits.remove(widgetId) }
    fun hitAt(widgetId: String, p: Offset, contentPadding: Float): String? {
        val map = hits[widgetId] ?: return null
        // Converts the tap into the rectangles' content space; for example, padding 8 turns
        // (20,30) into (12,22).
        val c = Offset(p.x - contentPadding, p.y - contentPadding)
        // Edges count as hits.
        return map.entries.firstOrNull { (_, r) -> c.x >= r.left && c.x <= r.right && c.y >= r.top && c.y <= r.bottom }?.key
    }
}
