/*
 * Loads the installed apps off the main thread, publishes them to the shared apps state, then
 * preloads their icons at 48dp converted to pixels for the screen's density.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadAndPreloadApps(context: Context, apps: MutableState<List<AppInfo>>) {
    val loaded = withContext(Dispatchers.IO) { AppListProvider.loadApps(context) }
    apps.value = loaded
    // Preload the app icons at 48dp.
    val iconPx = (48f * context.resources.displayMetrics.density).roundToInt()
    // Icons load only after the list is published, so the list can show first. At density 2.75, 48
    // × 2.75 = 132 px.
    AppListProvider.preloadIcons(context, loaded, iconPx)
}
