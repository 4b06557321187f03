package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/**
 * 清除组件的启动标记 [launchingId]。
 * 边界：仅当 [launchingId] 仍指向传入的组件 id 时才清除。
 */
internal class LaunchingIdClearer(
    private val launchingId: MutableState<String?>
) : (String) -> Unit {
    /**
     * Clears only a matching id, so a newer widget's launch mark survives.
     */
    override fun invoke(id: String) {
        if (launchingId.value == id) launchingId.value = null
    }
}
