/*
 * Zero-argument callback that passes the packageName of the captured IconPackInfo to onSetIconPack
 * when invoked.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.IconPackInfo

internal class SetIconPackListAction(
    private val actions: LauncherActions,
    private val pack: IconPackInfo
) : () -> Unit {
    override fun invoke() {
        actions.onSetIconPack(pack.packageName)
    }
}
