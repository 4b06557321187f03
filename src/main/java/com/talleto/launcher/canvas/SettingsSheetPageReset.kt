package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** Clears the currently open settings page. */
internal class SettingsSheetPageReset(private val page: MutableState<Int?>) : () -> Unit {
    /**
     * Null is the no-page-open state; repeated calls change nothing more.
     */
    override fun invoke() { page.value = null }
}
