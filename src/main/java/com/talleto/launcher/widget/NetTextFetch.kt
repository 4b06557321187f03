/*
 * Fetches text from the URL using the widget's netPath and gives null on failure, but rethrows
 * CancellationException so cancellation still propagates.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchNetTextOrNull(url: String, widget: WidgetData): String? =
    runCatching { fetchNetText(url, widget.netPath) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
