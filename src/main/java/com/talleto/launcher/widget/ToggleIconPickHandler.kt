package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/**
 * Icon picker callback; isOn true writes iconUri, false writes iconOffUri.
 */
private class ToggleIconPickHandler(
    private val onUpdate: (WidgetData) -> Unit,
    private val isOn: Boolean,
    private val widget: WidgetData,
    private val onBack: () -> Unit
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Store the picked icon for the toggle state being edited, then close the picker
        onUpdate(
            if (isOn) widget.copy(iconUri = id)
            else widget.copy(iconOffUri = id)
        )
        // Runs after onUpdate, so the new icon is stored before the picker closes.
        onBack()
    }
}
