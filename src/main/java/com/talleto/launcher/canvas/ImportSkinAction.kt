package com.talleto.launcher.canvas

/**
 * Wraps actions.onImportSkin as a standalone no-argument click handler object.
 */
internal class ImportSkinAction(
    private val actions: LauncherActions
) : () -> Unit {

    override fun invoke() { actions.onImportSkin() }
}
