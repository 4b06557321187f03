/*
 * Starts the image picker with a FileNameApply as its result callback, so the picked name later
 * becomes the style's bgImage.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class LaunchFilePick(
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function0<Unit> {
    override fun invoke(): Unit = launchImagePicker(
        com.talleto.launcher.dock.FileNameApply(onUpdate, bar, style)
    )
}
