/*
 * Handles the picker result by turning a non-null name into a NameStyleUpdate and passing it to
 * updateStyle with the values captured at launch.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class NameApply(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function1<String?, Unit> {
    // A null name means the picker was cancelled.
    override fun invoke(newName: String?) {
        if (newName != null) {
            updateStyle(
                onUpdate,
                bar,
                style,
                com.talleto.launcher.dock.NameStyleUpdate(newName)
            )
        }
    }
}
