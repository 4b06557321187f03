/*
 * Binds one skin to LauncherActions, so invoking it passes that skin to onDeleteSkin.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.SkinInfo

internal class DeleteSkinAction(
    private val actions: LauncherActions,
    private val skin: SkinInfo
) : () -> Unit {

    override fun invoke() { actions.onDeleteSkin(skin) }
}
