/*
 * Function object that calls openAppDetails for pkg and then onClose; pkg must be non-null.
 */
package com.talleto.launcher.canvas

import android.content.Context

private class OpenAppDetailsAction(
    private val context: Context,
    private val pkg: String?,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openAppDetails(context, pkg!!)
        onClose()
    }
}
