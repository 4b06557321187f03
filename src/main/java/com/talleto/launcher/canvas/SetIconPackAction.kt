/*
 * Zero-argument callback that selects the given icon pack by passing its packageName to
 * onSetIconPack.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.IconPackInfo

internal class SetIconPackAction(
    private val actions: LauncherActions,
    private val pack: IconPackInfo
) : () -> Unit {
    override fun invoke() {
        actions.onSetIconPack(pack.packageName)
    }
}
