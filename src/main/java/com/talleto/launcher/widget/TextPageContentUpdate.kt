package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

internal class TextPageContentUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val contentInput: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // The local input state and the widget label both receive the same string.
        contentInput.value = it
        onUpdate(widget.copy(label = it))
    }
}
