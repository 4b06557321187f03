/*
 * Keeps the shared cull-target state current. The provider runs again whenever the viewport state
 * it reads changes, equal results in a row are dropped, and each new result is stored. The call
 * suspends while it collects.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeCullTargets(
    viewport: State<ViewportState>,
    screenW: Float,
    screenH: Float,
    screenCenter: Offset,
    widgets: List<WidgetData>,
    cullTargets: MutableState<CullTargets?>
) {
    snapshotFlow(CullTargetsProvider(viewport, screenW, screenH, screenCenter, widgets))
        .distinctUntilChanged()
        .collect(CullTargetsCollector(cullTargets))
}
