/*
 * Routes host lifecycle events to the pet. On start it resumes the director, brings voice to the
 * foreground and, when the pet is enabled with xiaozhi set, chat as well. On stop it moves chat
 * and voice to the background and stops the director. Settings are read from State at event time,
 * so the current values apply.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talleto.launcher.canvas.ViewportState

internal class PetLifecycleObserver(
    private val director: PetDirector,
    private val viewport: State<ViewportState>,
    private val engine: PetEngine,
    private val currentActivityState: State<Int>,
    private val currentEnabledState: State<Boolean>,
    private val currentPetAiState: State<PetAiConfig>,
    private val currentEditModeState: State<Boolean>,
    private val currentUiCoveredState: State<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                director.onHostStarted(currentActivityState.value, viewport.value, engine.canvasPx)
                // Chat is foregrounded only when the pet is enabled and xiaozhi is on, while voice
                // is foregrounded regardless.
                if (currentEnabledState.value && currentPetAiState.value.xiaozhi) {
                    engine.chat.onHostForeground()
                }
                engine.voice.onHostForeground()
                // The first greeting is attempted only when the pet is enabled, not in edit mode
                // and not covered by other UI.
                if (currentEnabledState.value &&
                    !currentEditModeState.value &&
                    !currentUiCoveredState.value
                ) {
                    engine.chat.maybeFirstGreet(engine.frameSet)
                }
            }
            Lifecycle.Event.ON_STOP -> {
                // 退到后台:对话、语音转后台,导演停下
                engine.chat.onHostBackground()
                engine.voice.onHostBackground()
                director.onHostStopped()
            }
            else -> {}
        }
    }
}
