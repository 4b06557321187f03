/*
 * Draws app tiles for lazy grids and decides what a tap on one does. Both content classes take a
 * grid index and cast the item there to AppInfo. Each passes the app to AppGridItem with a click
 * handler held by remember. The event-editor tile sends an OPEN_APP action to onApply. The
 * placement tile either toggles the package in the shared selectedAppPackages set or sends an APP
 * payload to onCreate. AppGridItem only lays out the icon and label and reports the tapped app.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetType

/** A tile of the event editor's app grid: a tap binds opening that app. */
internal class AppGridItemContent(
    private val items: List<Any?>,
    private val onApply: (WidgetAction) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.item(index: Int) {
        // Every element of items must be an AppInfo; anything else fails this cast with
        // ClassCastException.
        val app = items[index] as AppInfo
        AppGridItem(
            app = app,
            onClick = remember(onApply, app) {
                // Rebuilt only when onApply or app changes, so recomposition keeps the same
                // handler instance.
                OpenAppItemClick(onApply, app)
            },
        )
    }
}

/** A tile of the repository's app tab: a tap places the app, or toggles it in batch mode. */
internal class AppPlacementGridItemContent(
    private val items: List<Any>,
    private val batchAppSelect: Boolean,
    private val selectedAppPackages: MutableState<Set<String>>,
    private val onCreate: (PlacementPayload) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index] as AppInfo
        // Selection is by package name, so AppInfo entries that share a package are selected
        // together.
        val selected = app.packageName in selectedAppPackages.value
        AppGridItem(
            app = app,
            selected = selected,
            // In batch mode a tap toggles the app's selection; otherwise the app is placed directly.
            onClick = remember(batchAppSelect, selectedAppPackages, selected, app, onCreate) {
                { _: AppInfo ->
                    if (batchAppSelect) {
                        // The set is read-only, so a new one is built and assigned. For example,
                        // {a, b} with a selected becomes {b}, and the state then reports that to
                        // its readers.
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

/** An app in a grid: its icon and label, outlined while selected. */
@Composable
internal fun AppGridItem(app: AppInfo, selected: Boolean = false, onClick: (AppInfo) -> Unit) {
    // Clipping comes before background and clickable, so the tint and the touch ripple stay inside
    // the rounded 12.dp corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFF2A6BD6).copy(alpha = 0.28f) else Color.Transparent)
            .border(if (selected) 1.5.dp else 0.dp, if (selected) Color(0xFF9DC1FF) else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable { onClick(app) }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(app.packageName, Modifier.size(44.dp).then(iconMaskModifier(null)))
        // A single ellipsized line keeps every tile the same height whatever the label length.
        Text(app.label, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp, start = 2.dp, end = 2.dp))
    }
}
