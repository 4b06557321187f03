package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/**
 * 启动点亮结束回调:仅当 [launchingId] 仍是该 id 时清空。
 */
internal class LaunchingIdClearer(
    private val launchingId: MutableState<String?>
) : (String) -> Unit {
  override fun invoke(id: String) {
    // A newer launch may have replaced the id, so a stale callback must not clear it.
    if (launchingId.value == id) launchingId.value = null
  }
}
