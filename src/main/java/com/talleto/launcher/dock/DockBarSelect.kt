/*
 * Tap handler that ignores the touch offset and only calls onBarSelect.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.geometry.Offset

/** 选中 Dock 栏 */
private class DockBarSelect(
    private val onBarSelect: () -> Unit
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) { onBarSelect() }
}
