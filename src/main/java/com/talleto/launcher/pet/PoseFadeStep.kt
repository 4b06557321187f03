/*
 * Fades the pose out by 0.07 per frame, clamped at zero, so full opacity reaches 0 in 15 frames.
 */
package com.talleto.launcher.pet

import kotlin.math.max

internal class PoseFadeStep(private val pose: PetPose) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        pose.alpha = max(0f, pose.alpha - 0.07f) // 每帧淡出 0.07
    }
}
