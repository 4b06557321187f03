/*
 * Does the same close as PropertyPanelCloseAction, but also resets the event-edit trigger to null
 * in the same call.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 关闭属性面板，并清除事件编辑触发器。 */
internal class PropertyPanelCloseAndClearEvent(
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        propertyOpen.value = false
        eventEditTrigger.value = null
    }
}
