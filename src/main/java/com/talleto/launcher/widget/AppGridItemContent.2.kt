package com.talleto.launcher.widget

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetType

private class AppGridItemContent(
    private val items: List<Any>,
    private val batchAppSelect: Boolean,
    private val selectedAppPackages: MutableState<Set<String>>,
    private val onCreate: (PlacementPayload) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item reaching this content must be an AppInfo; any other type makes the cast
        // throw.
        val app = items[index] as AppInfo
        val selected = app.packageName in selectedAppPackages.value
        AppGridItem(
            app = app,
            selected = selected,
            // In batch mode a tap toggles the app's selection; otherwise the app is placed directly.
            onClick = remember(batchAppSelect, selectedAppPackages, selected, app, onCreate) {
                { _: AppInfo ->
                    if (batchAppSelect) {
                        // The handler uses the selected flag from composition; remember is keyed
                        // on it so each recomposition gets a matching toggle. A new set is
                        // assigned rather than mutated so the state change is seen.
                        selectedAppPackages.value = if (selected) {
                            selectedAppPackages.value - app.packageName
                        } else {
                            selectedAppPackages.value + app.packageName
                        }
                    } else {
                        onCreate(PlacementPayload(type = WidgetType.APP, app = app))
                    }
                }
            },
        )
    }
}
