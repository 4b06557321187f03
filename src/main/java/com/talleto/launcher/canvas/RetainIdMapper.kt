/*
 * Maps a widget to its id when building the retain set.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

internal object RetainIdMapper : (WidgetData) -> String {
    override fun invoke(it: WidgetData): String = it.id
}
