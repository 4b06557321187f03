package com.talleto.launcher.pet

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.nativecanvas.drawLine
import androidx.compose.ui.graphics.nativecanvas.drawPath
import androidx.compose.ui.graphics.nativecanvas.drawRoundRect
import androidx.compose.ui.graphics.nativecanvas.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pet rendering: turns a [PetPose] into pixels. The frame blit (with the optional cross-fade layer
 * sharing the same transform), the Zzz marks, the alpha hit-testing, and the speech bubble.
 */

// Default (head, chest, belly) upper bounds for [petHitRegion], as fractions of the content height.
private const val REGION_HEAD_TO = 0.2f
private const val REGION_CHEST_TO = 0.4f
private const val REGION_BELLY_TO = 0.62f

/**
 * Draw the pet at its [PetPose]. When [fadeBmp] is given, it is drawn over the base frame with the
 * same transform at [fadeAlpha] (scaled by [layerAlpha]).
 */
internal fun DrawScope.drawPet(
    pose: PetPose,
    actor: SegmentPlayer,
    bmp: ImageBitmap,
    aspect: Float,
    layerAlpha: Float,
    bubble: String,
    bubbleAboveFinger: Boolean,
    // +1 keeps the natural facing; pass -1 to mirror it. Applied on top of the walking flip.
    facingSign: Float = 1f,
    fadeBmp: ImageBitmap? = null,
    fadeAspect: Float = 0f,
    fadeAlpha: Float = 0f,
) {
    val fp = pose.feetScreen
    if (fp.isUnspecified) return

    // Frames wider than 1.05:1 are shrunk so the width stays within 94% of the canvas. Example:
    // aspect 2, width 1000, currentH 600 gives min(600, 470) = 470 tall and 940 wide.
    val hEff = if (aspect > 1.05f) minOf(pose.currentH, size.width * 0.94f / aspect) else pose.currentH
    val petW = hEff * aspect
    // Grabbed forces a feet-pivoted upright render, whatever the current anchor is.
    val anchor = if (pose.grabbed) PetAnchor.FEET else pose.anchor
    val anchoredTop = anchor == PetAnchor.TOP
    // Body motion: an idle sway (off while walking), an extra wobble while grabbed, a slow breathe
    // (scaleY), and a bob during sleep@loop. faceFlip mirrors the body horizontally.
    val wake = (if (actor.walking) 0f else 1f)
    // These are angles in degrees. The idle sway is ±0.5° plus the lean, and it is zeroed while
    // walking.
    val sway = ((kotlin.math.sin(pose.hairPhase * 0.9f) * 0.5f) + pose.lean * 0.8f) * wake
    // A fast ±6° shake while held.
    val grabWobble = if (pose.grabbed) kotlin.math.sin(pose.hairPhase * 6f) * 6f else 0f
    // Example: breathe = 1 stretches the pet 0.6% taller.
    val breathY = 1f + pose.breathe * 0.006f
    val sleepBob = if (actor.playName == "sleep@loop") {
        kotlin.math.sin(pose.hairPhase * 1.6f) * 1.5f
    } else 0f
    val anchorXf = when (anchor) {
        PetAnchor.LEFT -> 1f
        PetAnchor.RIGHT -> -1f
        else -> (if (actor.walking) -pose.facing else 1f) * facingSign * pose.faceFlip
    }
    val anchorYf = when (anchor) {
        PetAnchor.RIGHT, PetAnchor.LEFT -> -hEff / 2f
        PetAnchor.TOP -> 0f
        PetAnchor.BOTTOM -> -hEff
        else -> if (pose.grabbed) -hEff * 0.8f else -hEff
    }
    // A pet standing on the floor breathes about its feet (y = 0), so the stretch grows upward.
    // Every other anchor scales about the frame's top edge.
    val baseDstY = if (anchor == PetAnchor.FEET && !pose.grabbed) 0f else anchorYf

    // The cross-fade layer's alpha is scaled by layerAlpha so it fades in together with the pet.
    if (layerAlpha > 0.01f) {
        drawPetFrame(pose, anchor, pose.grabbed, fp, anchoredTop, sway, grabWobble, sleepBob, anchorXf,
            breathY, baseDstY, bmp, aspect, layerAlpha)
        // The fade layer reuses the base transform with its own aspect. Near-zero alpha or a
        // missing aspect skips the extra draw.
        if (fadeBmp != null && fadeAlpha > 0.02f && fadeAspect > 0f) {
            drawPetFrame(pose, anchor, pose.grabbed, fp, anchoredTop, sway, grabWobble, sleepBob, anchorXf,
                breathY, baseDstY, fadeBmp, fadeAspect, layerAlpha * fadeAlpha)
        }
    }

    // Sleep cue: drifting z marks while pose.zzz is up; only when floor-anchored and not grabbed.
    if (layerAlpha > 0.01f && pose.zzz > 0.02f && anchor == PetAnchor.FEET && !pose.grabbed) {
        // Marks shift left of the feet during sleep@loop and right otherwise.
        drawZzz(pose, hEff, pose.frameTopK, if (actor.playName == "sleep@loop") -0.10f else 0.16f)
    }

    // TOP-anchored pets get no bubble.
    if (bubble.isNotEmpty() && !anchoredTop) {
        drawSpeechBubble(bubble, fp, petW, hEff, bubbleAboveFinger)
    }
}

