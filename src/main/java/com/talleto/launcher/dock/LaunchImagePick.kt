/*
 * Starts the image picker with NameApply as its result callback, so the chosen name is stored in
 * bgImage through NameStyleUpdate.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class LaunchImagePick(
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function0<Unit> {
    override fun invoke(): Unit = launchImagePicker(
        com.talleto.launcher.dock.NameApply(onUpdate, bar, style)
    )
}
