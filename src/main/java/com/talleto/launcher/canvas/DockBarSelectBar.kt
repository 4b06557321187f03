/*
 * Makes a dock bar the one current focus by clearing widget, child and dock-item selection.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class DockBarSelectBar(private val selectedBarId: MutableState<String?>, private val selectedId: MutableState<String?>, private val selectedChildId: MutableState<String?>, private val selectedDockItem: MutableState<String?>, private val propertyOpen: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(barId: String) {
        // 选中 Bar，互斥清掉其它焦点并关闭属性面板
        selectedBarId.value = barId
        selectedId.value = null
        selectedChildId.value = null
        selectedDockItem.value = null
        propertyOpen.value = false
    }
}
