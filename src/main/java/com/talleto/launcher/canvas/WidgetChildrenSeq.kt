/*
 * Wraps a widget's children in a sequence through a file-private function value.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private val WidgetChildrenSeq: (WidgetData) -> Sequence<WidgetData> = { it.children.asSequence() }
