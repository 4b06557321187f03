/*
 * Adds one lazy-list item per matched app, drawn by AppResultItem. A click calls launchApp with
 * the close callback. Icons come from the shared appIcons state first; reading that state inside
 * the item makes it recompose when the map is replaced.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/**
 * 已匹配到的应用的横向一排。
 */
internal class MatchedAppsRow(
    private val matchedApps: List<AppInfo>,
    private val appIcons: MutableState<Map<String, ImageBitmap>>,
    private val onClose: () -> Unit,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * Only adds items to the given scope, so an empty matchedApps adds nothing.
     */
    override fun invoke(scope: LazyListScope) {
        // The package name keys each item, so an app keeps its item identity when the list is
        // reordered.
        scope.items(matchedApps, key = { it.packageName }) { app ->
            // 已加载的图标优先，否则取提供者缓存中的 128px 图标
            val icon = appIcons.value[app.packageName]
                ?: AppListProvider.peekIcon(app.packageName, 128)
            AppResultItem(
                label = app.label,
                icon = icon,
                onClick = { launchApp(onClose, context, app) }
            )
        }
    }
}
