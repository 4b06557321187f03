/*
 * Wraps closePortal in a no-argument callback, binding the viewport states, the active portal id,
 * system ops, coroutine scope and animation job once at construction.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ClosePortalAction(
    private val viewport: MutableState<ViewportState>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val portalActiveId: MutableState<String?>,
    private val sys: SystemOps,
    private val scope: CoroutineScope,
    private val viewportAnimJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed rather than their values, so closePortal sees the
        // current state at call time.
        closePortal(
            viewport, portalReturnViewport, portalActiveId,
            sys, scope, viewportAnimJob,
        )
    }
}
