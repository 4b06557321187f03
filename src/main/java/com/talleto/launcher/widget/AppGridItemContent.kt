package com.talleto.launcher.widget

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.WidgetAction

private class AppGridItemContent(
    private val items: List<Any?>,
    private val onApply: (WidgetAction) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.item(index: Int) {
        // Every entry must be an AppInfo, or this cast throws at runtime.
        val app = items[index] as AppInfo
        AppGridItem(
            app = app,
            onClick = remember(onApply, app) {
                OpenAppItemClick(onApply, app)
            },
        )
    }
}
