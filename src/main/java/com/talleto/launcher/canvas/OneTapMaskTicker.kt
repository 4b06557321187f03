/*
 * Runs until its coroutine is cancelled, and the first update comes only after one full delay.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun oneTapMaskTicker(nowMs: MutableState<Long>) {
    // 每 500ms 刷新一次当前时间。
    while (true) {
        delay(500L)
        nowMs.value = System.currentTimeMillis()
    }
}
