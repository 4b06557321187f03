/*
 * A single shared tap handler whose invoke ignores the offset and does nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

internal object NoopTapHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) { /* 吞掉点击事件，不做处理 */ }
}
