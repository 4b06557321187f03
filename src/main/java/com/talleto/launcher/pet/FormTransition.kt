/*
 * Runs the pet's shrink and grow animation one frame at a time. A start call sets the direction,
 * then step runs each frame. When growing, the pose first walks toward the target until it arrives
 * or the timeout passes, and only then eases sizeT toward 1. When shrinking, sizeT eases toward 0.
 * step returns true only on the frame where a transition finishes.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.canvas.screenToWorld
import kotlin.math.abs
import kotlin.math.sqrt

/** 变大/变小的动画状态机（每帧 [step]）：dir>0 先走到目标点再长大；dir<0 缩小。 */
class FormTransition {
    var dir = 0f // -1 缩小中 / +1 变大中 / 0 静止
        private set
    var walkHomeTarget = Offset.Zero // 变大时走向的目标点

    fun startShrink() {
        dir = -1f
        walkHomeDone = false
    }

    fun startGrow(target: Offset, from: Offset) {
        dir = 1f
        walkHomeDone = false
        walkHomeT = 0f
        walkHomeTarget = target
        val dd = target - from
        // The walk timeout is the distance divided by the speed, times 1.7, plus 2. For example, a
        // target 420 away gives 420/210·1.7+2 = 5.4, in dt's units.
        walkHomeTimeout = sqrt(dd.x * dd.x + dd.y * dd.y) / WALK_HOME_SPEED.toFloat() * 1.7f + 2f
    }
    var walkHomeDone = false
        private set
    private var walkHomeT = 0f
    private var walkHomeTimeout = 3.6f

    val inProgress: Boolean get() = dir != 0f

    fun step(pose: PetPose, dt: Float, vp: ViewportState, w: Float, h: Float, walking: Boolean): Boolean {
        // 变大：先走到目标点（超时则不再走），再长
        if (dir > 0f && !walkHomeDone) {
            walkHomeT += dt
            val rx = walkHomeTarget.x - pose.wx
            val ry = walkHomeTarget.y - pose.wy
            // The target counts as reached within 10 horizontally and 16 vertically. When walking
            // is false, the walk is skipped and growth starts at once.
            val reached = walkHomeT > walkHomeTimeout || (abs(rx) < 10f && abs(ry) < 16f)
            if (!reached && walking) {
                stepWalk(pose, walkHomeTarget.x, walkHomeTarget.y, WALK_HOME_SPEED, dt)
                return false // 走路阶段：不长
            }
            walkHomeDone = true // 到达（或超时）→ 开始长大
        }
        pose.sizeT = damp(pose.sizeT, if (dir > 0f) 1f else 0f, 3.2f, dt)
        // 缩完：落到屏幕底部对应的世界坐标
        if (dir < 0f && pose.sizeT < 0.08f) {
            // The shrink finishes below 0.08. The pose then lands at the world point under the
            // screen spot at bigX·w, 6 above the bottom edge.
            val (wx, wy) = screenToWorld(vp, Offset(pose.bigX * w, h - 6f), Offset(w / 2f, h / 2f))
            pose.wx = wx; pose.wy = wy
            pose.sizeT = 0f; dir = 0f
            return true
        }
        if (dir > 0f && pose.sizeT > 0.92f) {
            // Stores the feet x as a fraction of the width, clamped to 0.06..0.94. For example,
            // 540 on a 1080 width gives 0.5.
            if (!pose.feetScreen.isUnspecified) pose.bigX = (pose.feetScreen.x / w).coerceIn(0.06f, 0.94f)
            pose.sizeT = 1f; dir = 0f
            return true
        }
        return false
    }

    companion object {
        const val WALK_HOME_SPEED = 210f
    }
}
