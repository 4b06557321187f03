/*
 * Fills the browser-list state off the main thread, then raises a loaded flag.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.BrowserListProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadBrowsersSection(
    context: Context,
    browsers: MutableState<List<BrowserListProvider.BrowserInfo>>,
    browsersLoaded: MutableState<Boolean>,
) {
    // Loading runs on the IO dispatcher, and the result is assigned once withContext resumes in
    // the caller's context.
    browsers.value =
        withContext(Dispatchers.IO) { BrowserListProvider.loadBrowsers(context) }
    // Runs only after the list is assigned; an exception from loading skips it.
    browsersLoaded.value = true
}
