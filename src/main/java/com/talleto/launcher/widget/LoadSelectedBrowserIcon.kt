/*
 * Sets selIcon to the chosen browser's icon; a null browserPkg returns early and leaves selIcon
 * unchanged.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 当前已选浏览器的图标。 */
internal suspend fun loadSelectedBrowserIcon(
    widget: WidgetData,
    sheetContext: Context,
    selIcon: MutableState<ImageBitmap?>
) {
    val pkg = widget.browserPkg ?: return
    // peekIcon is tried first on the caller's thread, and getIcon runs on IO only when that
    // returns null.
    val bmp = AppListProvider.peekIcon(pkg, 96)
        ?: withContext(Dispatchers.IO) {
            AppListProvider.getIcon(sheetContext, pkg, 96)
        }
    selIcon.value = bmp
}
