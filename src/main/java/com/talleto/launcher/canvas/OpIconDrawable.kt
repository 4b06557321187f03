/*
 * Draws a one-colour vector icon as an Android Drawable. The path string is parsed once at
 * construction. draw rasterizes the path through render into a bitmap sized to the current bounds,
 * and keeps that bitmap until the bounds size changes.
 */
package com.talleto.launcher.canvas

import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.vector.PathParser

/**
 * 单色矢量图标：24×24 视口的 SVG 路径，按当前 bounds 的大小画成位图（尺寸不变时复用）。
 */
internal class OpIconDrawable(pathData: String, private val color: Int) : Drawable() {
    private val path = PathParser().parsePathString(pathData).toPath()
    /**
     * Holds the last rendered bitmap. A new one replaces it when the bounds width or height
     * differ.
     */
    private var cache: Bitmap? = null

    override fun draw(canvas: android.graphics.Canvas) {
        val b = bounds
        // Empty bounds would need a zero-sized bitmap, so nothing is drawn.
        if (b.isEmpty) return
        val bmp = cache?.takeIf { it.width == b.width() && it.height == b.height() }
            ?: render(b.width(), b.height()).also { cache = it }
        canvas.drawBitmap(bmp, b.left.toFloat(), b.top.toFloat(), null)
    }

    private fun render(w: Int, h: Int): Bitmap {
        val image = ImageBitmap(w, h)
        Canvas(image).apply {
            // Maps the 24-unit viewport onto the bitmap, so 48×48 bounds scale by 2. Non-square
            // bounds stretch the icon unevenly.
            scale(w / 24f, h / 24f)
            drawPath(path, Paint().apply { color = Color(this@OpIconDrawable.color) })
        }
        return image.asAndroidBitmap()
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
