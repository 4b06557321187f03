/*
 * Passes speech recognition callbacks to the chat controller. Each handler first checks active, so
 * callbacks that arrive after the chat ends do nothing. Results are either heard text or silence.
 * Errors are silence, ignored, or the end of the chat.
 */
package com.talleto.launcher.pet

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/** 系统语音识别的回调：把结果/静默/错误交给 [controller]；[ChatController.active] 为 false 时忽略回调。 */
internal class RecognitionCallbackListener(private val controller: ChatController) : RecognitionListener {
    override fun onResults(results: Bundle) {
        if (!controller.active) return
        // Uses only the first candidate, trimmed. A missing list or blank text counts as silence.
        val heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
        if (heard.isEmpty()) controller.onSilence() else controller.onHeard(heard)
    }
    override fun onError(error: Int) {
        if (!controller.active) return
        // No-match and speech timeout count as silence. Any unlisted error ends the chat with a
        // spoken complaint.
        when (error) {
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> controller.onSilence()
            // 识别器忙：不处理
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {}
            else -> controller.exit("哎呀，耳朵突然不好使了")
        }
    }
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
}
