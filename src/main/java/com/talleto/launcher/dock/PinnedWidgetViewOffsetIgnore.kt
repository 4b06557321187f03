/*
 * Stateless offset callback that discards every position it is given.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.geometry.Offset

/** 对任意偏移都返回 null。 */
internal object PinnedWidgetViewOffsetIgnore : (Offset) -> Nothing? {
    override fun invoke(offset: Offset): Nothing? = null
}
