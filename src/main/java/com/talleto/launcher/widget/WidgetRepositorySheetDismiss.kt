/*
 * Provides a no-op default for the repository sheet's dismiss callback.
 */
package com.talleto.launcher.widget

internal object WidgetRepositorySheetDismiss : () -> Unit {
    override fun invoke() {
    }
}
