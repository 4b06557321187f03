/*
 * Builds a DisposableEffect body that does nothing on start and clears this widget's entries in
 * TaskbarIconHits on dispose.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.talleto.launcher.data.WidgetData

internal fun taskbarIconGridDisposeEffect_91df6a(
    widget: WidgetData,
): (DisposableEffectScope) -> DisposableEffectResult =
    { it.onDispose { TaskbarIconHits.clear(widget.id) } }
