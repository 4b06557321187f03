/*
 * Reloads the app list whenever this receiver gets a broadcast and publishes the result into
 * shared Compose state.
 */
package com.talleto.launcher.canvas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PackageChangeReceiver(
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val apps: MutableState<List<AppInfo>>,
) : BroadcastReceiver() {
    /**
     * The intent is not inspected, so any delivered broadcast, including a null one, triggers a
     * full reload.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        scope.launch {
            // Loading runs on the IO dispatcher, and the list is then assigned back in the scope's
            // own context.
            val latestApps = withContext(Dispatchers.IO) { AppListProvider.loadApps(appContext) }
            apps.value = latestApps
        }
    }
}
