/*
 * Decodes one frame of a frame pack on request; idx must be a valid index into pack.names.
 */
package com.talleto.launcher.pet

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

internal class FrameBmpLoader(private val context: Context, private val pack: FramePack, private val idx: Int) {
    fun load(): ImageBitmap? = decodeFrame(context, pack.names[idx])
}
