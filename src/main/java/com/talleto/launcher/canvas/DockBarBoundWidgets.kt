/*
 * Exposes a dock bar's items lazily as a sequence of widget data.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

private val dockBarBoundWidgets: (DockBarData) -> Sequence<WidgetData> = { dockBar -> dockBar.items.asSequence() }
