/*
 * Callback bound to one settings category that, when invoked, stores that category's id as the
 * selected page.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class SettingsCategoryPageSelector(
    private val category: SettingsCategory,
    private val page: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        page.value = category.id
    }
}
