/*
 * Computes on-screen rectangles for the widgets the guide can point at. They are rebuilt from the
 * current viewport and widget list on each call.
 */
package com.talleto.launcher.canvas

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

/** 引导用：未固定、不在容器内且日常可见的组件在屏幕上的 Rect。 */
internal class GuideTargetRects(
    private val viewport: MutableState<ViewportState>,
    private val view: View,
    private val widgets: MutableState<List<WidgetData>>,
    private val notifByPkg: Map<String, List<NotifyMessage>>,
) : () -> List<Rect> {
    override fun invoke(): List<Rect> {
        val vp = viewport.value
        val screenCenter = Offset(view.width / 2f, view.height / 2f)
        return widgets.value.filter { !it.pinned && it.parentShapeId == null && widgetDailyVisible(notifByPkg, it) }
            .map {
                val sp = worldToScreen(vp, Offset(it.x, it.y), screenCenter)
                // The top-left corner comes from worldToScreen around the view's center, and the
                // size is scaled by vp.scale alone. For example, a 100×50 widget at scale 2 yields
                // a 200×100 rect starting at sp.
                Rect(sp.x, sp.y, sp.x + it.width * vp.scale, sp.y + it.height * vp.scale)
            }
    }
}
