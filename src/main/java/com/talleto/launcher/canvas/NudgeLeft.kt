/*
 * Nudge action that calls onNudge with (-stepPx, 0), moving left.
 */
package com.talleto.launcher.canvas

internal class NudgeLeft(
    private val onNudge: (Float, Float) -> Unit,
    private val stepPx: Float,
) : () -> Unit {
    override fun invoke() = onNudge(-stepPx, 0f)
}
