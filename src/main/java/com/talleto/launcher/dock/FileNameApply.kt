/*
 * Receives the picker's result and, only for a non-null file name, sends updateStyle a
 * NameFileStyle transform that stores the name in bgImage.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class FileNameApply(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function1<String?, Unit> {
    // A null file name means the picker was cancelled.
    override fun invoke(newFile: String?) {
        // On null nothing is passed on, so no update is requested.
        if (newFile != null) {
            updateStyle(
                onUpdate,
                bar,
                style,
                com.talleto.launcher.dock.NameFileStyle(newFile)
            )
        }
    }
}
