/*
 * Default icon-rectangle lookup: every key string maps to a null Rect.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Rect

/** 默认：不提供应用图标矩形，始终返回 null。 */
internal object AppIconRect : (String) -> Rect? {
    override fun invoke(it: String): Rect? = null
}
