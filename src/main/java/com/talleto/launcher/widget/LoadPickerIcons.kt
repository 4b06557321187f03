/*
 * Loads icons for the listed browsers into pickerIcons, and does nothing unless the picker is
 * shown and the list is non-empty.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.BrowserListProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 浏览器列表批量拉图标（菜单打开且列表非空时）。 */
internal suspend fun loadPickerIcons(
    showBrowserPicker: MutableState<Boolean>,
    browsers: MutableState<List<BrowserListProvider.BrowserInfo>>,
    sheetContext: Context,
    pickerIcons: MutableState<Map<String, ImageBitmap>>
) {
    if (!showBrowserPicker.value || browsers.value.isEmpty()) return
    // Icon lookups run on the IO dispatcher. The resulting map is keyed by package name, so a
    // duplicate package keeps its last icon, and it replaces pickerIcons as a whole.
    val map = withContext(Dispatchers.IO) {
        browsers.value.associate { it.packageName to
            AppListProvider.getIcon(sheetContext, it.packageName, 96) }
    }
    pickerIcons.value = map
}
