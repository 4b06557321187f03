package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal suspend fun fetchNetTextOrNull(url: String, widget: WidgetData): String? =
    runCatching { fetchNetText(url, widget.netPath) }.getOrNull()