/**
 * Draw one pet frame through the pet transform (translate → tilt → breathe/flip scale) with the
 * given image, aspect and alpha. Both the base and the fade-in layer call this so they can never
 * drift: the fade layer is just the base with a different image and a fading alpha.
 */
private fun DrawScope.drawPetFrame(
    pose: PetPose,
    anchor: PetAnchor,
    grabbed: Boolean,
    fp: Offset,
    anchoredTop: Boolean,
    sway: Float,
    grabWobble: Float,
    sleepBob: Float,
    anchorXf: Float,
    breathY: Float,
    baseDstY: Float,
    bitmap: ImageBitmap,
    aspect: Float,
    alpha: Float,
) {
    val h = if (aspect > 1.05f) minOf(pose.currentH, size.width * 0.94f / aspect) else pose.currentH
    val w = h * aspect
    // LEFT/RIGHT frames start at the anchor and extend to one side; anchorXf picks which side.
    val dstX = if (anchor == PetAnchor.LEFT || anchor == PetAnchor.RIGHT) 0f else -w / 2f
    val dstY = when (anchor) {
        PetAnchor.RIGHT, PetAnchor.LEFT -> -h / 2f
        PetAnchor.TOP -> 0f
        PetAnchor.BOTTOM -> -h
        else -> if (grabbed) -h * 0.8f else -h
    }
    withTransform({
        translate(fp.x, fp.y)
        // TOP-anchored frames swing gently by ±2.2°. dstY is 0 for TOP, so the pivot sits on the
        // anchor point.
        if (anchoredTop) rotate(kotlin.math.sin(pose.hairPhase * 0.8f) * 2.2f, pivot = Offset(0f, dstY * 0.2f))
        else rotate(sway + grabWobble + sleepBob, pivot = Offset.Zero) // body sway about the feet pivot
        // A negative x factor mirrors the frame about the anchor line. The y factor is the breathe
        // stretch.
        scale(anchorXf, breathY, pivot = Offset(0f, baseDstY)) // breathe + flip
    }) {
        drawImage(image = bitmap,
            dstOffset = IntOffset(dstX.roundToInt(), dstY.roundToInt()),
            dstSize = IntSize(w.roundToInt().coerceAtLeast(1), h.roundToInt()), alpha = alpha)
    }
}

/**
 * Draw the flying shoe at [spec]'s position and rotation (translate → tilt → draw), centered on the
 * position, at the image's natural aspect with height [heightPx].
 */
