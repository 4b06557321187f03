/*
 * Callback that opens the voice sheet by setting its shared flag to true.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

// 打开语音弹层
internal class OpenVoiceSheet(
  private val voiceSheetOpen: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
                voiceSheetOpen.value = true
            }
}
