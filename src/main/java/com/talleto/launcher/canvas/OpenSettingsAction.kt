/*
 * Sets settingsOpenState to true, and a repeat call while it is open changes nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 打开设置。 */
internal class OpenSettingsAction(private val settingsOpenState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { settingsOpenState.value = true }
}
