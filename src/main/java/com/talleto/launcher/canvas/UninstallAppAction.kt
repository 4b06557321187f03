/*
 * Function object that calls openUninstall for pkg and then onClose; pkg must be non-null.
 */
package com.talleto.launcher.canvas

import android.content.Context

private class UninstallAppAction(
    private val context: Context,
    private val pkg: String?,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openUninstall(context, pkg!!)
        onClose()
    }
}
