/*
 * Builds screen-space rectangles, keyed by widget id, for small app icons that are not pinned, not
 * inside a shape and pass widgetDailyVisible. Each call recomputes them from the current widget
 * list and viewport.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.notify.NotifyMessage

/**
 * 筛出未固定、不在形状内、当前可见的小尺寸应用图标，换算成屏幕矩形，按 id 返回。
 */
internal class LauncherWidgetRects(
    private val viewport: MutableState<ViewportState>,
    private val view: View,
    private val widgets: MutableState<List<WidgetData>>,
    private val notifications: Map<String, List<NotifyMessage>>,
) : Function0<List<Pair<String, Rect>>> {
  override fun invoke(): List<Pair<String, Rect>> {
            val vp = viewport.value
            // The view's centre is passed to worldToScreen as the screen anchor.
            val fc = Offset(view.width / 2f, view.height / 2f)
            // Both sides must be below 220, so a 220×100 icon is left out.
            val pairs = widgets.value.filter { !it.pinned && it.parentShapeId == null && widgetDailyVisible(notifications, it) && it.type == WidgetType.APP && it.width < 220f && it.height < 220f }
            return pairs.map { p ->
                val tl = worldToScreen(vp, Offset(p.x, p.y), fc)
                // Size scales with the viewport, so a width of 100 at scale 1.5 spans 150 on
                // screen.
                p.id to Rect(tl.x, tl.y, tl.x + p.width * vp.scale, tl.y + p.height * vp.scale)
            }
        }
}
