/*
 * Forwards each fling velocity to flingViewport, together with the viewport state, system ops, the
 * coroutine scope and the slot that holds the running viewport animation job.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FlingViewportHandler(
    private val viewport: MutableState<ViewportState>,
    private val sys: SystemOps,
    private val scope: CoroutineScope,
    private val viewportAnimJobState: MutableState<Job?>,
) : Function1<Velocity, Unit> {

    override fun invoke(vel: Velocity) {
        flingViewport(
            viewport,
            sys,
            scope,
            viewportAnimJobState,
            vel,
        )
    }
}