internal fun DrawScope.drawFlyingShoe(spec: ShoeFlySpec, bmp: ImageBitmap, heightPx: Float) {
    // The height floor avoids dividing by zero for an empty bitmap.
    val aspect = bmp.width.toFloat() / bmp.height.toFloat().coerceAtLeast(1f)
    val h = heightPx.coerceAtLeast(1f); val w = h * aspect
    withTransform({
        translate(spec.pos.x, spec.pos.y); rotate(spec.rotation, pivot = Offset.Zero)
    }) {
        drawImage(image = bmp,
            dstOffset = IntOffset((-w / 2f).roundToInt(), (-h / 2f).roundToInt()),
            dstSize = IntSize(w.roundToInt().coerceAtLeast(1), h.roundToInt()))
    }
}

/**
 * Draw the flung bear doll: a small teddy bear made of circles (ears, head, muzzle, eyes), sized off
 * the canvas height, at [spec]'s position and rotation (translate → tilt → draw), same convention as
 * [drawFlyingShoe].
 */
internal fun DrawScope.drawFlyingBear(spec: BearFlySpec) {
    // The bear is sized off canvas height. Example: a 2000px canvas gives a head radius of 56px.
    val b = size.height * 0.028f
    withTransform({
        translate(spec.pos.x, spec.pos.y); rotate(spec.rotation, pivot = Offset.Zero)
    }) {
        // Ears are drawn first so the head circle covers their inner halves.
        drawCircle(Color(0xFF7A4E2D), b * 0.42f, Offset(-b * 0.62f, -b * 0.72f))
        drawCircle(Color(0xFF7A4E2D), b * 0.42f, Offset(b * 0.62f, -b * 0.72f))
        drawCircle(Color(0xFF9C6B44), b, Offset.Zero)
        drawCircle(Color(0xFFD9BE9C), b * 0.55f, Offset(0f, b * 0.28f))
        drawCircle(Color(0xFF3A2413), b * 0.10f, Offset(-b * 0.30f, -b * 0.18f))
        drawCircle(Color(0xFF3A2413), b * 0.10f, Offset(b * 0.30f, -b * 0.18f))
    }
}

/**
 * Classify a touched point into a [PetBodyRegion] by mapping it back through the pet's render
 * transform onto the frame bitmap, then reading the source pixel's alpha (>32 = a real pixel) and
 * converting its y within the content into a head/chest/belly/legs band. Returns null when there is
 * no usable bitmap, the point is outside the frame, or it lands on transparent padding. Reuses the
 * same frame math as the drawn pet so the hit agrees with what's on screen.
 */
