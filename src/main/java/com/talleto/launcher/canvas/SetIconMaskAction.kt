/*
 * Zero-argument callback that passes its stored mask value to onSetIconMask.
 */
package com.talleto.launcher.canvas

internal class SetIconMaskAction(
    private val actions: LauncherActions,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        actions.onSetIconMask(value)
    }
}
