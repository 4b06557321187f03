// Stand-in for Compose's Android bitmap bridge: android.graphics.Bitmap <-> ImageBitmap, copying
// the pixels (ARGB ints are the BGRA bytes of Skia's unpremultiplied 8888 layout).
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val bitmap = org.jetbrains.skia.Bitmap()
    bitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    bitmap.installPixels(bytes.array())
    return bitmap.asComposeImageBitmap()
}

/**
 * Any ImageBitmap is copied into a new Bitmap here, whereas androidx only unwraps its own
 * Android-backed ImageBitmap and throws for others.
 */
fun ImageBitmap.asAndroidBitmap(): android.graphics.Bitmap {
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    val bytes = asSkiaBitmap().readPixels(info, width * 4, 0, 0) ?: ByteArray(width * height * 4)
    val pixels = IntArray(width * height)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
    return android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888)
}
