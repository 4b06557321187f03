package com.talleto.launcher.widget

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.talleto.launcher.data.WidgetStyle

/**
 * Radius slider handler of the appearance page.
 *
 * Values of 95.5 and above set the boolean flag and keep the radius.
 * Lower values store the radius in pixels and clear the flag.
 */
@Suppress("unused")
internal class AppearanceRadiusUpdate(
    private val density: Density,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : ((Float) -> Unit) {
    override fun invoke(p1: Float) {
        val px = with(density) { p1.dp.toPx() }

        // At 95.5 or more only the flag is set and the stored radius keeps its last value. Below
        // that, 10 at density 2 stores 20 px.
        appearancePageUpdate(onStyle, style) { s ->
            if (p1 >= 95.5f) s.copy(enabled = true)
            else s.copy(radius = px, enabled = false)
        }
    }
}
