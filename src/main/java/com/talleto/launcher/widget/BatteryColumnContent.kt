/*
 * Stacks a battery bar graphic above the charge percentage, both centred horizontally, as a
 * composable lambda object. Every input is fixed in the constructor, so each invoke only lays out
 * those stored fields and computes nothing beyond the bar size.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetStyle

/** column: [battery icon/bars / percentage] vertically stacked, centred */
internal class BatteryColumnContent(
    private val textMod: Modifier,
    private val fgOverride: Boolean,
    private val pct: Int,
    private val tint: Color,
    private val style: WidgetStyle,
    private val chargePhase: Float?,
    private val showText: Boolean,
    private val font: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(textMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // When fgOverride is set, the bars and their spacer are skipped, leaving at most the
            // percentage text.
            if (!fgOverride) {
                // The bars get 1.6 times the style text size, so a textSize of 20 yields 32.
                BatteryBars(pct, tint, style.textSize * 1.6f, chargePhase = chargePhase)
                // The 4dp gap appears only when text follows, so a bars-only column has no
                // trailing space.
                if (showText) Spacer(Modifier.height(4.dp))
            }
            if (showText) BatteryPercentText(pct, style, tint, font)
        }
    }
}