internal fun petHitRegion(
    pose: PetPose, actor: SegmentPlayer, facingSign: Float,
    bmp: ImageBitmap?, aspect: Float, canvasW: Float, pos: Offset,
    // (head, chest, belly) upper bounds as fractions of the *content* height; below the last is LEGS.
    // Missing entries fall back to the defaults.
    bands: FloatArray = floatArrayOf(REGION_HEAD_TO, REGION_CHEST_TO, REGION_BELLY_TO),
): PetBodyRegion? {
    if (bmp == null || aspect <= 0f || canvasW <= 0f || pose.currentH <= 0f) return null
    val fp = pose.feetScreen
    if (fp.isUnspecified) return null
    // Converting to an Android bitmap can throw; a failed conversion means no hit rather than a
    // crash.
    val bitmap = runCatching { bmp.asAndroidBitmap() }.getOrNull() ?: return null

    val grabbed = pose.grabbed
    val anchor = if (grabbed) PetAnchor.FEET else pose.anchor
    val anchoredTop = anchor == PetAnchor.TOP
    // Same clamp as drawPet and drawPetFrame. Changing one without the others makes taps miss the
    // drawn pet.
    val h = if (aspect > 1.05f) minOf(pose.currentH, canvasW * 0.94f / aspect) else pose.currentH
    val w = h * aspect

    // --- Replicate drawPetFrame's transform constants (kept op-for-op identical) ---
    val wake = if (actor.walking) 0f else 1f
    val sway = ((kotlin.math.sin(pose.hairPhase * 0.9f) * 0.5f) + pose.lean * 0.8f) * wake
    val grabWobble = if (grabbed) kotlin.math.sin(pose.hairPhase * 6f) * 6f else 0f
    val breathY = 1f + pose.breathe * 0.006f
    val sleepBob = if (actor.playName == "sleep@loop") {
        kotlin.math.sin(pose.hairPhase * 1.6f) * 1.5f
    } else 0f
    val facingSlug = when (anchor) {
        PetAnchor.LEFT -> 1f
        PetAnchor.RIGHT -> -1f
        else -> (if (actor.walking) -pose.facing else 1f) * facingSign * pose.faceFlip
    }
    val anchorYf = when (anchor) {
        PetAnchor.RIGHT, PetAnchor.LEFT -> -h / 2f
        PetAnchor.TOP -> 0f
        PetAnchor.BOTTOM -> -h
        else -> if (grabbed) -h * 0.8f else -h
    }
    val baseDstY = if (anchor == PetAnchor.FEET && !grabbed) 0f else anchorYf
    val dstX = if (anchor == PetAnchor.LEFT || anchor == PetAnchor.RIGHT) 0f else -w / 2f

    // The transform angle/pivot — mirrors drawPetFrame exactly so taps track motion.
    val angDeg = if (anchoredTop) kotlin.math.sin(pose.hairPhase * 0.8f) * 2.2f
                 else sway + grabWobble + sleepBob
    // For TOP, baseDstY is 0, which equals drawPetFrame's dstY, so this pivot matches the drawn
    // one.
    val pivotY = if (anchoredTop) baseDstY * 0.2f else 0f

    // --- Map the touch into local pre-T space: invert into unrotated/unbreathed/unflipped space ---
    val dx = pos.x - fp.x; val dy = pos.y - fp.y
    // rotate() in the transform takes degrees, so the angle is converted to radians for cos/sin.
    val ar = (angDeg * PI / 180.0).toFloat()
    val c = cos(ar.toDouble()).toFloat(); val s = sin(ar.toDouble()).toFloat()
    // Inverse rotation about (0, pivotY): rotating by -angDeg turns screen offsets back into the
    // pet's unrotated frame.
    val ux = dx * c + (dy - pivotY) * s; val uy = pivotY - dx * s + (dy - pivotY) * c
    // Undoes drawPetFrame in reverse order: the flip (divide by facingSlug), then the breathe
    // scale about baseDstY, then the frame offsets dstX and anchorYf. anchorYf equals
    // drawPetFrame's dstY for every anchor.
    val bx = ux / facingSlug - dstX; val by = baseDstY + (uy - baseDstY) / breathY - anchorYf

    // Inside the drawn frame? bx/by are offsets within the frame, which spans [0..w) x [0..h).
    if (bx < 0f || by < 0f || bx >= w || by >= h) return null

    // Sample the source frame bitmap at this fraction.
    val u = bx / w; val v = by / h
    // Rounding can push u * width to width itself, so the index is clamped to the last pixel.
    val sx = (u * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
    val sy = (v * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
    // Alpha is the top byte, 0..255. If getPixel throws, alpha reads as 0, which counts as a miss.
    val alpha = runCatching { (bitmap.getPixel(sx, sy) ushr 24) }.getOrDefault(0)
    if (alpha <= 32) return null // transparent padding — not the artwork

    // normalized-within-content vertical position → band (below top inset)
    val topPx = bitmap.height * pose.frameTopK.coerceIn(0f, 0.95f)
    val contentH = (bitmap.height - topPx).coerceAtLeast(1f)
    val t = (sy - topPx) / contentH
    // Shorter arrays fall back to the defaults per entry, so an empty array gives the default
    // bands.
    val headTo = bands.getOrElse(0) { REGION_HEAD_TO }
    val chestTo = bands.getOrElse(1) { REGION_CHEST_TO }
    val bellyTo = bands.getOrElse(2) { REGION_BELLY_TO }
    // Bands are tested in order, so they must ascend; a lower later bound would never be reached.
    return when {
        t < headTo -> PetBodyRegion.HEAD
        t < chestTo -> PetBodyRegion.CHEST
        t < bellyTo -> PetBodyRegion.BELLY
        else -> PetBodyRegion.LEGS
    }
}

/**
 * Draw the speech bubble: a translucent white, fully-rounded pill whose height follows the wrapped
 * text, with a stroke outline and a small tail, placed above the pet near [feet] and kept on screen.
 */
private fun DrawScope.drawSpeechBubble(text: String, feet: Offset, wPx: Float, hPx: Float, held: Boolean) {
    // Scale against a 260px reference height, with a floor.
    val s = (hPx / 260f).coerceAtLeast(0.55f)
    val bubbleTextDefaultSp = 15f
    // Example: hPx 520 gives s = 2 and 30sp. Small pets floor at 12sp.
    val txtSp = (bubbleTextDefaultSp * s).coerceIn(12f, 30f)
    val cv = drawContext.canvas.nativeCanvas
    // Padding derived from the text size: padY is the top/bottom margin, padX the side margin.
    val padY = 0.85f * txtSp
    val padX = 1.1f * txtSp
    val maxPillW = size.width * 0.78f
    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setTextSize(txtSp); color = android.graphics.Color.parseColor("#3A3A3A")
        textAlign = Paint.Align.CENTER
    }
    val lineH = txtSp * 1.35f
    val maxTextW = (maxPillW - 2 * padX).coerceAtLeast(txtSp)
    val lines = wrapBubbleLines(text, tp, maxTextW)
    val textW = lines.maxOf { tp.measureText(it) }
    val pillW = textW + 2 * padX
    val pillH = lines.size * lineH + 2 * padY
    val cx = feet.x + 0.22f * wPx
    // The pill's left edge starts at cx, and a 10px screen margin is kept. coerceIn requires pillW
    // ≤ width − 20; the 78% width cap is what keeps that.
    val cxClamped = (cx + pillW / 2).coerceIn(pillW / 2 + 10f, size.width - pillW / 2 - 10f)
    // The bubble sits lower when held. It never goes above 8px from the top.
    val topE = (feet.y - hPx * (if (held) 0.95f else 1.02f) - pillH - 8f * s).coerceAtLeast(8f)
    val rect = RectF(cxClamped - pillW / 2, topE, cxClamped + pillW / 2, topE + pillH)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.argb(236, 255, 255, 255) }
    // A radius of half the height makes both ends full semicircles.
    cv.drawRoundRect(rect, pillH / 2, pillH / 2, fill)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.6f * s; color = android.graphics.Color.argb(70, 60, 60, 60)
    }
    cv.drawRoundRect(rect, pillH / 2, pillH / 2, stroke)
    val tail = android.graphics.Path().apply {
        // The tail starts 1px inside the pill so its fill overlaps the stroke and leaves no seam.
        moveTo(cxClamped - 5f * s, rect.bottom - 1f); lineTo(cxClamped + 6f * s, rect.bottom - 1f)
        lineTo(cxClamped + 1f * s, rect.bottom + 7f * s); close()
    }
    cv.drawPath(tail, fill)
    // ascent is negative, so this is the offset from the baseline to the text's vertical middle.
    val textOffset = (tp.descent() + tp.ascent()) / 2f // vertical center of the cap band
    for (i in lines.indices) {
        // each line is vertically centered in its lineH slot below the top padding
        val baseline = rect.top + padY + (i + 0.5f) * lineH - textOffset
        cv.drawText(lines[i], cxClamped, baseline, tp)
    }
}

