/*
 * Gives a no-argument callback that closes the panel and clears the trigger on every call, and
 * only sometimes selects the captured widget.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType

/**
 * 关闭属性面板并选中本组件。
 * 关面板/清触发；非文件夹、非 dock 项且无父壳的组件则选中它，并记为 portalPickForId。
 */
internal class CloseAndSelectAction(
    private val widget: WidgetData,
    private val isDockItem: Boolean,
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val portalPickForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // These two resets come before the check, so the panel closes even when nothing is
        // selected.
        setPropertyOpen(propertyOpen, false)
        setEventEditTrigger(eventEditTrigger, null)
        // All three conditions must hold. For a FOLDER, a dock item or a widget with a
        // parentShapeId, selectedId and portalPickForId keep their earlier values.
        if (widget.type != WidgetType.FOLDER && !isDockItem && widget.parentShapeId == null) {
            setSelectedId(selectedId, widget.id)
            setPortalPickForId(portalPickForId, widget.id)
        }
    }
}
