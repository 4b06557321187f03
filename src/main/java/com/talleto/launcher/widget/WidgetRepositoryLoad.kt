/*
 * Suspends the caller while AppWidgetBridge.listEntries runs on the IO dispatcher, then returns
 * its list.
 */
package com.talleto.launcher.widget

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAppWidgetEntries(context: Context): List<AppWidgetEntry> =
    withContext(Dispatchers.IO) {
        AppWidgetBridge.listEntries(context)
    }
