/*
 * Builds a remembered action that calls launchImagePicker with FileNameStyleUpdate as the result
 * handler. A picked name then sets bgImageFileName, and a null result is ignored. The action is
 * rebuilt when any of its three inputs changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun LaunchImagePickerAction(
    onStyle: (WidgetStyle) -> Unit,
    style: WidgetStyle,
    launchImagePicker: ((String?) -> Unit) -> Unit,
): () -> Unit = remember(onStyle, style, launchImagePicker) {
    { launchImagePicker(FileNameStyleUpdate(onStyle, style)) }
}
