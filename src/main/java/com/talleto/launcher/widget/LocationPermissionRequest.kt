/*
 * Callback that asks for fine location permission through the given launcher, whose own registered
 * callback receives the granted result.
 */
package com.talleto.launcher.widget

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope

internal class LocationPermissionRequest(
        private val scope: ColumnScope,
        private val locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A failed launch is ignored
        runCatching { locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }
}
