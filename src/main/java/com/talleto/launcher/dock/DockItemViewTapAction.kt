/*
 * Tap handler that ignores taps that started on a child. Otherwise it sends the recorded hit id to
 * the current world tap handler, or calls onTap when there is no id.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DockItemViewTapAction(
    private val onTap: () -> Unit,
    private val downOnChild: MutableState<Boolean>,
    private val fallId: MutableState<String?>,
    private val latestWorldTap: State<(String) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value) {
            fallId.value?.let { latestWorldTap.value(it) }
                ?: onTap()
        }
    }
}
