/*
 * Nudge action that calls onNudge with (+stepPx, 0), moving right.
 */
package com.talleto.launcher.canvas

internal class NudgeRight(
    private val onNudge: (Float, Float) -> Unit,
    private val stepPx: Float,
) : () -> Unit {
    override fun invoke() = onNudge(stepPx, 0f)
}
