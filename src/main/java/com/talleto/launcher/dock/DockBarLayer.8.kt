package com.talleto.launcher.dock

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import com.talleto.launcher.widget.ShapeChildHost
import com.talleto.launcher.widget.StyledContainer
import com.talleto.launcher.widget.WidgetView
import com.talleto.launcher.widget.hasForegroundOverride
import com.talleto.launcher.widget.iconMaskModifier

// This file holds part of the dock bar layer: the dock item content composable.

@Composable
fun DockItemContent(
    item: WidgetData,
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null,
) {
    // Only APP items take the styled icon path. Every other type goes to WidgetView, and only that
    // branch receives shapeChildren and childHost, so an APP item ignores both.
    if (item.type == WidgetType.APP) {
        // Styled app icon. With a foreground override, skip the base icon;
        // only the override draws.
        val style = item.style
        StyledContainer(
            item,
            Modifier
                .fillMaxSize()
                // Icon opacity dims the whole item (icon + tile).
                .graphicsLayer { alpha = style.opacity }
                .padding(2.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Base icon renders only when no foreground override is set.
            if (!hasForegroundOverride(style)) {
                // A null packageName is passed as an empty string, so the icon call is still made.
                // The mask is chained after fillMaxSize, so it clips the full-size icon.
                AppIcon(
                    item.packageName ?: "",
                    modifier = Modifier.fillMaxSize().then(iconMaskModifier(style.iconMask))
                )
            }
        }
    } else {
        WidgetView(
            item,
            Modifier.fillMaxSize(),
            shapeChildren = shapeChildren,
            shapeChildHost = childHost,
        )
    }
}
