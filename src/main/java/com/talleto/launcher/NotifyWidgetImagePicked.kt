/*
 * Passes a picked widget image's file name to the callback held in state.
 */
package com.talleto.launcher

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun notifyWidgetImagePicked(
    uri: Uri?,
    fileName: String?,
    context: Context,
    onWidgetImagePicked: MutableState<(String?) -> Unit>,
) {
    // A Uri with no file name means reading failed. The callback is still called and gets null.
    if (uri != null && fileName == null) {
        Toast.makeText(context, "图片读取失败，请换一张", Toast.LENGTH_SHORT).show()
    }
    onWidgetImagePicked.value(fileName)
}
