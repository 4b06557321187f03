/*
 * Wraps tap detection so that only a plain tap on the area outside an overlay calls the close
 * callback.
 */
package com.talleto.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 监听弹层外点击。等待单次点按；拖动（超 touch slop）不触发关闭 */
suspend fun PointerInputScope.awaitTapClose(onTapClose: () -> Unit) {
    detectTapGestures(onTap = { onTapClose() })
}
