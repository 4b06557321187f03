/*
 * Saves a picked image on the caller's dispatcher, then on the main thread hands the returned path
 * to whatever callback the state holds at that moment.
 */
package com.talleto.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.LayoutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把选中的图片 [uri] 保存下来，再切回主线程把保存结果交给
 * [onWidgetImagePickedDelegate] 当前持有的回调。
 *
 * 用户取消选图（[uri] == null）时不保存，也不回调。
 */
internal suspend fun pickWidgetImage(
    uri: Uri?,
    context: Context,
    onWidgetImagePickedDelegate: MutableState<(String) -> Unit>
) {
    // Null when the pick was cancelled or the save returned null; no callback fires then.
    val rel = uri?.let { LayoutRepository.saveWidgetImage(context, it) }
    withContext(Dispatchers.Main) {
        if (rel != null) {
            onWidgetImagePickedDelegate.value(rel)
        }
    }
}
