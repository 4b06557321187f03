/*
 * Draws a vertical letter index along the right edge and lets a finger drag pick a letter. One
 * Spacer both reads touches and paints the letters. The gesture loop writes scrubbing, touchY and
 * selIdx, and the drawing code and a floating bubble read them back. While a scrub runs, letters
 * near the finger slide left and grow, and a circle showing the selected letter follows the
 * finger. The callbacks run in order: onScrubStart, then onLetterSelected on each change of index,
 * then onScrubEnd when the tracked pointer lifts or leaves the event.
 */
package com.talleto.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

@Composable
fun AlphabetIndexBar(
    letters: List<String>,
    modifier: Modifier = Modifier,
    currentLetter: () -> String? = { null },
    accentColor: Color = Color(0xFF9DC1FF),
    onLetterSelected: (String) -> Unit = {},
    onScrubStart: () -> Unit = {},
    onScrubEnd: () -> Unit = {},
) {
    // An empty list returns before any state is remembered, so the divisions by letters.size below
    // never see zero.
    if (letters.isEmpty()) return
    val haptic       = LocalHapticFeedback.current
    var scrubbing    by remember { mutableStateOf(false) }
    var touchY       by remember { mutableStateOf(0f) }
    // -1 means no letter has been picked in the current scrub.
    var selIdx       by remember { mutableStateOf(-1) }
    var boxSize      by remember { mutableStateOf(IntSize.Zero) }

    // Spring-animated press scale for magnification + bubble visibility
    val pressScale by animateFloatAsState(
        targetValue   = if (scrubbing) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 600f),
        label         = "indexPress"
    )

    val bubbleStyle = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    // The cache size gives the measurer room for every letter plus a few more.
    val measurer   = rememberTextMeasurer(letters.size + 8)
    // Layouts are measured once per letters list and reused on every frame; drawBehind indexes
    // them in the same order as letters.
    val textLayouts = remember(letters, measurer) {
        letters.map { measurer.measure(AnnotatedString(it), bubbleStyle) }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Spacer(
            Modifier
                .fillMaxSize()
                .onSizeChanged { boxSize = it }
                .pointerInput(letters) {
                    awaitPointerEventScope {
                        // Splits the padded height into equal rows and maps touchY to one. For
                        // example, height 648px with vpad 24 gives itemH 600/26 ≈ 23.1, and touchY
                        // 100 gives 76/23.1 ≈ 3.3, so row 3. Haptics and the callback fire only
                        // when the row changes.
                        fun resolveIndex(vpad: Float) {
                            val itemH = (size.height - 2 * vpad) / letters.size
                            val idx = ((touchY - vpad) / itemH).toInt().coerceIn(0, letters.size - 1)
                            if (idx != selIdx) {
                                selIdx = idx
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onLetterSelected(letters[idx])
                            }
                        }
                        while (true) {
                            // requireUnconsumed is false, so a down already consumed elsewhere can
                            // still start a scrub.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            val vp = 24.dp.toPx()
                            // Touches in the top/bottom padding don't start a scrub
                            if (down.position.y < vp || down.position.y > size.height - vp) continue
                            scrubbing = true
                            touchY    = down.position.y
                            // Resetting to -1 makes the first resolveIndex always report a letter,
                            // even when it matches the previous scrub's letter.
                            selIdx    = -1
                            onScrubStart()
                            resolveIndex(vp)
                            while (true) {
                                val ev   = awaitPointerEvent()
                                // Only the pointer that started the scrub is followed; if its id
                                // is missing from an event, the scrub ends.
                                val head = ev.changes.firstOrNull { it.id == down.id } ?: break
                                touchY   = head.position.y
                                // Consuming each move keeps other handlers from also acting on the
                                // drag.
                                head.consume()
                                if (head.pressed) resolveIndex(vp) else break
                            }
                            scrubbing = false
                            onScrubEnd()
                        }
                    }
                }
                .drawBehind {
                    // The spring has damping below 1 and can overshoot, so the value is clamped
                    // before it is used as a blend factor.
                    val sc   = pressScale.coerceIn(0f, 1f)
                    val n    = letters.size
                    val vp   = 24.dp.toPx()
                    val itemH = (size.height - 2 * vp) / n
                    // The resting column of letters is centred 12dp in from the right edge.
                    val rx   = size.width - 12.dp.toPx()

                    val maxBulge  = 80.dp.toPx()

                    val fadeRange = 110.dp.toPx()
                    val curLetter = currentLetter()

                    // Per-letter text magnification, strongest near the finger
                    for (i in 0 until n) {
                        val acy      = vp + (i + 0.5f) * itemH
                        val dist     = abs(acy - touchY)
                        // A cosine falloff gives 1 at the finger and 0 at 110dp or more away. At
                        // 55dp, cos(π/2) = 0, so proximity is 0.5.
                        val proximity = (cos((dist / fadeRange).coerceIn(0f, 1f) * PI.toFloat()) + 1f) * 0.5f

                        // The bulge pushes letters left by up to 80dp, scaled by both the press
                        // and proximity.
                        val cx = rx - maxBulge * sc * proximity
                        val isCur = letters[i] == curLetter
                        val isSel = i == selIdx
                        val baseScale = if (isCur) 1.15f else 1f
                        val maxScale  = 1f + 0.55f * proximity
                        // At rest (sc 0) the letter keeps its base size; fully pressed, it takes
                        // up to 1.55× near the finger.
                        val dotScale  = baseScale + (maxScale - baseScale) * sc
                        val baseDimA  = if (isCur) 0.95f else 0.45f
                        // The selected letter fades out as the bubble takes its place; other
                        // letters range from 0.35 to 0.95 alpha by proximity.
                        val scrubbingA = if (isSel) 1f - sc else proximity * 0.6f + 0.35f
                        val dotAlpha  = (baseDimA + (scrubbingA - baseDimA) * sc).coerceIn(0f, 1f)
                        val col    = if (isSel || isCur) accentColor else Color.White
                        val layout = textLayouts[i]
                        val lx = cx - layout.size.width  / 2f
                        val ly = acy - layout.size.height / 2f
                        // Translate and scale change the shared draw state, so the canvas is saved
                        // and restored, and the size is put back, for each letter.
                        val prevSize = drawContext.size
                        drawContext.canvas.save()
                        drawContext.transform.translate(lx, ly)
                        drawContext.transform.scale(dotScale, dotScale, Offset(layout.size.width / 2f, layout.size.height / 2f))
                        drawText(layout, color = col, alpha = dotAlpha)
                        drawContext.canvas.restore()
                        drawContext.size = prevSize
                    }
                }
        )

        // ── Bubble ────────────────────────────────────────────────────────────
        if (selIdx >= 0 && selIdx < letters.size) {
            Box(
                modifier = Modifier
                    .offset {
                        val sc   = pressScale.coerceIn(0f, 1f)
                        val vp   = 24.dp.toPx()
                        val maxBulgePx = 80.dp.toPx()
                        // This matches cx for a letter at full proximity, so the bubble sits where
                        // the magnified letter is.
                        val bx = boxSize.width - 12.dp.toPx() - maxBulgePx * sc
                        // The clamp keeps the 48dp bubble, whose half size is 24dp, inside the
                        // padded area.
                        val by = touchY.coerceIn(vp + 24.dp.toPx(), boxSize.height - vp - 24.dp.toPx())
                        IntOffset((bx - 24.dp.toPx()).roundToInt(), (by - 24.dp.toPx()).roundToInt())
                    }
                    .size(48.dp)
                    .graphicsLayer {
                        // After release, selIdx is kept, so the bubble stays composed and fades
                        // out with pressScale.
                        alpha  = pressScale.coerceIn(0f, 1f)
                        // The bubble grows from 0.7× to full size as it appears.
                        val sc = 0.7f + 0.3f * pressScale.coerceIn(0f, 1f)
                        scaleX = sc; scaleY = sc
                    }
                    .background(accentColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    letters[selIdx],
                    color      = Color(0xFF0F141C),
                    fontSize   = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
