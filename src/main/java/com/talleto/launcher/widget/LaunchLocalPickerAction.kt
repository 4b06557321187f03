/*
 * Builds a remembered action that calls launchImagePicker with LocalNameStyleUpdate as the result
 * handler. A picked name sets bgImageLocalName and clears bgImageTint, while a null result leaves
 * the style untouched.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun LaunchLocalPickerAction(
    onStyle: (WidgetStyle) -> Unit,
    style: WidgetStyle,
    launchImagePicker: ((String?) -> Unit) -> Unit,
): () -> Unit = remember(onStyle, style, launchImagePicker) {
    { launchImagePicker(LocalNameStyleUpdate(onStyle, style)) }
}
