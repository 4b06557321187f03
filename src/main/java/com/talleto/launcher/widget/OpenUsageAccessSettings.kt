/*
 * Click handler that opens the usage-access permission settings through RunningAppsProvider, using
 * the sheet's context.
 */
package com.talleto.launcher.widget

import android.content.Context

internal class OpenUsageAccessSettings(
    private val sheetContext: Context
): Function0<Unit> {
    override fun invoke() {
        RunningAppsProvider.openPermissionSettings(sheetContext)
    }

}
