/*
 * Nudge action that calls onNudge with (0, +stepPx), moving down.
 */
package com.talleto.launcher.canvas

internal class NudgeDown(
    private val onNudge: (Float, Float) -> Unit,
    private val stepPx: Float,
) : () -> Unit {
    override fun invoke() = onNudge(0f, stepPx)
}
