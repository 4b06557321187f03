/*
 * Draws the canvas decoration layers in a Box in a fixed order: volume panel, alignment guides,
 * marquee, then the long-press ring. Each of the first three appears only when its state calls for
 * it.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DecorOverlays(
    private val volumePanelOpen: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val ringState: LongPressRingState,
    private val guides: MutableState<List<AlignGuide>>,
    private val marquee: MutableState<MarqueeRect?>
) {

    @Composable
    fun BoxScope.Content() {
    if (volumePanelOpen.value) {
        // Keyed on the holder, remember keeps one dismiss action across recompositions. Dismissing
        // sets the flag false, which removes this panel.
        VolumePanelOverlay(onDismiss = remember(volumePanelOpen) { VolumePanelCloseAction(volumePanelOpen) })
    }

    if (guides.value.isNotEmpty()) {
        AlignmentGuidesOverlay(
            guides = guides.value,
            viewport = viewport,
        )
    }

    marquee.value?.let { m ->
        MarqueeOverlay(
            marquee = m,
            viewport = viewport,
        )
    }

    // Composed unconditionally and last, so it draws above the other overlays.
    LongPressRingOverlay(state = ringState)
    }
}
