/*
 * Wraps a dock bar's items in a sequence through a file-private function value.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

private val DockBarItemsOf: (DockBarData) -> Sequence<WidgetData> = { bar -> bar.items.asSequence() }