/** Word-wrap [text] into lines that fit [maxW] px at [tp]. Without a space on the line it breaks
 *  between any two characters (e.g. CJK); honors explicit '\n'. */
private fun wrapBubbleLines(text: String, tp: Paint, maxW: Float): List<String> {
    val out = ArrayList<String>()
    for (para in text.split('\n')) {
        val sb = StringBuilder()
        var lineW = 0f; var lastSpace = -1
        for (ch in para) {
            val cw = tp.measureText(ch.toString())
            // The sb.isNotEmpty() check lets a single character wider than maxW sit alone on its
            // own line instead of looping on empty lines.
            if (lineW + cw > maxW && sb.isNotEmpty()) {
                if (lastSpace >= 0) {
                    // The break keeps text up to the last space and drops trailing spaces. The
                    // remainder carries over and is remeasured.
                    out.add(sb.substring(0, lastSpace + 1).trimEnd())
                    val rest = sb.substring(lastSpace + 1)
                    sb.setLength(0); sb.append(rest); lineW = tp.measureText(rest)
                } else { out.add(sb.toString()); sb.setLength(0); lineW = 0f }
                lastSpace = -1
            }
            sb.append(ch); lineW += cw
            if (ch == ' ') lastSpace = sb.length - 1
        }
        out.add(sb.toString())
    }
    // Empty lines from consecutive '\n' are dropped. If nothing is left, the raw text is returned
    // so lines is never empty and maxOf cannot throw.
    return out.filter { it.isNotEmpty() }.ifEmpty { listOf(text) }
}

