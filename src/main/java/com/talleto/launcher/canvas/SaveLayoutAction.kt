/*
 * Builds a suspend block that saves the given widgets and dock bars as a CanvasLayout through
 * LayoutRepository.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * It has no delay, no loaded check and no switch to Dispatchers.IO, so it saves at once on the
 * launching scope's dispatcher.
 */
internal fun SaveLayoutAction(
    context: Context,
    widgets: List<WidgetData>,
    dockBars: List<DockBarData>,
): suspend CoroutineScope.() -> Unit = {
    LayoutRepository.saveLayout(context, CanvasLayout(2, widgets, dockBars))
}
