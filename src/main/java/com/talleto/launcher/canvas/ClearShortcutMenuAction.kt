/*
 * Callable object that passes null to setShortcutMenuId for the shared shortcut menu id state.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClearShortcutMenuAction(
    private val shortcutMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setShortcutMenuId(shortcutMenuId, null)
    }
}