/**
 * Three drifting "z" marks above the head. Each mark runs its own phase off the same clock
 * ([PetPose.hairPhase]) so they trail one another, sizes scale with the pet, and the whole cue fades
 * in/out with [PetPose.zzz]. [xk] shifts the marks sideways by a fraction of the pet height and
 * [topK] is the frame's top inset used to find the head height.
 */
private fun DrawScope.drawZzz(pose: PetPose, hPx: Float, topK: Float, xk: Float) {
    val fp = pose.feetScreen
    if (fp.isUnspecified) return
    val s = (hPx / 450f).coerceAtLeast(0.5f)          // scale with the pet, with a floor
    val cv = drawContext.canvas.nativeCanvas
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2.2f * s; style = Paint.Style.STROKE }
    // Peak alpha is 190 of 255, reached when zzz is 1.
    val a = (190 * pose.zzz.coerceIn(0f, 1f)).toInt()
    p.color = android.graphics.Color.argb(a, 235, 235, 245)
    val baseX = fp.x + xk * hPx                        // sideways offset from the feet
    // Clamping topK to 0.9 keeps the head at least 10% of hPx above the feet.
    val baseY = fp.y - (1f - topK.coerceIn(0f, 0.9f)) * hPx - 14f * s // head height above the feet
    val ph = pose.hairPhase
    for (i in 0..2) {
        // Offsets of 0, 0.62 and 1.24 wrap to 0, 0.62 and 0.24, so the marks are staggered.
        val phase = (ph * 0.9f + i * 0.62f) % 1f                       // 0..1 within this z's cycle
        val x = 26f * phase * s + baseX + 6f * i * s + kotlin.math.sin(ph * 1.4f + i) * 3f * s
        val y = baseY - phase * 46f * s - i * 10f * s                  // floats up and to the right
        // Example for the first mark: the half-size grows from 2.7·s at phase 0 to 5.4·s at phase
        // 1.
        val gs = (4f * i + 9f) * s * (phase * 0.6f + 0.6f) / 2f         // grows as it rises
        // a small vector "z" made of three strokes — avoids needing a font glyph (some have no 'z')
        cv.drawLine(x - gs, y - gs, x + gs, y - gs, p) // top
        cv.drawLine(x + gs, y - gs, x - gs, y + gs, p) // diagonal
        cv.drawLine(x - gs, y + gs, x + gs, y + gs, p) // bottom
    }
}
