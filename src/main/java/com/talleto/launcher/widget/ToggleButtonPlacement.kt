/*
 * When invoked, builds a toggle-button placement request and passes it to the supplied onCreate
 * callback.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetType

internal class ToggleButtonPlacement(
    private val onCreate: (PlacementPayload) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCreate(PlacementPayload(type = WidgetType.TOGGLE_BUTTON))
    }
}
