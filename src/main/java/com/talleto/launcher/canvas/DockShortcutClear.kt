/*
 * Wraps clearing of the shared Dock shortcut target as a no-argument callback that passes null to
 * its setter.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

/** 清除 Dock 快捷方式目标。 */
internal class DockShortcutClear(
    private val dockShortcutTarget: MutableState<WidgetData?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        setDockShortcutTarget(dockShortcutTarget, null)
    }
}
