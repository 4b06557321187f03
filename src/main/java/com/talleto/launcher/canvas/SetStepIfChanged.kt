/*
 * Forwards a step value to onSetStep only when it differs from stepDp.
 */
package com.talleto.launcher.canvas

internal class SetStepIfChanged(
    private val stepDp: Float,
    private val onSetStep: (Float) -> Unit,
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        if (v != stepDp) onSetStep(v)
    }
}
