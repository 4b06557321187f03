/*
 * Bundles the export launcher and fallback-name holder into a no-argument callback that calls
 * launchExportSkin with both.
 */
package com.talleto.launcher.canvas

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchExportSkinAction(
    private val exportSkinLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportSkinFallbackName: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The holder itself is passed, not its value, so launchExportSkin sees its current
        // contents.
        launchExportSkin(exportSkinLauncher, exportSkinFallbackName)
    }
}
