/*
 * Zero-argument callback that calls onSetIconPack with an empty package name.
 */
package com.talleto.launcher.canvas

internal class ClearIconPackAction(
    private val actions: LauncherActions
) : () -> Unit {
    override fun invoke() {
        actions.onSetIconPack("")
    }
}
