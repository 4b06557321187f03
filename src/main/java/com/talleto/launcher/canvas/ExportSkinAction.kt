/*
 * Function object that forwards each invocation to the stored export callback.
 */
package com.talleto.launcher.canvas

internal class ExportSkinAction(
    private val onExportSkin: () -> Unit
) : () -> Unit {

    override fun invoke() { onExportSkin() }
}
