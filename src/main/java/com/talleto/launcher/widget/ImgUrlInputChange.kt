/*
 * Text-field change handler that keeps the typed text and the stored widget image URL separately.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

internal class ImgUrlInputChange(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val imgUrlInput: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // The field keeps the raw text, spaces and all, even when the stored URL becomes null.
        imgUrlInput.value = it
        // Only http(s) addresses are stored; anything else clears the image URL.
        onUpdate(
            widget.copy(
                imgUrl = if (it.trim().startsWith("http://") || it.trim().startsWith("https://")) it.trim() else null,
            ),
        )
    }
}
