/*
 * Copies the current names state with only ownerTitle replaced by the edited text.
 */
package com.talleto.launcher.canvas

internal class OwnerTitleChanged(
    private val editing: androidx.compose.runtime.MutableState<XiaozhiNamesUi>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editing.value = editing.value.copy(ownerTitle = it)
    }
}
