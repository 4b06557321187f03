/*
 * Function object that calls openDefaultHomeSettings with context, then calls onClose.
 */
package com.talleto.launcher.canvas

import android.content.Context

private class OpenHomeSettingsAction(
    private val context: Context,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openDefaultHomeSettings(context)
        onClose()
    }
}
