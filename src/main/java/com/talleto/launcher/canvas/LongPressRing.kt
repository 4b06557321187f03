package com.talleto.launcher.canvas

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * startedAtNanos is System.nanoTime, only comparable with other nanoTime readings; durationMillis
 * is in milliseconds.
 */
class LongPressRing(
    val position: Offset,
    val startedAtNanos: Long,
    val durationMillis: Long,
    val id: Long,
)

/** Total long-press delay the ring visualises. */
const val LONG_PRESS_RING_MS = 500L

/** Movement-tolerance window before the ring appears: a quick drag/scroll past slop ends the
 *  gesture *before* the ring shows, so swipes never flash a ring. */
const val HOLD_CONFIRM_MS = 150L

/**
 * Movement-tolerant long-press state machine. Two phases measured from touch-DOWN:
 *   1. grace ([HOLD_CONFIRM_MS]): wait with no ring at all; a quick drag/scroll past slop ends
 *      the gesture here, so swipes never flash a ring.
 *   2. reveal: the ring is shown for the remaining budget (at least 50ms) of [timeoutMillis].
 * Movement is judged against the DOWN position. A second pressed pointer or losing the tracked
 * pointer cancels; releasing it reports [LongPressRingResult.Lifted].
 *
 * [showRing] = false runs the identical timeline but never shows or clears the ring.
 */
suspend fun AwaitPointerEventScope.awaitLongPressOrCancellationWithRing(
    down: PointerInputChange,
    ringState: LongPressRingState,
    toRoot: (Offset) -> Offset,
    touchSlop: Float,
    timeoutMillis: Long = LONG_PRESS_RING_MS,
    showRing: Boolean = true,
): LongPressRingResult {
    // Phase 1 silently waits out HOLD_CONFIRM_MS. A fast drag past slop bails here with the
    // ring never revealed.
    val early: String? = withTimeoutOrNull(HOLD_CONFIRM_MS) {
        while (true) {
            val event = awaitPointerEvent()
            if (event.changes.count { it.pressed } > 1) return@withTimeoutOrNull "multi"
            val current = event.changes.firstOrNull { it.id == down.id }
                ?: return@withTimeoutOrNull "gone"
            if (!current.pressed) return@withTimeoutOrNull "up"
            if ((current.position - down.position).getDistance() > touchSlop) {
                return@withTimeoutOrNull "move"
            }
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }
    if (early != null) {
        return if (early == "up") LongPressRingResult.Lifted else LongPressRingResult.Cancelled
    }
    // Reveal gets whatever budget phase 1 left, but never less than 50ms: the default 500 gives
    // 350, while a timeoutMillis of 100 would give -50 and is raised to 50.
    val remainingMillis = (timeoutMillis - HOLD_CONFIRM_MS).coerceAtLeast(50L)
    if (showRing) {
        ringState.show(toRoot(down.position), remainingMillis)
    }
    val outcome: String? = withTimeoutOrNull(remainingMillis) {
        while (true) {
            val event = awaitPointerEvent()
            if (event.changes.count { it.pressed } > 1) return@withTimeoutOrNull "multi"
            val current = event.changes.firstOrNull { it.id == down.id }
                ?: return@withTimeoutOrNull "gone"
            if (!current.pressed) return@withTimeoutOrNull "up"
            if ((current.position - down.position).getDistance() > touchSlop) {
                return@withTimeoutOrNull "move"
            }
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }
    // Cleared on every phase-2 exit, completion included. Phase-1 exits return before the ring was
    // shown, so they have nothing to clear.
    if (showRing) {
        ringState.clear()
    }
    // A null outcome means the phase-2 timeout expired with the pointer still down and within
    // slop. Only "up" counts as Lifted; "multi", "gone" and "move" all cancel.
    return when (outcome) {
        null -> LongPressRingResult.Completed
        "up" -> LongPressRingResult.Lifted
        else -> LongPressRingResult.Cancelled
    }
}

/**
 * The final event with no pressed pointer is consumed too, since consumption happens before the
 * check.
 */
suspend fun AwaitPointerEventScope.consumeUntilUp() {
    while (true) {
        val event = awaitPointerEvent()
        val anyPressed = event.changes.any { it.pressed }
        event.changes.forEach { it.consume() }
        if (!anyPressed) return
    }
}

/** Shared tap, double-tap and long-press handling built on [awaitLongPressOrCancellationWithRing].
 *  Double-tap detection only runs when [onDoubleTap] is given. */
suspend fun PointerInputScope.detectTapGesturesWithRing(
    ringState: LongPressRingState,
    toRoot: (Offset) -> Offset,
    view: View,
    onTap: () -> Unit,
    onDoubleTap: (() -> Unit)? = null,
    onLongPress: () -> Unit,
    showRing: Boolean = true,
) {
    awaitEachGesture {
        // An unconsumed down is not required, so a press already consumed by a child still starts
        // the ring timeline.
        val down = awaitFirstDown(requireUnconsumed = false)
        when (
            awaitLongPressOrCancellationWithRing(
                down = down,
                ringState = ringState,
                toRoot = toRoot,
                touchSlop = viewConfiguration.touchSlop,
                showRing = showRing,
            )
        ) {
            LongPressRingResult.Completed -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onLongPress()
                // The rest of the held press is consumed, so its moves and release are marked
                // consumed after the long press fired.
                consumeUntilUp()
            }

            LongPressRingResult.Lifted -> if (onDoubleTap == null) {
                onTap()
            } else {
                // When a double-tap handler exists, a single tap is reported only after
                // doubleTapTimeoutMillis passes with no second down.
                val secondDown = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
                    awaitFirstDown(requireUnconsumed = false)
                }
                if (secondDown == null) {
                    onTap()
                } else {
                    // The second press is not checked for slop or duration; the double tap fires
                    // once every pointer is up.
                    consumeUntilUp()
                    onDoubleTap()
                }
            }

            // A cancelled press does nothing. awaitEachGesture waits for all pointers to lift
            // before the next gesture.
            LongPressRingResult.Cancelled -> Unit
        }
    }
}

