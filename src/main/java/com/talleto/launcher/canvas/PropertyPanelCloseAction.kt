/*
 * Hides the property panel by writing false to the shared open flag and leaves all other state
 * untouched.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 关闭属性面板。 */
internal class PropertyPanelCloseAction(
    private val propertyOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        propertyOpen.value = false
    }
}
