/*
 * Shows notification bubbles over canvas widgets, giving the overlay a filtered widget list and an
 * on/off flag derived from settings and permission.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.notify.NotificationBubbleOverlay
import com.talleto.launcher.notify.NotifyMessage

// 通知气泡层：观察 notifications + widgets
class NotificationBubbleCall(
    private val viewport: MutableState<ViewportState>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val settings: LauncherSettings,
    private val notificationAuthorized: Boolean,
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // Reading widgets.value during composition makes this recompose when the list is replaced.
        val widgetList = widgets.value
        // Only top-level widgets (parentShapeId null) are passed, plus MESSAGE_ANCHOR widgets even
        // when nested; a non-anchor widget inside a shape is left out. Bubbles need both
        // notificationsEnabled and authorization to be true.
        NotificationBubbleOverlay(
            widgets = widgetList.filter { it.parentShapeId == null || it.type == WidgetType.MESSAGE_ANCHOR },
            viewport = viewport,
            notifications = notifications,
            enabled = settings.notificationsEnabled && notificationAuthorized,
            editMode = editMode.value,
            modifier = Modifier,
        )
    }
}
