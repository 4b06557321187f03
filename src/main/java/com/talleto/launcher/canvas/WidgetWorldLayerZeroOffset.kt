/*
 * The id is ignored, so every widget gets the same offset.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

/** 恒返回零位移。 */
private object WidgetWorldLayerZeroOffset : (String) -> Offset {
    override fun invoke(id: String): Offset = Offset.Zero
}
