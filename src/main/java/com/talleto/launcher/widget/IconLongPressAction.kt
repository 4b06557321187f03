/*
 * Taskbar icon long-press handler: it converts the icon's last captured layout coordinates into a
 * root-space rect and passes that rect, with the app, to the optional callback.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** 任务条图标长按：以图标在根布局中的矩形（未布局时为 Rect.Zero）回调 onIconLongPress。 */
internal class IconLongPressAction(
    val onIconLongPress: ((RunningApp, Rect) -> Unit)?,
    val app: RunningApp,
    val iconCoords: MutableState<LayoutCoordinates?>,
) : () -> Unit {
    override fun invoke() {
        val coords = iconCoords.value
        val rect = if (coords == null) {
            Rect.Zero
        } else {
            // Mapping the top-left and bottom-right corners gives the rect; e.g. a 48×48 icon at
            // root (100, 20) yields Rect(100, 20, 148, 68).
            val a = coords.localToRoot(Offset.Zero)
            val b = coords.localToRoot(Offset(coords.size.width.toFloat(), coords.size.height.toFloat()))
            Rect(a.x, a.y, b.x, b.y)
        }
        onIconLongPress?.invoke(app, rect)
    }
}
