/*
 * Default icon lookup: every key string maps to a null bitmap.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.graphics.ImageBitmap

/** 默认：不提供应用图标，始终返回 null。 */
internal object AppIconLookup : (String) -> ImageBitmap? {
    override fun invoke(it: String): ImageBitmap? = null
}