@Composable
fun LongPressRingOverlay(state: LongPressRingState) {
    val ring = state.ring ?: return
    key(ring.id) {
        // Keyed on ring.id, so a new ring restarts from 0. The loop stops once progress reaches 1.
        val progress by produceState(initialValue = 0f, ring.id) {
            while (value < 1f) {
                withFrameNanos { frameTimeNanos ->
                    val elapsed = (frameTimeNanos - ring.startedAtNanos) / 1_000_000f
                    // With durationMillis 350, a frame 175ms after startedAtNanos gives 0.5.
                    value = (elapsed / ring.durationMillis).coerceAtMost(1f)
                }
            }
        }
        Canvas(Modifier.fillMaxSize()) {
            drawLongPressRing(ring.position, progress)
        }
    }
}

private fun DrawScope.drawLongPressRing(center: Offset, rawProgress: Float) {
    // At or below 2% progress the ring stays invisible, so a quick tap draws nothing.
    if (rawProgress <= 0.02f) return
    val minRadius = 35.6.dp.toPx()
    val span = 71.25.dp.toPx() - minRadius
    // The radius grows from 35.6dp at progress 0 to 71.25dp at progress 1.
    val base = minRadius + span * rawProgress
    val blue = Color(0xFF4D9FFF)
    val pale = Color(0xFF7DC0FF)

    // Trailing rings lag behind the expanding edge and fade the further back they are.
    for (step in 8 downTo 1) {
        // Each step lags 0.045 progress. Step 8 shows only past 0.36 with alpha of about 0.044,
        // while step 1 has alpha of about 0.36.
        val trail = rawProgress - 0.045f * step
        if (trail <= 0f) continue
        drawCircle(
            color = blue.copy(alpha = (1f - step / 9f) * 0.4f),
            radius = minRadius + trail * span,
            center = center,
            style = Stroke(width = 6.dp.toPx()),
        )
    }

    drawCircle(blue.copy(alpha = 0.25f), radius = base, center = center, style = Stroke(13.dp.toPx()))
    drawCircle(pale.copy(alpha = 0.95f), radius = base, center = center, style = Stroke(5.dp.toPx()))
    drawCircle(Color.White.copy(alpha = 0.18f), radius = minRadius, center = center, style = Stroke(1.5.dp.toPx()))
    // The centre dot brightens from alpha 0.25 to 0.80 as progress reaches 1.
    drawCircle(Color.White.copy(alpha = 0.25f + 0.55f * rawProgress), radius = 3.5.dp.toPx(), center = center)
    drawCircle(blue.copy(alpha = rawProgress * 0.3f), radius = 8.dp.toPx(), center = center)
}
