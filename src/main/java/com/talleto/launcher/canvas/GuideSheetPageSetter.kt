/*
 * Exposes a nullable page holder as an (Int?) -> Unit callback that overwrites it.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class GuideSheetPageSetter(
    private val guideSheetPage: MutableState<Int?>
) : (Int?) -> Unit {
    override fun invoke(page: Int?) {
        // A null page is stored as given.
        guideSheetPage.value = page
    }
}
