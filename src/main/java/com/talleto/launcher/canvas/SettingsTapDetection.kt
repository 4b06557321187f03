/*
 * Suspends inside pointer input and closes the settings panel on each tap until the input
 * coroutine is cancelled.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSettingsTap(settingsOpen: MutableState<Boolean>) {
    detectTapGestures(onTap = CloseSettingsOnTap(settingsOpen))
}
