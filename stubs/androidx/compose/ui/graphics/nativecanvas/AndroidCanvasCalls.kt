// Stand-in: on this host Compose's Canvas.nativeCanvas is Skia's canvas, not android.graphics.Canvas.
// These take the android.graphics calls the code makes on it (round rect, path, text and line with
// an android Paint) and draw them with Skia, reading colour, style, stroke width, text size and
// alignment from the Paint.
package androidx.compose.ui.graphics.nativecanvas

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.RRect

private fun Paint.toSkia(): org.jetbrains.skia.Paint = org.jetbrains.skia.Paint().also {
    it.color = color
    it.isAntiAlias = isAntiAlias
    it.strokeWidth = strokeWidth
    it.mode = when (style) {
        Paint.Style.STROKE -> PaintMode.STROKE
        Paint.Style.FILL_AND_STROKE -> PaintMode.STROKE_AND_FILL
        else -> PaintMode.FILL
    }
}

/** A typeface that has CJK glyphs when the machine has one, else the default. */
private val textTypeface by lazy {
    FontMgr.default.matchFamilyStyleCharacter(null, FontStyle.NORMAL, arrayOf("zh-CN"), '中'.code)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
}

fun Canvas.drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
    drawRRect(RRect.makeLTRB(rect.left, rect.top, rect.right, rect.bottom, rx, ry), paint.toSkia())
}

/** The path is drawn as the polygon of its outline points (android's Path.approximate). */
fun Canvas.drawPath(path: Path, paint: Paint) {
    val pts = path.approximate(0.5f)
    if (pts.size < 6) return
    val b = PathBuilder()
    b.moveTo(pts[1], pts[2])
    var i = 3
    while (i + 2 < pts.size) { b.lineTo(pts[i + 1], pts[i + 2]); i += 3 }
    b.closePath()
    drawPath(b.detach(), paint.toSkia())
}

fun Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    val font = Font(textTypeface, paint.textSize)
    val sp = paint.toSkia()
    val w = font.measureTextWidth(text, sp)
    val left = when (paint.textAlign) {
        Paint.Align.CENTER -> x - w / 2f
        Paint.Align.RIGHT -> x - w
        else -> x
    }
    drawString(text, left, y, font, sp)
}

fun Canvas.drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
    drawLine(x0, y0, x1, y1, paint.toSkia())
}
