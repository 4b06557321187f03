// Stand-in for androidx.core.graphics.drawable.toBitmap: a BitmapDrawable's own bitmap at its size,
// else the drawable drawn into a new ARGB bitmap.
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null,
): Bitmap {
    if (this is BitmapDrawable && bitmap != null && (config == null || bitmap.config == config)) {
        if (width == bitmap.width && height == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
    val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), config ?: Bitmap.Config.ARGB_8888)
    val old = copyBounds()
    setBounds(0, 0, bitmap.width, bitmap.height)
    draw(Canvas(bitmap))
    bounds = old
    return bitmap
}
