/*
 * Turns raw pointer events on a Compose canvas into pan, zoom and per-axis pinch updates, and into
 * fling, top-edge pull-down, multi-finger vertical swipe and double three-finger tap callbacks.
 * detectCanvasGestures runs one loop per touch sequence. Before touch slop it accumulates movement
 * and decides whether a multi-finger swipe or a top-edge drag takes over the gesture. After slop
 * it consumes every event and forwards per-event changes to onGesture. Two-finger baselines feed
 * PinchAxis, minPairSpacing separates a pinch from a parallel swipe, and pinchDirectionLock
 * classifies relative pinch motion into an axis code that stays fixed once set.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 认定（或延续）双指轴向锁；已锁定时直接沿用。
 * 返回 0 表示位移未达阈值，1 横向为主，2 纵向为主，3 两向兼有。
 */
fun pinchDirectionLock(
    motionX: Float,
    motionY: Float,
    thresholdPx: Float,
    locked: Int
): Int {
    // A nonzero lock is returned unchanged, so a caller that feeds the previous result back in
    // keeps the axis fixed for the rest of the pinch.
    if (locked != 0) return locked
    val ax = abs(motionX)
    val ay = abs(motionY)
    // While both axes stay under the threshold the direction is undecided, and 0 tells the caller
    // to try again once there is more motion.
    if (max(ax, ay) < thresholdPx) return 0
    return when {
        // One axis wins only when it exceeds the other by 35 percent. For example, 30 and 20 gives
        // 1 because 30 >= 27, while 30 and 25 gives 3 because neither 30 >= 33.75 nor 25 >= 40.5
        // holds.
        ax >= ay * 1.35f -> 1
        ay >= ax * 1.35f -> 2
        else -> 3
    }
}

/**
 * 与 [detectTransformGestures] 类似的平移 / 缩放检测；
 * 两指时额外通过 [PinchAxis] 给出横、纵两向各自的缩放比例。
 *
 * 当 [shouldYield] 返回 true 时，会重置速度并退出本次触屏处理。
 */
