/*
 * Tap handler that calls onTap unless the press routine marked the down as landing on a child.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState

internal class DockItemViewTapOnly(
    private val onTap: () -> Unit,
    private val downOnChild: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value) onTap()
    }
}
