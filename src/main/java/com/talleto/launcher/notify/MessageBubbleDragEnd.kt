/*
 * On drag release, either springs the bubble back to rest or, past the dismiss threshold, sets a
 * fly-out target on the dominant axis, runs the settle animation and then removes the notification
 * through NotificationHub.
 */
package com.talleto.launcher.notify

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.max

internal class MessageBubbleDragEnd(
    private val dragX: Animatable<Float, AnimationVector1D>,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val dismissThreshold: Float,
    private val screenW: Float,
    private val pointerInputScope: androidx.compose.ui.input.pointer.PointerInputScope,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val flyX: androidx.compose.runtime.MutableState<Float>,
    private val flyY: androidx.compose.runtime.MutableState<Float>,
    private val settle: Animatable<Float, AnimationVector1D>,
    private val msg: NotifyMessage
) : () -> Unit {
    override fun invoke() {
        val vx = kotlin.math.abs(dragX.value)
        val vy = kotlin.math.abs(dragY.value)
        // The distance is the larger axis offset, not the diagonal: dragX -150, dragY 40 and
        // threshold 100 give 150, so the bubble dismisses to the left.
        val dist = max(vx, vy)
        val dismiss = dist >= dismissThreshold
        if (dismiss) {
            // 选择主要轴向飞出
            if (vx >= vy) {
                // The horizontal fly-out goes past the screen width by 256px in the direction of
                // the drag.
                flyX.value = kotlin.math.sign(dragX.value) * (screenW + 256f)
                flyY.value = 0f
            } else {
                flyX.value = 0f
                // The vertical fly-out moves only 96dp in the direction of the drag.
                flyY.value = kotlin.math.sign(dragY.value) * with(pointerInputScope) { 96.dp.toPx() }
            }
        }
        scope.launch {
            if (!dismiss) {
                // dragX springs in a child coroutine, so both axes return at the same time.
                launch { dragX.animateTo(0f, spring(dampingRatio = 0.6f)) }
                dragY.animateTo(0f, spring(dampingRatio = 0.6f))
            } else {
                // 飞出动画
                settle.animateTo(1f, tween(durationMillis = 220))
                // 动画结束后从系统移除
                NotificationHub.removeWithSystem(msg.key)
            }
        }
    }
}