suspend fun PointerInputScope.detectCanvasGestures(
    onDown: () -> Unit,
    onGesture: (centroid: Offset, pan: Offset, zoom: Float, pinchAxis: PinchAxis?) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    shouldYield: (() -> Boolean)? = null,
    topEdgeHeight: Float = 0f,
    onTopEdgeSwipeDown: (() -> Unit)? = null,
    /** 多指（≥2）纵向滑动：[fingerCount] 为手指数（最多 3），[upward] 表示向上；返回 true 表示已消费手势 */
    onMultiFingerSwipe: ((fingerCount: Int, upward: Boolean) -> Boolean)? = null,
    /** 三指轻点两次（间隔小于 340ms）时回调 */
    onTripleTap: (() -> Boolean)? = null,
    /** 手势结束（含取消、异常）时回调 */
    onGestureEnd: (() -> Unit)? = null
) {
    // Lives outside awaitEachGesture so it survives from one touch sequence to the next, which
    // pairing two three-finger taps requires; 0 means no first tap is pending.
    var lastTripleTapUpTimeMs = 0L
    awaitEachGesture {
        // onGestureEnd 放在 finally 中，协程取消或异常时同样会回调
        try {
            // With requireUnconsumed = false, a sequence starts even when another handler has
            // already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            onDown()
            // 从顶边区域按下时，单指向下拖动触发 onTopEdgeSwipeDown
            var dragAllowed =
                onTopEdgeSwipeDown != null && topEdgeHeight > 0f && down.position.y < topEdgeHeight

            var pan = Offset.Zero
            // 直接从 PointerInputScope 拿触控阈值
            val touchSlop = viewConfiguration.touchSlop
            // Fling threshold in pixels per second, compared separately against each axis of the
            // tracked velocity.
            val velocityMin = 50.dp.toPx()
            // 多指纵向滑动所需的最小平均位移
            val sameSpotTolPx = maxOf(touchSlop * 2f, 42.dp.toPx())
            var multiPointerIds = emptyList<PointerId>()
            var multiStartPositions = emptyList<Offset>()
            // Pinch baseline: the two pointer ids in event order and their positions when that
            // pair was first seen. Per-axis scales are measured against this baseline, not against
            // the previous frame.
            var pinchPointerIds = emptyList<PointerId>()
            var pinchStart0 = Offset.Zero
            var pinchStart1 = Offset.Zero

            val downUptimeMs = down.uptimeMillis
            val velocityTracker = VelocityTracker()
            var zoom = 1f
            // Largest relative displacement between the two pinch fingers so far, so that a pinch
            // which leaves the centroid and overall zoom nearly still can still cross the slop.
            var maxPinchRelMotion = 0f
            var prevPointersDown = 1
            var maxPointers = 1
            // Last per-axis scales seen after slop, used to skip onGesture when nothing changed;
            // both start at 1 to match a fresh baseline.
            var lastScaleY = 1f
            var lastScaleX = 1f
            var triggeredMultiSwipe = false
            var multiSwipeAttempted = false
            var multiSwipeDecided = false
            var pinchBaselineSet = false
            var multiStartSpacing = 0f
            var triggeredTopEdge = false
            var pastTouchSlop = false

            while (true) {
                val event = awaitPointerEvent()
                // Returning here still passes through finally, so onGestureEnd fires, but no fling
                // or tap is reported.
                if (shouldYield?.invoke() == true) {
                    velocityTracker.resetTracking()
                    return@awaitEachGesture
                }
                val pointersDown = event.changes.count { it.pressed }
                maxPointers = maxOf(maxPointers, pointersDown)

                // All fingers are up, so the sequence ends here with a possible fling or a
                // possible tap, never both.
                if (pointersDown == 0) {
                    val lastChange = event.changes.firstOrNull()
                    // When the event has no changes this falls back to the down time, giving a
                    // zero press duration that fails the 1..320 ms check.
                    val releaseUptimeMs = lastChange?.uptimeMillis ?: downUptimeMs
                    if (pastTouchSlop) {
                        val velocity = velocityTracker.calculateVelocity()
                        val xv = abs(velocity.x)
                        val yv = abs(velocity.y)
                        // Either axis above 50dp/s is enough. The tracker only receives
                        // single-finger positions gathered after slop, so a drag made only with
                        // several fingers adds no samples.
                        if (xv > velocityMin || yv > velocityMin) {
                            onFling(velocity)
                        }
                    } else if (
                        onTripleTap != null &&
                        !triggeredMultiSwipe &&
                        maxPointers >= 3 &&
                        !triggeredTopEdge
                    ) {
                        // A tap counts only if it never crossed slop, reached at least three
                        // fingers, and lasted 1 to 320 ms from first down to last release.
                        val pressDuration = releaseUptimeMs - downUptimeMs
                        if (pressDuration in 1L..320L) {
                            val prevUp = lastTripleTapUpTimeMs
                            // A second qualifying tap released within 340 ms of the first fires
                            // the callback, e.g. releases at 1000 and 1300 ms. Resetting to 0
                            // makes a third tap start a new pair instead of firing again.
                            if (prevUp > 0L && (releaseUptimeMs - prevUp) < 340L) {
                                onTripleTap.invoke()
                                lastTripleTapUpTimeMs = 0L
                            } else {
                                // A lone or late tap becomes the first tap of a possible new pair.
                                lastTripleTapUpTimeMs = releaseUptimeMs
                            }
                        }
                    }
                    break
                }

                // Once a top-edge drag or a multi-finger swipe has claimed the gesture, every
                // remaining event is swallowed until release, so the canvas neither pans nor
                // flings.
                if (triggeredTopEdge || triggeredMultiSwipe) {
                    event.changes.forEach { it.consume() }
                    continue
                }

                // 事件已被其它处理者消费时放弃本次手势
                if (event.changes.any { it.isConsumed }) {
                    // Breaking out ends the sequence without running the fling or tap checks,
                    // which live only in the all-fingers-up branch.
                    velocityTracker.resetTracking()
                    break
                }

                if (pointersDown != prevPointersDown) {
                    velocityTracker.resetTracking()
                    // The top-edge drag stays possible only while exactly one finger has been
                    // down; once a second finger lands it stays disabled for the rest of the
                    // sequence.
                    dragAllowed = dragAllowed && pointersDown == 1
                    prevPointersDown = pointersDown
                    // After slop, the frame where the finger set changes is swallowed without
                    // calling onGesture, so a finger landing or lifting is not delivered as
                    // movement.
                    if (pastTouchSlop) {
                        event.changes.forEach { it.consume() }
                        continue
                    }
                }

                val centroid = event.calculateCentroid(useCurrent = true)
                if (centroid.isUnspecified) continue

                val zoomChange = event.calculateZoom()
                val panChange = event.calculatePan()
                val pressed = event.changes.filter { it.pressed }
                val pinchAxis: PinchAxis?
                if (pressed.size == 2) {
                    val ids = pressed.map { it.id }
                    // Ids are compared as an ordered list, so a different pair or a reordering
                    // starts a new baseline and gives no axis data for that frame.
                    if (pinchBaselineSet && ids == pinchPointerIds) {
                        val move0 = pressed[0].position - pinchStart0
                        val move1 = pressed[1].position - pinchStart1
                        val startDx = abs(pinchStart0.x - pinchStart1.x)
                        val startDy = abs(pinchStart0.y - pinchStart1.y)
                        // Scale is the current finger gap on that axis divided by the starting
                        // gap, e.g. x gaps of 200 then 300 give 1.5. When the starting gap is 1px
                        // or less, the axis reports 1.
                        val scaleX = if (startDx > 1f) {
                            abs(pressed[0].position.x - pressed[1].position.x) / startDx
                        } else {
                            1f
                        }
                        val scaleY = if (startDy > 1f) {
                            abs(pressed[0].position.y - pressed[1].position.y) / startDy
                        } else {
                            1f
                        }
                        // Relative motion is finger 0's displacement minus finger 1's, so both
                        // fingers moving together give zero and only spreading or shearing counts.
                        val axis = PinchAxis(scaleX, scaleY, move0.x - move1.x, move0.y - move1.y)
                        maxPinchRelMotion = max(
                            maxPinchRelMotion,
                            max(abs(axis.relMotionX), abs(axis.relMotionY))
                        )
                        pinchAxis = axis
                    } else {
                        pinchPointerIds = ids
                        pinchStart0 = pressed[0].position
                        pinchStart1 = pressed[1].position
                        pinchAxis = null
                        pinchBaselineSet = true
                    }
                } else {
                    // Any finger count other than two drops the baseline, so returning to two
                    // fingers anchors again from the new positions.
                    pinchBaselineSet = false
                    pinchAxis = null
                }

                if (!pastTouchSlop) {
                    // Before slop, zoom and pan are accumulated and not delivered, so the slop
                    // test measures total movement since the down event.
                    zoom *= zoomChange
                    pan += panChange

                    if (pointersDown >= 2 && !triggeredMultiSwipe) {
                        val multiPressed = event.changes.filter { it.pressed }
                        val ids = multiPressed.map { it.id }
                        // A new finger set restarts the swipe measurement from the current
                        // positions. Positions are then matched by index, which holds only while
                        // the id list stays the same.
                        if (ids != multiPointerIds) {
                            multiPointerIds = ids
                            multiStartPositions = multiPressed.map { it.position }
                            multiStartSpacing = minPairSpacing(multiStartPositions)
                        } else if (!multiSwipeDecided) {
                            val positions = multiPressed.map { it.position }
                            val dys = positions.mapIndexed { index, p -> p.y - multiStartPositions[index].y }
                            val dxs = positions.mapIndexed { index, p -> p.x - multiStartPositions[index].x }
                            val avgDy = dys.average().toFloat()
                            val avgDx = dxs.average().toFloat()
                            val spacing = minPairSpacing(positions)
                            // Relative change of the closest finger gap, e.g. 200px growing to
                            // 240px gives 0.2, above the 15 percent that marks a pinch. A starting
                            // gap of 1px or less turns this check off.
                            val spacingChange =
                                if (multiStartSpacing > 1f) abs(spacing / multiStartSpacing - 1f) else 0f
                            if (spacingChange > 0.15f) {
                                // 指间距明显变化，按捏合处理
                                multiSwipeDecided = true
                            } else {
                                // A vertical swipe needs an average rise or fall beyond
                                // sameSpotTolPx, at least 20 percent more vertical than horizontal
                                // movement, and every finger past touch slop in the same
                                // direction.
                                val verticalSwipe =
                                    abs(avgDy) > sameSpotTolPx &&
                                        abs(avgDy) > abs(avgDx) * 1.2f &&
                                        dys.all { abs(it) > touchSlop && it * avgDy > 0f }
                                if (verticalSwipe) {
                                    if (!multiSwipeAttempted) {
                                        // The swipe is offered at most once per sequence. upward
                                        // is true for negative y because screen y grows downward,
                                        // and the finger count is capped at 3.
                                        if (onMultiFingerSwipe?.invoke(
                                                multiPointerIds.size.coerceAtMost(3),
                                                avgDy < 0f
                                            ) == true
                                        ) {
                                            velocityTracker.resetTracking()
                                            event.changes.forEach { it.consume() }
                                            triggeredMultiSwipe = true
                                            multiSwipeAttempted = true
                                            multiSwipeDecided = true
                                            continue
                                        }
                                        // When the callback declines, execution falls through to
                                        // the normal top-edge and slop checks below.
                                        multiSwipeAttempted = true
                                    }
                                    multiSwipeDecided = true
                                } else if (abs(avgDx) > touchSlop * 2f && abs(avgDx) > abs(avgDy)) {
                                    multiSwipeDecided = true
                                } else {
                                    // 方向未定：暂不检查顶边下拉与触控阈值
                                    continue
                                }
                            }
                        }
                    }

                    // Positive pan.y means downward; the accumulated drag must be mostly vertical
                    // and past slop.
                    if (dragAllowed && pointersDown == 1 && pan.y > touchSlop && abs(pan.y) > abs(pan.x)) {
                        velocityTracker.resetTracking()
                        onTopEdgeSwipeDown?.invoke()
                        event.changes.forEach { it.consume() }
                        triggeredTopEdge = true
                        continue
                    }

                    // Any of three signals ends the slop phase: accumulated pan, more than 3
                    // percent cumulative zoom, or relative pinch motion above twice slop. The
                    // event that crosses is not forwarded, so deltas start with the next event.
                    if (pan.getDistance() > touchSlop ||
                        abs(zoom - 1f) > 0.03f ||
                        maxPinchRelMotion > touchSlop * 2f
                    ) {
                        velocityTracker.resetTracking()
                        pastTouchSlop = true
                    }
                } else {
                    // Only single-finger frames feed the tracker, timestamped with the first
                    // change.
                    if (pointersDown == 1) {
                        velocityTracker.addPosition(event.changes.first().uptimeMillis, centroid)
                    }
                    event.changes.forEach { it.consume() }
                    // A changed per-axis scale alone is enough for a callback, even when zoom and
                    // pan did not change.
                    val scaleChanged = pinchAxis != null &&
                        (abs(pinchAxis.scaleX - lastScaleX) > 0.0001f ||
                            abs(pinchAxis.scaleY - lastScaleY) > 0.0001f)
                    if (zoomChange != 1f || panChange != Offset.Zero || scaleChanged) {
                        // panChange and zoomChange are per-event deltas, while the pinchAxis
                        // scales are relative to the pinch baseline.
                        onGesture(centroid, panChange, zoomChange, pinchAxis)
                    }
                    if (pinchAxis != null) {
                        lastScaleX = pinchAxis.scaleX
                        lastScaleY = pinchAxis.scaleY
                    }
                }
            }
        } finally {
            // Runs after release, after a consumed event, after yielding, and on cancellation or
            // exception.
            onGestureEnd?.invoke()
        }
    }
}

/**
 * Smallest distance between any two points, checked over every pair. Fewer than two points give 0,
 * which the caller's 1px guard treats as no usable spacing.
 */
private fun minPairSpacing(points: List<Offset>): Float {
    if (points.size < 2) return 0f
    var minDist = Float.MAX_VALUE
    for (i in 0 until points.size) {
        for (j in i + 1 until points.size) {
            minDist = min(minDist, (points[i] - points[j]).getDistance())
        }
    }
    return minDist
}
